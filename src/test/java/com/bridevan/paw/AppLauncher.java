package com.bridevan.paw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=AppLauncher`. Not part of the
 * test run (the name matches no test pattern). It grants the permissions the app asks for and starts
 * MainActivity twice. Run 1 is the first run: its message is confirmed, menu Settings opens the
 * settings screen, where a friendly name is typed and saved the way the screen saves (on leaving it,
 * Back returns to the main screen); the connection profile's station id is set through Settings (a
 * profile with a connect password is not saved here: the password encode stops at the blank keys)
 * and a quick text is queued with the Send text button. Run 2 starts on the saved settings, opens
 * menu Info, prints the texts of the visible views and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void start() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        for (int run = 1; run <= 2; run++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            System.out.println("=== Run " + run + ": " + activity.getTitle());
            printTexts(activity.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("--- dialog");
                printTexts(dialog.getWindow().getDecorView(), "");
                View ok = dialog.findViewById(R.id.cmdOk);
                if (ok != null) ok.performClick();
            }
            if (run == 1) {
                configure(controller);
            } else {
                System.out.println("--- menu Info");
                Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_info);
                Dialog about = ShadowDialog.getLatestDialog();
                printTexts(about.getWindow().getDecorView(), "");
                ((AlertDialog) about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                savePng(activity, new File("target/main-screen.png"));
            }
            controller.pause().stop().destroy();
        }
    }

    /** Menu Settings -> the settings screen: a friendly name, saved when the screen is left by Back. */
    static void configure(ActivityController<MainActivity> main) {
        MainActivity activity = main.get();
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_settings);
        Intent toSettings = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("--- menu Settings -> " + toSettings.getComponent().getShortClassName());
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        ((EditText) settings.get().findViewById(R.id.friendlyNameField)).setText("Pixel of Ann");
        settings.get().onBackPressed();
        Intent back = Shadows.shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop().destroy();

        // The profile's station id, as the profile dialog stores it (without a connect password).
        Settings saved = new Settings(activity);
        saved.ReloadAll();
        saved.aoConnProfile[0].szProfileName = "Office";
        saved.aoConnProfile[0].szStationId = "PAW123";
        saved.UpdateAllConnProfile();

        main.newIntent(back).restart().start().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- back on the main screen");
        printTexts(activity.getWindow().getDecorView(), "");

        activity.findViewById(R.id.cmdSendText).performClick();
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findFirst(text.getWindow().getDecorView(), EditText.class)).setText("Meeting at 10");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- quick text queued, next item: " + ((TextView) activity.findViewById(R.id.txtNextItemPath)).getText());
    }

    static View findFirst(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() != View.NO_ID ? v.getResources().getResourceEntryName(v.getId()) : "";
            System.out.println(indent + id + ": " + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), indent);
    }

    static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
