/*
 * Test screen for sending text to a paired Bluetooth serial device and showing the lines it sends
 * back. The open button runs findDevice, which lists paired devices and picks one by name; tapping
 * a listed row opens an RFCOMM connection on a background thread, starts the reader thread and
 * sends the input text, while the send and close buttons act on that connection. findDevice must
 * run before a row is tapped, since openConnection uses the device it chose, and sendData needs
 * the output stream that openConnection opens. The socket, streams, reader thread, line buffer and
 * stopped flag are fields shared by these methods and the reader thread.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class PrinterTestClass extends Activity {

    private ListView deviceListView;
    private ArrayAdapter deviceAdapter;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket socket;
    BluetoothDevice device;
    OutputStream outputStream;
    InputStream inputStream;
    Thread readThread;
    TextView statusLabel;
    EditText inputField;
    /**
     * Bytes of the line being read, written only by the reader thread; bufferLength counts how
     * many are filled.
     */
    byte[] buffer;
    int bufferLength;
    /**
     * volatile so a stop requested from the UI thread is seen by the reader loop running on its
     * own thread.
     */
    volatile boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printertest);

        Button openButton = (Button) findViewById(R.id.open);
        Button sendButton = (Button) findViewById(R.id.send);
        Button closeButton = (Button) findViewById(R.id.close);
        deviceListView = (ListView) findViewById(R.id.deviceList);
        statusLabel = (TextView) findViewById(R.id.label);
        inputField = (EditText) findViewById(R.id.entry);

        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                findDevice();


            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                sendData();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeConnection();
            }
        });
        // Tapping any row connects to the device chosen by name in findDevice, not to the tapped
        // row, and then sends the input. A connection that an earlier tap opened is closed first.
        // connect() blocks, so it runs on a thread of its own and the send follows on the UI thread.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (socket != null) closeConnection();
                new Thread(new Runnable() {
                    public void run() {
                        openConnection();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                sendData();
                            }
                        });
                    }
                }).start();

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the reader and releases the socket when the screen goes away.
        closeConnection();
    }


    void closeConnection() {
        try {
            // Set before the streams close so the reader loop leaves on its next check; a read on
            // the closed stream would also end it through the IOException handler.
            stopped = true;
            // The first close that throws, for example on a stream that is still null because no
            // connection was made, skips the remaining closes and the status text.
            outputStream.close();
            inputStream.close();
            socket.close();
            statusLabel.setText("Bluetooth Closed");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendData() {
        try {
            String msg = inputField.getText().toString();
            // The trailing newline ends the line for the receiver, so "hello" goes out as six
            // bytes; getBytes uses the platform default charset.
            msg += "\n";
            outputStream.write(msg.getBytes());
            statusLabel.setText("Data sent.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void findDevice() {
        try {


            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                statusLabel.setText("No bluetooth adapter available");
            }


            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request returns at once, so the bonded-device query below runs
                // without waiting for the user's answer.
                startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {

                ArrayList pairedString = new ArrayList();

                for (BluetoothDevice pairedDev : pairedDevices) {

                    // Row text joins the parts with no separator, so a device named P with address
                    // A shows as "Name: PMAC Address: A".
                    pairedString.add("Name: " + pairedDev.getName() +
                            "MAC Address: "
                            + pairedDev.getAddress());
                }

                deviceListView = (ListView) findViewById(R.id.deviceList);
                deviceAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, pairedString);
                deviceListView.setAdapter(deviceAdapter);

                // device becomes the first paired device whose name equals the fixed model string;
                // with no match it keeps its earlier value, null on the first run.
                for (BluetoothDevice iterator : pairedDevices) {
                    if (iterator.getName().equals("Scantech ST-58BT")) {
                        device = iterator;
                        break;
                    }

                }
            }
            // Reached whenever no exception was thrown, whether or not a device matched.
            statusLabel.setText("Bluetooth device found.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openConnection() {
        try {


            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard Serial Port Profile UUID

            // The reader of a connection that an earlier tap opened ends before the new one starts.
            if (readThread != null) readThread.join();
            // Uses the device picked in findDevice; the socket of an earlier connection is
            // replaced here.
            socket = device.createRfcommSocketToServiceRecord(uuid);

            // connect blocks until the link is up or fails; on failure the exception is printed
            // and the caller still posts sendData.
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            startListening();
            // This runs on the worker thread started by the row click, so the label is set through
            // the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    statusLabel.setText("Bluetooth Opened");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reader thread polls available() and splits the input on the delimiter. Each complete
     * line is posted to the UI thread.
     */
    void startListening() {
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            final byte delimiter = 10; //This is the ASCII code for a newline character
            // Cleared because closeConnection set it; without this the new reader would exit at
            // once.
            stopped = false;
            bufferLength = 0;
            // The buffer starts at 1024 bytes and doubles when a longer line fills it.
            buffer = new byte[1024];

            readThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() in a loop that does not sleep between checks, reading only
                    // bytes that have already arrived.
                    while (!Thread.currentThread().isInterrupted() && !stopped) {
                        try {
                            int bytesAvailable = inputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // For input "OK\n", 'O' and 'K' go into the buffer, then the
                                    // newline copies those 2 bytes out as "OK" and resets the
                                    // count; bytes after the last newline stay buffered for the
                                    // next packet.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[bufferLength];
                                        System.arraycopy(buffer, 0, encodedBytes, 0, encodedBytes.length);
                                        // US-ASCII decoding turns any byte above 127 into a
                                        // replacement character.
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        bufferLength = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                statusLabel.setText(data);
                                            }
                                        });
                                    } else {
                                        if (bufferLength == buffer.length)
                                            buffer = Arrays.copyOf(buffer, bufferLength * 2);
                                        buffer[bufferLength++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read failure, such as on a closed stream, ends the loop.
                            stopped = true;
                        }
                    }
                }
            });

            readThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
