/*
 * Wi-Fi socket printer driver: command bytes reach write, which passes them to the connected
 * thread only while state is 1, and that thread writes to the public outputStream. setState stores
 * the state and posts a message with flag and state ints to the handler. disconnect drops the
 * thread, closes the socket on a new thread and sets state 0. A failed write calls disconnect, so
 * the handler learns of the drop.
 */
package com.printer.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WifiPrintDriver extends PrinterDriver {

    private static WifiPrintDriver instance;

    private final String tag = "HsWifiPrintDriver";
    public Socket socket = null;
    public OutputStream outputStream = null;
    public InputStream inputStream = null;

    private int state = 0;
    private WifiConnectedThread connectedThread;
    private Handler  handler;

    public WifiPrintDriver() {
    }

    private synchronized void setState(int state) {
        this.state = state;
        // Reports the new state to the handler as a flag/state pair
        switch (this.state) {
            case 0x00:
                notifyState(33, 16);
                break;
            case 0x01:
                notifyState(32, 19);
                break;
        }
    }
    /**
     * Without a handler the state change is not reported; with one, the Bundle carries the keys
     * flag and state for the receiver to read.
     */
    private void notifyState(int arg0, int arg1) {
        if (this.handler == null){
            return;
        }
        Message msg = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("flag", arg0);
        bundle.putInt("state", arg1);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    public static WifiPrintDriver getInstance() {
        if (instance == null)
            instance = new WifiPrintDriver();
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void write(byte[] cmd) {

        writeToConnectedThread(cmd);
    }

    public void writeToConnectedThread(byte[] cmd) {
        if (state != 0x01)
            return;
        connectedThread.write(cmd);
    }

    public synchronized void disconnect() {
        if (connectedThread != null) {
            // The field is cleared before closing starts, so a second disconnect call does not
            // close the same thread again.
            final WifiConnectedThread closing = connectedThread;
            connectedThread = null;
            // The socket closes on a separate thread, so disconnect returns without waiting for
            // close to finish.
            Thread now = new Thread(new Runnable() {
                @Override
                public void run() {
                    closing.close();
                }
            });
            now.start();
        }
        // This runs even when there is no connected thread, so a set handler gets the state-0
        // message on every call.
        setState(0x00);
    }

    private class WifiConnectedThread extends Thread {
        WifiPrintDriver driver = WifiPrintDriver.this;
        public void write(byte[] buffer) {
            try {
                driver.outputStream.write(buffer);
            } catch (IOException e) {
                // A failed write disconnects the driver that owns this thread.
                driver.disconnect();
            }
        }
        public void close() {
            try {
                driver.socket.close();
            } catch (IOException e) { }
        }
    }
}
