package com.rendanix.expandcollapsecardview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * A card with a title header and one child view. A click on the header expands or collapses the child
 * and reports the new state to the ExpandCollapseListener. The title is taken from android:title.
 */
public class ExpandCollapseCard extends CardView {

    private LinearLayout header;
    private TextView titleView;
    private ImageButton expandButton;
    private ImageButton collapseButton;
    private FrameLayout innerView;
    private boolean expanded;
    private ExpandCollapseListener listener;

    public ExpandCollapseCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);

        header = new LinearLayout(context);
        header.setId(ViewIds.cmdExpandCollapse);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(context);
        titleView.setId(ViewIds.text_view_card_title);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        expandButton = new ImageButton(context);
        expandButton.setId(ViewIds.image_button_expand);
        expandButton.setImageResource(android.R.drawable.arrow_down_float);
        expandButton.setBackgroundColor(0);
        header.addView(expandButton);

        collapseButton = new ImageButton(context);
        collapseButton.setId(ViewIds.image_button_collapse);
        collapseButton.setImageResource(android.R.drawable.arrow_up_float);
        collapseButton.setBackgroundColor(0);
        collapseButton.setVisibility(View.GONE);
        header.addView(collapseButton);

        innerView = new FrameLayout(context);
        innerView.setId(ViewIds.inner_view);
        innerView.setVisibility(View.GONE);

        main.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(innerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
            CharSequence title = a.getText(0);
            a.recycle();
            if (title != null)
                titleView.setText(title);
        }

        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded)
                    collapse();
                else
                    expand(getChildView());
            }
        };
        header.setOnClickListener(toggle);
        expandButton.setOnClickListener(toggle);
        collapseButton.setOnClickListener(toggle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children written in the layout go under the header.
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeViewAt(1);
            innerView.addView(child);
        }
    }

    public void setListener(ExpandCollapseListener listener) {
        this.listener = listener;
    }

    public View getChildView() {
        return innerView.getChildCount() > 0 ? innerView.getChildAt(0) : innerView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand(View child) {
        child.setVisibility(View.VISIBLE);
        innerView.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.GONE);
        collapseButton.setVisibility(View.VISIBLE);
        expanded = true;
        if (listener != null)
            listener.onExpandChanged(true);
    }

    private void collapse() {
        innerView.setVisibility(View.GONE);
        expandButton.setVisibility(View.VISIBLE);
        collapseButton.setVisibility(View.GONE);
        expanded = false;
        if (listener != null)
            listener.onExpandChanged(false);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleBackground(int resId) {
        header.setBackgroundResource(resId);
    }
}
