/*
 * Bluetooth printer driver: the shared PrinterDriver commands reach write, which passes the bytes
 * to the connected thread's output stream only while the state field equals 3. getInstance keeps
 * one lazily created instance, and setHandler stores the handler for this driver.
 */
package com.printer.driver;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrintDriver extends PrinterDriver {
    private static BluetoothPrintDriver instance;
    private final String tag = "HsBluetoothPrintDriver";

    private BluetoothAdapter adapter;
    private final String serviceName = "BluetoothChatService";
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private int state = 0;
    /**
     * The thread whose stream receives the bytes; writeToConnectedThread uses it only after the
     * state check passes.
     */
    private BluetoothConnectedThread connectedThread;
    private Handler  handler;

    public BluetoothPrintDriver() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A BluetoothPrintDriverHolder made by its own factory is a separate object with its own
     * state, thread and handler.
     */
    public static BluetoothPrintDriver getInstance() {
        if (instance == null)
            instance = new BluetoothPrintDriver();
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
        // Only writes while in the connected state (3)
        if (state != 3)
            return;
        connectedThread.write(cmd);
    }


    private class BluetoothConnectedThread extends Thread {
        private OutputStream outputStream;
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) { }
        }
    }
}
