/*
 * Edits the Wi-Fi SSID, server address, server port and auto-connect flag kept in the APPSETTINGS
 * shared preferences. onCreate fills the four fields from the stored values, using fixed defaults
 * for keys never saved, and the Save listener writes all four back in one edit. If the port text
 * does not parse as an integer, Save only shows a toast, so nothing is stored and the screen stays
 * open.
 */
package com.example.germt.autojoystick;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings screen for the values MainActivity reads from the APPSETTINGS preferences. Save writes
 * them and closes the screen, so that MainActivity's onResume picks them up.
 */
public class ajSettingsActivity extends AppCompatActivity {

    private SharedPreferences mPrefs;
    private EditText mEdtSSID;
    private EditText mEdtIp;
    private EditText mEdtPrt;
    private CheckBox mChkAutoconn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aj_settings);

        mEdtSSID    = findViewById(R.id.editWifiSsid);
        mEdtIp      = findViewById(R.id.editServerIp);
        mEdtPrt     = findViewById(R.id.editServerPort);
        mChkAutoconn= findViewById(R.id.checkAutoconnect);

        // Same file name as MainActivity's, so both activities read and write one store.
        mPrefs = getSharedPreferences(MainActivity.APPSETTINGS, Context.MODE_PRIVATE);

        mEdtSSID.setText(mPrefs.getString(MainActivity.MYWIFISSID, "AUTOCAR"));
        mEdtIp.setText(mPrefs.getString(MainActivity.SRVRIP, "192.168.4.1"));
        // The port is stored as an int but edited as text, so it is converted here and parsed back
        // on Save.
        mEdtPrt.setText(String.valueOf(mPrefs.getInt(MainActivity.SRVPRT, 333)));
        mChkAutoconn.setChecked(mPrefs.getBoolean(MainActivity.AUTOCONNECT, false));

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int port;
                try {
                    // Trimming lets " 333 " parse; an empty or non-numeric field throws and ends
                    // the click before any value is written.
                    port = Integer.parseInt(mEdtPrt.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_err_port, Toast.LENGTH_LONG).show();
                    return;
                }
                // apply updates the in-memory preferences at once and writes to disk later, so a
                // getSharedPreferences read right after finish already sees the new values.
                mPrefs.edit()
                        .putString(MainActivity.MYWIFISSID, mEdtSSID.getText().toString().trim())
                        .putString(MainActivity.SRVRIP, mEdtIp.getText().toString().trim())
                        .putInt(MainActivity.SRVPRT, port)
                        .putBoolean(MainActivity.AUTOCONNECT, mChkAutoconn.isChecked())
                        .apply();
                finish();
            }
        });
    }
}
