// Stand-in for the phone: runs MainActivity under Robolectric and takes the user's actions from
// standard input, one a line (see README). Start: `mvn -q test-compile exec:exec`.
package com.example.germt.autojoystick;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> main;
    private float mX, mY;
    private int mToasts;

    @Test
    public void run() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ImageView joystick = main.get().findViewById(R.id.imageView1);
        System.out.println("joystick image: " + joystick.getWidth() + "x" + joystick.getHeight() + " px");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "wifi": wifi(w[1]); break;
                    case "settings": settings(w[1], w[2], w[3], Boolean.parseBoolean(w[4])); break;
                    case "connect": tap(R.id.action_connect); break;
                    case "disconnect": tap(R.id.action_disconnect); break;
                    case "touch": mX = Float.parseFloat(w[1]); mY = Float.parseFloat(w[2]); touch(MotionEvent.ACTION_MOVE); break;
                    case "up": touch(MotionEvent.ACTION_UP); break;
                    case "wait":
                        for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end; ) {
                            Thread.sleep(10);
                            idle();
                        }
                        break;
                    default: System.out.println("unknown: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("can't do: " + line);
            }
            idle();
            show();
        }
        main.pause().stop().destroy();
        idle();
        show();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints textView1, the enabled menu items and the latest toast since the last line. */
    private void show() {
        StringBuilder enabled = new StringBuilder();
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isEnabled()) enabled.append(' ').append(menu.getItem(i).getTitle());
        }
        TextView text = main.get().findViewById(R.id.textView1);
        String toast = ShadowToast.shownToastCount() > mToasts ? " | toast: " + ShadowToast.getTextOfLatestToast() : "";
        mToasts = ShadowToast.shownToastCount();
        System.out.println("screen: " + text.getText() + " | enabled:" + enabled + toast);
    }

    /** Opens the menu: onPrepareOptionsMenu runs as when the user opens it. */
    private Menu menu() {
        main.get().invalidateOptionsMenu();
        idle();
        return ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void tap(int id) {
        Menu menu = menu();
        MenuItem item = menu.findItem(id);
        if (item.isEnabled()) menu.performIdentifierAction(id, 0);
        else System.out.println(item.getTitle() + " is disabled");
    }

    private void touch(int action) {
        ImageView joystick = main.get().findViewById(R.id.imageView1);
        joystick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mX, mY, 0));
    }

    private static void wifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void settings(String ssid, String ip, String port, boolean autoconnect) {
        tap(R.id.action_settings);
        main.pause();
        ActivityController<ajSettingsActivity> settings = Robolectric.buildActivity(ajSettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ajSettingsActivity s = settings.get();
        ((EditText) s.findViewById(R.id.editWifiSsid)).setText(ssid);
        ((EditText) s.findViewById(R.id.editServerIp)).setText(ip);
        ((EditText) s.findViewById(R.id.editServerPort)).setText(port);
        ((CheckBox) s.findViewById(R.id.checkAutoconnect)).setChecked(autoconnect);
        s.findViewById(R.id.buttonSave).performClick();
        settings.pause().stop().destroy();
        main.resume();
    }
}
