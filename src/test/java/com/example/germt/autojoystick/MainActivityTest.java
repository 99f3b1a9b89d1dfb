package com.example.germt.autojoystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The car is a ServerSocket on 127.0.0.1; MainActivity is driven through its menu and touch listener. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ServerSocket server;
    private Socket car;
    private BufferedReader in;
    private PrintWriter out;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // With this timeout, accept throws SocketTimeoutException after 5 seconds instead of
        // blocking forever when the activity never connects.
        server.setSoTimeout(5000);
        // Written before buildActivity, because setup brings the activity through onResume, where
        // the settings are read.
        prefs().edit().putString(MainActivity.MYWIFISSID, "CAR").putString(MainActivity.SRVRIP, "127.0.0.1")
                .putInt(MainActivity.SRVPRT, server.getLocalPort()).commit();
        // The faked SSID equals the stored one, the case in which connecting should work;
        // wrongWifiGivesAToastAndNoConnection overrides it.
        wifi("CAR");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        if (car != null) car.close();
    }

    @Test
    public void connectAnswersReadyWithTheCommandAndShowsTheFields() throws Exception {
        connect();
        // A line that is not a ready line goes first; the exchange that follows must not be thrown
        // off by it.
        out.println("ok");
        // At rest the answer is A0C0, and the nine digits after ready become three fields:
        // ready123456789 shows 123, 456 and 789 through textView_text.
        assertEquals("A0C0", ready("ready123456789"));
        assertEquals(app.getString(R.string.textView_text, "123", "456", "789"), text());
        assertEquals("A0C0", ready("ready42"));
        // A ready line without nine digits is still answered but shown as it came.
        assertEquals("ready42", text());
    }

    @Test
    public void touchesSetTheCommandSentAtTheNextReady() throws Exception {
        connect();
        // Offsets from the image pivot, x right and y down. The expected commands fit A for y at
        // or above the pivot and B below, C for x at or right of it and D left, each level being
        // the distance divided by 15, capped at 9: {60, -30} gives A2 and C4, {-90, 0} gives A0D6,
        // {300, -300} gives A9C9.
        int[][] moves = {{60, -30}, {-30, 60}, {-90, 0}, {0, 45}, {300, -300}};
        String[] commands = {"A2C4", "B4D2", "A0D6", "B3C0", "A9C9"};
        for (int i = 0; i < moves.length; i++) {
            touch(MotionEvent.ACTION_MOVE, moves[i][0], moves[i][1]);
            assertEquals(commands[i], ready("ready123456789"));
        }
        // Releasing the joystick, wherever it is, brings the command back to A0C0.
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals("A0C0", ready("ready123456789"));
    }

    @Test
    public void disconnectClosesTheConnectionAndTheMenuFollows() throws Exception {
        assertMenu(true);
        connect();
        assertMenu(false);
        tap(R.id.action_disconnect);
        // null means the activity closed its end; a connection left open would instead fail on the
        // 5-second read timeout set in accept.
        assertNull(in.readLine());
        assertMenu(true);
    }

    @Test
    public void connectTappedAgainBeforeTheMenuUpdatesKeepsTheOneConnection() throws Exception {
        // The menu is fetched once and never re-prepared, so Connect stays enabled in it and the
        // second tap reaches an already connected activity.
        Menu m = menu();
        m.performIdentifierAction(R.id.action_connect, 0);
        accept();
        m.performIdentifierAction(R.id.action_connect, 0);
        // The first connection still answers, and noConnection checks that no second socket
        // arrived.
        assertEquals("A0C0", ready("ready123456789"));
        noConnection();
    }

    @Test
    public void wrongWifiGivesAToastAndNoConnection() throws Exception {
        wifi("OTHER");
        tap(R.id.action_connect);
        toast(R.string.toast_err_no_conn_mywifi);
        noConnection();
        assertMenu(true);
    }

    @Test
    public void noServerGivesTheSocketErrorToast() throws Exception {
        server.close();
        tap(R.id.action_connect);
        toast(R.string.toast_err_skt_err);
        assertMenu(true);
    }

    @Test
    public void serverClosingGivesTheReadErrorToastAfterItsLastLine() throws Exception {
        connect();
        // The car's last line must still reach the screen; the toast is awaited before the text is
        // checked.
        out.println("ready123456789");
        car.close();
        toast(R.string.toast_err_skt_read_err);
        assertEquals(app.getString(R.string.textView_text, "123", "456", "789"), text());
        assertMenu(true);
    }

    @Test
    public void settingsSaveWritesWhatMainActivityReads() {
        ajSettingsActivity s = openSettings();
        assertEquals(String.valueOf(server.getLocalPort()), field(s, R.id.editServerPort).getText().toString());
        save(s, "CAR2", "127.0.0.2", "4444", true);
        assertTrue(s.isFinishing());
        assertEquals("CAR2", prefs().getString(MainActivity.MYWIFISSID, null));
        assertEquals("127.0.0.2", prefs().getString(MainActivity.SRVRIP, null));
        assertEquals(4444, prefs().getInt(MainActivity.SRVPRT, 0));
        assertTrue(prefs().getBoolean(MainActivity.AUTOCONNECT, false));
    }

    @Test
    public void settingsRejectAnEmptyPort() throws Exception {
        ajSettingsActivity s = openSettings();
        // Integer.parseInt fails on the empty port, so the screen must stay open and the stored
        // values stay as setUp left them.
        save(s, "CAR2", "127.0.0.2", "", true);
        toast(R.string.toast_err_port);
        assertFalse(s.isFinishing());
        assertEquals("CAR", prefs().getString(MainActivity.MYWIFISSID, null));
        assertFalse(prefs().getBoolean(MainActivity.AUTOCONNECT, false));
    }

    @Test
    public void backFromSettingsAutoConnectsThenDropsTheConnectionOnAPortChange() throws Exception {
        String port = String.valueOf(server.getLocalPort());
        // Auto-connect on with unchanged values; resuming MainActivity, as returning from settings
        // does, must connect without a menu tap.
        save(openSettings(), "CAR", "127.0.0.1", port, true);
        main.resume();
        accept();
        assertEquals("A0C0", ready("ready123456789"));
        // Appending a digit gives another port, say 5000 to 50001, and resuming must close the
        // open connection.
        save(openSettings(), "CAR", "127.0.0.1", port + "1", true);
        main.resume();
        assertNull(in.readLine());
    }

    @Test
    public void closingWhileConnectedClosesTheConnection() throws Exception {
        connect();
        main.pause().stop().destroy();
        assertNull(in.readLine());
        toast(R.string.toast_conn_broken);
    }

    /**
     * Unlike BooleanSupplier, holds may throw checked exceptions, so in::ready can be passed as it
     * is.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, five seconds at most. */
    private static void until(Condition c) throws Exception {
        // The condition is tested before the first sleep; after that it is retried every 10 ms
        // with the looper pumped in between, until the deadline fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.APPSETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Installs a WifiInfo with this SSID and a COMPLETED supplicant state as the connection info
     * the WifiManager reports.
     */
    private void wifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private Menu menu() {
        // Invalidating and idling makes onPrepareOptionsMenu run again, so the enabled states
        // match the current connection.
        main.get().invalidateOptionsMenu();
        idle();
        return ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void assertMenu(boolean disconnected) {
        Menu m = menu();
        assertEquals(disconnected, m.findItem(R.id.action_connect).isEnabled());
        assertEquals(!disconnected, m.findItem(R.id.action_disconnect).isEnabled());
    }

    private void tap(int id) {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    private void connect() throws Exception {
        tap(R.id.action_connect);
        // Blocks, up to the accept timeout, for the socket the tap opened.
        accept();
    }

    private void noConnection() throws Exception {
        // Here a connection is the failure and the timeout the pass, so a short wait keeps passing
        // tests quick.
        server.setSoTimeout(300);
        try {
            server.accept();
            fail("connected");
        } catch (SocketTimeoutException expected) {
        }
    }

    private void accept() throws Exception {
        car = server.accept();
        // The read timeout turns a silent activity into an exception rather than a hang, and
        // autoflush sends each println at once.
        car.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(car.getInputStream()));
        out = new PrintWriter(car.getOutputStream(), true);
    }

    /** Sends a line as the car and returns the command that answers it. */
    private String ready(String line) throws Exception {
        out.println(line);
        // The looper is pumped while waiting, in case the answer depends on work posted there;
        // readLine then takes the whole line.
        until(in::ready);
        return in.readLine();
    }

    private void touch(int action, int dx, int dy) {
        ImageView v = main.get().findViewById(R.id.imageView1);
        // A view's pivot defaults to its centre, so dx and dy are offsets from the middle of the
        // joystick image.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getPivotX() + dx, v.getPivotY() + dy, 0));
    }

    private String text() {
        return ((TextView) main.get().findViewById(R.id.textView1)).getText().toString();
    }

    private void toast(int id) throws Exception {
        // Passes once any toast shown so far has that string's text.
        until(() -> ShadowToast.showedToast(app.getString(id)));
    }

    /**
     * Robolectric does not launch started activities, so the intent is taken from the shadow and
     * built by hand; main is paused as navigation would, and stays paused until the test resumes
     * it.
     */
    private ajSettingsActivity openSettings() {
        tap(R.id.action_settings);
        main.pause();
        return Robolectric.buildActivity(ajSettingsActivity.class, shadowOf(main.get()).getNextStartedActivity())
                .setup().get();
    }

    private static EditText field(ajSettingsActivity s, int id) {
        return s.findViewById(id);
    }

    private static void save(ajSettingsActivity s, String ssid, String ip, String port, boolean autoconnect) {
        field(s, R.id.editWifiSsid).setText(ssid);
        field(s, R.id.editServerIp).setText(ip);
        field(s, R.id.editServerPort).setText(port);
        ((CheckBox) s.findViewById(R.id.checkAutoconnect)).setChecked(autoconnect);
        s.findViewById(R.id.buttonSave).performClick();
        idle();
    }
}
