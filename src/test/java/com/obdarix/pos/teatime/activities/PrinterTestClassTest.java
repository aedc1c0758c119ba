/*
 * Drives PrinterTestClass with an enabled shadow BluetoothAdapter that has two bonded devices,
 * only the second of which carries the printer's name. Tapping open lists both devices; tapping a
 * row after typing text makes the screen connect to the printer and send the text, which the test
 * reads back from the socket's output sink after close. In between it feeds a 1500-byte reply line
 * to check that it is shown whole, and taps again to check that the first socket is closed before
 * a new one opens. The steps read the screen's device and socket fields as they go, so their order
 * matters.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** The Bluetooth printer test screen, with a paired printer standing in for the device. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTestClassTest {

	@Test
	public void sendsTheTypedTextToThePairedPrinterByName() throws Exception {
		// Granted before the screen is built, since the screen makes Bluetooth calls as soon as it
		// opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
		shadowOf(other).setName("Headset");
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
		shadowOf(printer).setName("Scantech ST-58BT");
		// A HashSet has no fixed order, so row 0 may be either device; the later check on
		// screen.device shows the printer is chosen by its name, not by the row tapped.
		Set<BluetoothDevice> paired = new HashSet<>();
		paired.add(other);
		paired.add(printer);
		shadowOf(adapter).setBondedDevices(paired);

		PrinterTestClass screen = Robolectric.buildActivity(PrinterTestClass.class).setup().get();
		screen.findViewById(R.id.open).performClick();
		ListView devices = (ListView) screen.findViewById(R.id.deviceList);
		// Both bonded devices are listed, not just the printer.
		assertEquals(2, devices.getAdapter().getCount());

		((EditText) screen.findViewById(R.id.entry)).setText("Test print");
		shadowOf(devices).performItemClick(0);
		TextView label = (TextView) screen.findViewById(R.id.label);
		// The connect and the write finish off the main thread; idleUntil keeps running posted
		// work until the label reports them.
		idleUntil(() -> label.getText().toString().equals("Data sent."));
		assertEquals(printer, screen.device);

		// a reply line longer than 1024 bytes is shown whole
		BluetoothSocket first = screen.socket;
		// A new char array holds only '\0', and replace turns every one of them into 'A', giving
		// 1500 'A' characters.
		String reply = new String(new char[1500]).replace('\0', 'A');
		// The trailing newline ends the line, so the label can show the reply only once all 1500
		// bytes have been read.
		shadowOf(first).getInputStreamFeeder().write((reply + "\n").getBytes("US-ASCII"));
		idleUntil(() -> label.getText().toString().equals(reply));
		// a second tap closes the first connection before it opens another (reset makes the shadow
		// device hand out a new socket, as a real one does on each call)
		ShadowBluetoothDevice.reset();
		shadowOf(devices).performItemClick(0);
		// Waits for a different socket in the field as well as a fresh "Data sent.", so that a
		// second send on the old socket would not pass.
		idleUntil(() -> screen.socket != first && label.getText().toString().equals("Data sent."));
		assertFalse(first.isConnected());

		screen.findViewById(R.id.close).performClick();
		assertEquals("Bluetooth Closed", ((TextView) screen.findViewById(R.id.label)).getText().toString());
		// The sink belongs to the current socket, the second connection, so it holds only what the
		// second tap sent.
		InputStream sent = shadowOf(screen.socket).getOutputStreamSink();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		// available() is checked first so the loop stops at the end of what was written instead of
		// blocking in read.
		while (sent.available() > 0 && (b = sent.read()) != -1) {
			bytes.write(b);
		}
		assertEquals("Test print\n", bytes.toString("US-ASCII"));
	}
}
