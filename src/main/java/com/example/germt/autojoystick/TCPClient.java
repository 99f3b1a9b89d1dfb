/*
 * Connects to a single server over TCP on a worker thread and turns each non-empty line it reads
 * into a Handler message, while the UI thread calls SendMessage, testConnection and stopClient on
 * the same object. runClient first checks that the phone's current Wi-Fi SSID matches the
 * configured one, then opens the socket and loops on readLine until mRun is cleared or reading
 * fails. The run flag, writer and reader are shared between those threads, and stopClient ends a
 * session by clearing the flag and closing the writer.
 */
package com.example.germt.autojoystick;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Blocking TCP line client. It reports server lines and failures back to a Handler as Bundle
 * strings under HNDLKEY; a failure's message also carries this client as its obj.
 */
public class TCPClient {

    public static final String HNDLKEY       = "SRV_MSG";
    public static final String NOCONNTOMYWIFI= "no_conn_mywifi";

    public static final String SKT_ERR    = "skt_error";
    public static final String SKT_RD_ERR = "skt_read_error";

    /**
     * Set only by runClient and cleared only by stopClient; testConnection reports it. The read
     * loop checks it only after each readLine returns.
     */
    private boolean mRun = false;

    private PrintWriter     mBufOut;
    private BufferedReader  mBufIn;

    private String mSrvMsg;
    private String mSrvIp;
    private int    mSrvPrt;
    private String mwfSSID;

    public TCPClient(String ip, int port, String mywifissid){
        mSrvIp      = ip;
        mSrvPrt     = port;
        mwfSSID     = mywifissid;
    }

    public boolean testConnection() {
        return mRun;
    }

    public void stopClient(){

        mRun = false;

        // Closing the writer closes the socket's output stream and with it the socket, so a reader
        // blocked in readLine fails and leaves through the catch in runClient.
        if (mBufOut != null){
            mBufOut.flush();
            mBufOut.close();
        }

        mBufOut = null;
        mBufIn  = null;
        mSrvMsg = null;
    }

    /**
     * Returns 0 when the line was written (the writer auto-flushes on println), 1 when no session
     * has a writer, and 2 when the writer has recorded an error.
     */
    public  int SendMessage(String message){
        // One read of mBufOut, as stopClient may clear it on the UI thread.
        PrintWriter out = mBufOut;
        if ((out != null) && (!out.checkError())) {
            out.println(message);
            return 0;
        } else if (out == null){
            return 1;
        } else {
            return 2;
        }
    }

    public void runClient(Handler mHndlr, Context context){

        Socket mTcpSocket = null;

        // A mismatch, including the "---" placeholder when Wi-Fi is off, reports NOCONNTOMYWIFI
        // and never opens a socket.
        if (!getwifiName(context).equalsIgnoreCase(mwfSSID)){
            Message mMsg = mHndlr.obtainMessage(0, this);
            mMsg.getData().putString(HNDLKEY, NOCONNTOMYWIFI);
            mHndlr.sendMessage(mMsg);
            return;
        }
        // Set before connecting, so testConnection is already true while the socket is being
        // opened.
        mRun = true;
        try {
            InetAddress serverAddr = InetAddress.getByName(mSrvIp);
            mTcpSocket = new Socket(serverAddr, mSrvPrt);
            try {
                mBufOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mTcpSocket.getOutputStream())),
                        true);
                mBufIn = new BufferedReader(new InputStreamReader(mTcpSocket.getInputStream()));

                while (mRun) {
                    // When the server closes the stream, readLine returns null and isEmpty throws,
                    // so the session ends through the catch below.
                    mSrvMsg = mBufIn.readLine();
                    if ( !mSrvMsg.isEmpty() ) {
                        Message msg = mHndlr.obtainMessage();
                        // getData creates a Bundle of this message's own.
                        msg.getData().putString(HNDLKEY, mSrvMsg);
                        mHndlr.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Read-side failures, including the one caused by stopClient closing the socket,
                // are reported as SKT_RD_ERR.
                Log.e("TCP", "Ошибка", e);
                Message msg = mHndlr.obtainMessage(0, this);
                msg.getData().putString(HNDLKEY, SKT_RD_ERR);
                mHndlr.sendMessage(msg);
            } finally {
                // If close itself throws, the outer catch also reports SKT_ERR.
                mTcpSocket.close();
            }
        } catch (Exception e) {
            // Failed address lookups and refused or failed connects arrive here as SKT_ERR.
            Log.e("TCP", "Ошибка", e);
            Message msg = mHndlr.obtainMessage(0, this);
            msg.getData().putString(HNDLKEY, SKT_ERR);
            mHndlr.sendMessage(msg);
        }
    }

    public String getwifiName(Context context) {
        // Returned when Wi-Fi is off, connection info is missing, or the supplicant is neither
        // connected nor obtaining an address.
        String wf_ssid = "---";

        WifiManager myWifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);

        if(myWifiManager.isWifiEnabled()){
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
            if (myWifiInfo != null){
                NetworkInfo.DetailedState connectionState =
                        WifiInfo.getDetailedStateOf(myWifiInfo.getSupplicantState());
                if (connectionState == NetworkInfo.DetailedState.CONNECTED ||
                        connectionState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    // Android wraps a UTF-8 SSID in double quotes, so they are stripped before
                    // runClient's case-insensitive comparison.
                    wf_ssid = myWifiInfo.getSSID().replace("\"","");
                }
            }
        }
        return wf_ssid;
    }
}
