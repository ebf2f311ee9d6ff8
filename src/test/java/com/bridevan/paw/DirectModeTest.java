package com.bridevan.paw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class DirectModeTest {
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings s = new Settings(app);
        s.CreateNew();
        s.ReloadAll();
        s.szFriendlyName = "Phone";
        s.aoConnProfile[0].eStationConnectMethod = Settings.EStationConnectionMethod.BY_DIRECT_MODE;
        s.SaveAll();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        PawDbHandler.getDatabase(app).close();
    }

    @Test
    public void probe() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        Button start = a.findViewById(R.id.cmdStartStop);
        System.out.println("PROBE enabled=" + start.isEnabled() + " text=" + start.getText());
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("oDirectMode");
        f.setAccessible(true);
        DirectModeComm d = (DirectModeComm) f.get(a);
        System.out.println("PROBE dm=" + d + " state=" + (d == null ? null : d.state) + " popup=" + (d == null ? null : d.views) + " showing=" + (d == null || d.views == null ? null : d.views.isShowing()));
        if (d != null && d.views != null) System.out.println("PROBE layoutDirectMode vis=" + d.views.layoutDirectMode.getVisibility() + " fail vis=" + d.views.layoutDmFail.getVisibility());
    }
}
