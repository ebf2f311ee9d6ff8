/*
 * Holds a flat table of named int view ids, with no methods and no state beyond the constants.
 * Each field is public static final and set from a literal, so it is a compile-time constant that
 * the Java compiler copies into every class reading it; changing a value here reaches such a class
 * only after it is recompiled too. Values rise strictly in declaration order, so no two fields
 * share a value. Names follow character-code order, with uppercase letters and digits before
 * underscore, and the numbers have gaps, so a field's position never gives its value.
 */
package com.rendanix.expandcollapsecardview;

/* View resource ids. */

public final class ViewIds {

	/**
	 * Smallest value in the table; a new constant keeps the ascending order only if its value
	 * falls between those of its neighbours.
	 */
	public static final int action_bar = 2131296308;

	public static final int action_bar_activity_content= 2131296309;

	public static final int action_bar_container= 2131296310;

	public static final int action_bar_root= 2131296311;

	public static final int action_bar_spinner= 2131296312;

	public static final int action_bar_subtitle= 2131296313;

	public static final int action_bar_title= 2131296314;

	public static final int action_container= 2131296315;

	public static final int action_context_bar= 2131296316;

	public static final int action_divider= 2131296317;

	public static final int action_image= 2131296318;

	public static final int action_menu_divider= 2131296319;

	public static final int action_menu_presenter= 2131296320;

	public static final int action_mode_bar= 2131296321;

	public static final int action_mode_bar_stub= 2131296322;

	public static final int action_mode_close_button= 2131296323;

	public static final int action_text= 2131296324;

	public static final int actions= 2131296325;

	public static final int activity_chooser_view_content= 2131296326;

	public static final int add= 2131296327;

	/**
	 * alertTitle is 2131296328 and async is 2131296336, a step of 8, so adjacent fields are not
	 * always consecutive numbers.
	 */
	public static final int alertTitle= 2131296328;

	public static final int async= 2131296336;

	public static final int auto = 2131296337;

	public static final int blocking = 2131296345;

	public static final int bottom= 2131296346;

	public static final int buttonPanel= 2131296351;

	public static final int center= 2131296367;

	public static final int checkbox= 2131296373;

	public static final int chronometer= 2131296391;

	/**
	 * Sits between chronometer at 2131296391 and container at 2131296448, a step of 19 below and
	 * 38 above.
	 */
	public static final int cmdExpandCollapse= 2131296410;

	public static final int container= 2131296448;

	public static final int content= 2131296449;

	public static final int contentPanel= 2131296450;

	public static final int coordinator= 2131296451;

	public static final int custom= 2131296453;

	public static final int customPanel= 2131296454;

	/**
	 * cvMain is 2131296455, one above customPanel, because "cu" sorts before "cv".
	 */
	public static final int cvMain= 2131296455;

	public static final int decor_content_parent= 2131296458;

	public static final int default_activity_button= 2131296459;

	public static final int design_bottom_sheet= 2131296462;

	public static final int design_menu_item_action_area= 2131296463;

	public static final int design_menu_item_action_area_stub= 2131296464;

	public static final int design_menu_item_text= 2131296465;

	public static final int design_navigation_view= 2131296466;

	public static final int edit_query= 2131296486;

	public static final int end= 2131296487;

	public static final int expand_activities_button= 2131296491;

	/**
	 * expanded_menu follows expand_activities_button because underscore has a lower character code
	 * than "e".
	 */
	public static final int expanded_menu= 2131296492;

	public static final int fill= 2131296493;

	public static final int filled= 2131296496;

	public static final int fixed= 2131296497;

	public static final int forever= 2131296500;

	public static final int ghost_view= 2131296505;

	public static final int group_divider= 2131296509;

	public static final int home= 2131296518;

	public static final int icon= 2131296581;

	public static final int icon_group= 2131296584;

	public static final int image= 2131296589;

	/**
	 * This value, 2131296590, and image_button_expand at 2131296591 differ by 1, yet nothing in
	 * the file links them, so each must be referenced by its own name.
	 */
	public static final int image_button_collapse = 2131296590;

	public static final int image_button_expand= 2131296591;

	public static final int info= 2131296596;

	public static final int inner_view= 2131296597;

	public static final int italic= 2131296599;

	public static final int item_touch_helper_previous_elevation= 2131296601;

	public static final int labeled= 2131296604;

	public static final int largeLabel= 2131296605;

	/**
	 * largeLabel is 2131296605 and left is 2131296739, a step of 134, the largest gap between
	 * neighbours in the table.
	 */
	public static final int left= 2131296739;

	public static final int line1= 2131296740;

	/**
	 * line1 is 2131296740 and line3 is 2131296741 with no line2 field, so digits in a name say
	 * nothing about the value.
	 */
	public static final int line3= 2131296741;

	/**
	 * listMode precedes list_item because uppercase "M" has a lower character code than
	 * underscore, even though lowercase "m" would not.
	 */
	public static final int listMode= 2131296754;

