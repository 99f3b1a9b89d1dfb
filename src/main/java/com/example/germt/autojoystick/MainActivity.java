/*
 * Drives a remote TCP server from a touch pad. Touches on the image set a direction letter and a 0
 * to 9 volume for each of two axes. Each server line that starts with "ready" is answered with
 * those four values joined, for example "A7C6". Connection settings are read from private
 * preferences in onCreate and reread in onResume, which may start a client automatically or drop
 * one whose settings changed. A TCPClient runs on a worker thread and posts server lines and
 * errors to mHndlr on the UI thread; mTcpClient holds the current client and is set to null
 * whenever a session stops, so that a later connect builds a new one.
 */
package com.example.germt.autojoystick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Keys read from the APPSETTINGS preferences file in both onCreate and onResume.
     */
    public static final String AUTOCONNECT  = "autoconnect";
    public static final String SRVRIP       = "server_ip";
    public static final String SRVPRT       = "server_port";
    public static final String MYWIFISSID   = "wifi_ssid";
    public static final String APPSETTINGS  = "ajsettings";
    /**
     * HNDLKEY and the three error strings must equal TCPClient's constants of the same names,
     * because the client writes with its own copies and this handler compares against these.
     */
    public static final String HNDLKEY      = "SRV_MSG";

    public static final String NOCONNTOMYWIFI = "no_conn_mywifi";

    public static final String SKT_ERR   = "skt_error";
    public static final String SKT_RD_ERR= "skt_read_error";

    /**
     * Prefix of a server line that asks for the next command.
     */
    public static final  String READY      = "ready";

    private SharedPreferences mPrefs;
    private boolean mSrvAutoconn;
    private String mSrvIp;
    private int mSrvPrt;
    private String mwfSSID;

    private TextView mTxtView;
    private ImageView mImageView;
    /**
     * Touch pad centre and half sizes in pixels, recomputed on every touch event.
     */
    private int mCntrX, mCntrY, mRmaX, mRmaY;

    /**
     * Command parts: mDrive is "A" or "B", mPov is "C" or "D", and both volumes stay within 0..9,
     * so every sent command is four characters.
     */
    private String mDrive;
    private int mDvol;
    private String mPov;
    private int mPvol;


    private TCPClient mTcpClient;

    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there and
     * can update views directly.
     */
    Handler mHndlr = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Ordinary server lines carry no obj, so a line not starting with READY that arrives
            // while a client is current matches the stale branch below and is dropped.
            String srv_msg = msg.getData().getString(HNDLKEY).trim();
            // Replies that start with READY are answered with a command.
            if (srv_msg.startsWith(READY)){
                // Отсюда идут комманды
                if (mTcpClient != null){
                    // The send runs on its own thread so that socket writes never happen on the UI
                    // thread. It keeps its client, as the UI thread may clear mTcpClient meanwhile.
                    final TCPClient client = mTcpClient;
                    Runnable runnable = new Runnable(){
                        @Override
                        public void run(){
                            // Отправка данных
                            client.SendMessage(mDrive + mDvol + mPov + mPvol);
                        }
                    };
                    Thread tsndmsg = new Thread(runnable);
                    tsndmsg.start();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.toast_err_no_connection, Toast.LENGTH_LONG).show();
                }

                // A reply of at least 14 characters holds three 3-character fields after the
                // 5-character prefix; for "ready123456789" the format string gets "123", "456" and
                // "789". Shorter replies are shown unchanged.
                if ( srv_msg.length() >= 14 ){
                    mTxtView.setText(String.format(getResources().getString(R.string.textView_text), srv_msg.substring(5,8), srv_msg.substring(8,11), srv_msg.substring(11,14)));
                } else {
                    mTxtView.setText(srv_msg);
                }
            } else if (mTcpClient != null && msg.obj != mTcpClient){
                // An error from a client that was stopped before this one started is stale.
            } else if (srv_msg.equals(NOCONNTOMYWIFI)){
                // Each failure stops and forgets the current client, so the connect action or
                // autoconnect in the next onResume can start a fresh one.
                Toast.makeText(getApplicationContext(), R.string.toast_err_no_conn_mywifi, Toast.LENGTH_LONG).show();
                if (mTcpClient != null){
                    mTcpClient.stopClient();
                }
                mTcpClient = null;
            } else if (srv_msg.equals(SKT_ERR)){
                Toast.makeText(getApplicationContext(), R.string.toast_err_skt_err, Toast.LENGTH_LONG).show();
                if (mTcpClient != null){
                    mTcpClient.stopClient();
                }
                mTcpClient = null;
            } else if (srv_msg.equals(SKT_RD_ERR)){
                Toast.makeText(getApplicationContext(), R.string.toast_err_skt_read_err, Toast.LENGTH_LONG).show();
                if (mTcpClient != null){
                    mTcpClient.stopClient();
                }
                mTcpClient = null;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTxtView = findViewById(R.id.textView1);
        mImageView = findViewById(R.id.imageView1);

        // The defaults below apply until values are saved under these keys.
        mPrefs      = getSharedPreferences(APPSETTINGS, Context.MODE_PRIVATE);

        mwfSSID     = mPrefs.getString(MYWIFISSID, "AUTOCAR");
        mSrvIp      = mPrefs.getString(SRVRIP, "192.168.4.1");
        mSrvPrt     = mPrefs.getInt(SRVPRT, 333);
        mSrvAutoconn= mPrefs.getBoolean(AUTOCONNECT, false);

        // Neutral command, the same state that ACTION_UP restores.
        mDrive = "A";
        mDvol = 0;
        mPov = "C";
        mPvol = 0;

        final View.OnTouchListener handleTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = 0;
                int y = 0;
                // Half the view size is the distance from centre to edge that maps to volume 10
                // before the cap.
                mRmaX = mImageView.getWidth()/2;
                mRmaY = mImageView.getHeight()/2;
                // U KitKat i vishe est drugaya metod
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on the pivot is used as the centre directly; earlier versions
                    // add the half size to it.
                    mCntrX = (int)mImageView.getPivotX();
                    mCntrY = (int)mImageView.getPivotY();
                } else {
                    mCntrX = (int)mImageView.getPivotX() + mRmaX;
                    mCntrY = (int)mImageView.getPivotY() + mRmaY;
                }
                x = (int) event.getX();
                y = (int) event.getY();
                switch (event.getAction()) {
                    // Screen y grows downward, so a touch below the centre selects "B" and one
                    // left of it selects "D". ACTION_DOWN changes nothing and keeps the last
                    // values.
                    case MotionEvent.ACTION_MOVE:
                        // Napravlenie dvigatelya, A (napered), B (nazad)
                        if ( (y - mCntrY) > 0 )
                            mDrive = "B";
                        else
                            mDrive = "A";
                        // Povorot D (vlevo), C (vpravo)
                        if ( (x - mCntrX) < 0 )
                            mPov = "D";
                        else
                            mPov = "C";
                        // Off both axes, each offset is scaled by the angle from the horizontal.
                        // For a 200x200 view, touching (150, 40) gives dx 50 and dy -60, and alfa
                        // = atan(1.2) = 50.2 degrees uses the sine branch: Dvol = floor(600 /
                        // 76.8) = 7 and Pvol = floor(500 / 76.8) = 6, giving "A7C6".
                        if ( ((x - mCntrX) != 0) && ((y - mCntrY)!=0) ) {
                            double alfa = Math.toDegrees(Math.atan(Math.abs(((float)(y - mCntrY))/(x - mCntrX))));
                            if ( (alfa >= 0 ) && (alfa <= 45) ) {
                                mDvol = (int) Math.floor(10*Math.abs((float)(y - mCntrY))/(mRmaY*Math.cos(Math.toRadians(alfa))));
                                mPvol= (int) Math.floor(10*Math.abs((float)(x - mCntrX))/(mRmaX*Math.cos(Math.toRadians(alfa))));
                            } else {
                                mDvol = (int) Math.floor(10*Math.abs((float)(y - mCntrY))/(mRmaY*Math.sin(Math.toRadians(alfa))));
                                mPvol= (int) Math.floor(10*Math.abs((float)(x - mCntrX))/(mRmaX*Math.sin(Math.toRadians(alfa))));
                            }
                        } else {
                            // On an axis the other volume is zero and integer division does the
                            // scaling; for example dx 37 with half width 100 gives 370 / 100 = 3.
                            if ((y - mCntrY)==0) {
                                mDvol = 0;
                                if ( (x - mCntrX) == 0 ){
                                    mPvol = 0;
                                } else {
                                    mPvol = (int) Math.floor(10*Math.abs(x - mCntrX)/mRmaX);
                                }
                            } else {
                                mPvol = 0;
                                mDvol = (int) Math.floor(10*Math.abs(y - mCntrY)/mRmaY);
                            }
                        }
                        // A drag past the edge or near a corner yields more than 9; dx = dy = 100
                        // with half size 100 gives floor(1000 / 70.7) = 14, which is capped to 9.
                        if (mDvol>9) mDvol=9;
                        if (mPvol>9) mPvol=9;
                        break;
                    case MotionEvent.ACTION_UP:
                        mDrive = "A";
                        mDvol = 0;
                        mPov = "C";
                        mPvol = 0;
                        break;
                }
                // Returning true keeps the gesture's later MOVE and UP events coming to this
                // listener.
                return true;
            }
        };
        mImageView.setOnTouchListener(handleTouch);

    }

    @Override
    protected void onDestroy() {
        // The toast appears only if a client existed to stop.
        if (mTcpClient != null){
            mTcpClient.stopClient();
            mTcpClient = null;
            Toast.makeText(getApplicationContext(), R.string.toast_conn_broken, Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The settings in force before this resume are kept so they can be compared with the
        // values reread below.
        String oldmwfSSID = mwfSSID;
        String oldSrvIp = mSrvIp;
        int oldSrvPrt = mSrvPrt;

        mwfSSID     = mPrefs.getString(MYWIFISSID, "AUTOCAR");
        mSrvIp      = mPrefs.getString(SRVRIP, "192.168.4.1");
        mSrvPrt     = mPrefs.getInt(SRVPRT, 333);
        mSrvAutoconn= mPrefs.getBoolean(AUTOCONNECT, false);

        // Autoconnect starts a client only when none exists and copies the fresh settings into the
        // old values, so the comparison below treats them as unchanged.
        if ( (mSrvAutoconn) && (mTcpClient == null) ){
            oldmwfSSID = mwfSSID;
            oldSrvIp = mSrvIp;
            oldSrvPrt = mSrvPrt;
            // mTcpClient is assigned here, and runClient blocks the worker thread for the whole
            // session.
            final TCPClient client = mTcpClient = new TCPClient(mSrvIp, mSrvPrt, mwfSSID);
            Runnable runnable = new Runnable(){
                @Override
                public void run(){
                    client.runClient(mHndlr, getApplicationContext());
                }
            };
            Thread startTCPClient = new Thread(runnable);
            startTCPClient.start();
        }
        // Because autoconnect runs first, a client started just now is never stopped here. An
        // older client whose IP, port or SSID differs from the new settings is stopped and
        // cleared.
        if ( oldSrvIp.compareTo(mSrvIp) == 0 && oldSrvPrt == mSrvPrt && oldmwfSSID.equals(mwfSSID) ){
        } else {
            if (mTcpClient != null){
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu positions 0 and 1 are always toggled opposite each other. Position 1 is enabled
        // only while the client's run flag is set.
        if (mTcpClient != null) {
            if (mTcpClient.testConnection()) {
                menu.getItem(1).setEnabled(true);
                menu.getItem(0).setEnabled(false);
            } else {
                menu.getItem(1).setEnabled(false);
                menu.getItem(0).setEnabled(true);
            }
        } else {
            menu.getItem(1).setEnabled(false);
            menu.getItem(0).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, ajSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_connect:
                // Connect builds a new client with the current settings, unless one exists, and
                // runs it on a background thread.
                if (mTcpClient != null) break;
                final TCPClient client = mTcpClient = new TCPClient(mSrvIp, mSrvPrt, mwfSSID);
                Runnable runnable = new Runnable(){
                    @Override
                    public void run(){
                        client.runClient(mHndlr, getApplicationContext());
                    }
                };
                Thread startTCPClient = new Thread(runnable);
                startTCPClient.start();
                break;
            case R.id.action_disconnect:
                // Clearing mTcpClient lets the connect action build a new client afterwards.
                if (mTcpClient != null){
                    mTcpClient.stopClient();
                    mTcpClient = null;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