	public static final int list_item= 2131296755;

	public static final int masked= 2131296769;

	public static final int message= 2131296770;

	public static final int mini= 2131296772;

	public static final int mtrl_child_content_container= 2131296785;

	public static final int mtrl_internal_children_alpha_tag= 2131296786;

	public static final int multiply= 2131296787;

	public static final int navigation_header_container= 2131296790;

	public static final int none= 2131296792;

	public static final int normal= 2131296793;

	public static final int notification_background= 2131296794;

	public static final int notification_main_column= 2131296795;

	public static final int notification_main_column_container= 2131296796;

	public static final int outline= 2131296818;

	public static final int parallax= 2131296820;

	public static final int parentPanel= 2131296822;

	public static final int parent_matrix= 2131296824;

	public static final int pin= 2131296829;

	public static final int progress_circular= 2131296832;

	public static final int progress_horizontal= 2131296833;

	public static final int radio= 2131296841;

	public static final int right= 2131296848;

	public static final int right_icon= 2131296849;

	public static final int right_side= 2131296850;

	public static final int save_image_matrix= 2131296851;

	public static final int save_non_transition_alpha= 2131296852;

	public static final int save_scale_type= 2131296853;

	public static final int screen= 2131296855;

	/**
	 * These four scroll fields hold the consecutive values 2131296857 to 2131296860, and "V" sorts
	 * before "a", so scrollView comes before scrollable.
	 */
	public static final int scrollIndicatorDown= 2131296857;

	public static final int scrollIndicatorUp= 2131296858;

	public static final int scrollView= 2131296859;

	public static final int scrollable= 2131296860;

	public static final int search_badge= 2131296861;

	public static final int search_bar= 2131296862;

	public static final int search_button= 2131296863;

	public static final int search_close_btn= 2131296864;

	public static final int search_edit_frame= 2131296865;

	public static final int search_go_btn= 2131296866;

	public static final int search_mag_icon= 2131296867;

	public static final int search_plate= 2131296868;

	public static final int search_src_text= 2131296869;

	public static final int search_voice_btn= 2131296870;

	public static final int select_dialog_listview= 2131296873;

	public static final int selected= 2131296874;

	public static final int shortcut= 2131296880;

	public static final int smallLabel= 2131296885;

	public static final int snackbar_action= 2131296886;

	public static final int snackbar_text= 2131296887;

	public static final int spacer= 2131296890;

	public static final int split_action_bar= 2131296893;

	public static final int src_atop= 2131296901;

	public static final int src_in= 2131296902;

	public static final int src_over= 2131296903;

	public static final int start= 2131296905;

	public static final int stretch= 2131296913;

	public static final int submenuarrow= 2131296914;

	public static final int submit_area= 2131296915;

	public static final int tabMode= 2131296917;

	public static final int tag_transition_group= 2131296923;

	public static final int tag_unhandled_key_event_manager= 2131296924;

	public static final int tag_unhandled_key_listeners= 2131296925;

	public static final int text= 2131296926;

	/**
	 * text is 2131296926 and text2 is 2131296928, a step of 2, so even a name that only appends a
	 * digit does not take the next number.
	 */
	public static final int text2= 2131296928;

	public static final int textSpacerNoButtons= 2131296930;

	public static final int textSpacerNoTitle= 2131296931;

	/**
	 * Starts a run of consecutive values, 2131296934 to 2131296944, that continues through
	 * title_template, broken only by the step to top.
	 */
	public static final int text_input_password_toggle= 2131296934;

	public static final int text_view_card_title= 2131296935;

	public static final int textinput_counter= 2131296936;

	public static final int textinput_error= 2131296937;

	public static final int textinput_helper_text= 2131296938;

	public static final int time= 2131296939;

	public static final int title= 2131296940;

	public static final int titleDividerNoCustom= 2131296941;

	public static final int title_background= 2131296942;

	public static final int title_container= 2131296943;

	public static final int title_template= 2131296944;

	public static final int top= 2131296946;

	public static final int topPanel= 2131296947;

	public static final int touch_outside= 2131296948;

	public static final int transition_current_scene= 2131296951;

	public static final int transition_layout_save= 2131296952;

	public static final int transition_position= 2131296953;

	public static final int transition_scene_layoutid_cache= 2131296954;

	public static final int transition_transform= 2131296955;

	/**
	 * transition_transform is 2131296955 and uniform is 2131296992, a step of 37.
	 */
	public static final int uniform= 2131296992;

	public static final int unlabeled= 2131296993;

	public static final int up= 2131296994;

	public static final int view_offset_helper= 2131296997;

	public static final int view_stub= 2131296998;

	public static final int visible= 2131296999;

	/**
	 * Largest value, 2131297005, which lies below Integer.MAX_VALUE of 2147483647, so every field
	 * fits in an int without overflow.
	 */
	public static final int wrap_content= 2131297005;

}
