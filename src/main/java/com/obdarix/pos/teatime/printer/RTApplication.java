/*
 * Connects the printer drivers to the app and publishes printer status. onCreate must run first:
 * it registers the crash handler, stores the instance that getStatusText and registerUsbListeners
 * read, fetches both observable singletons, and gives the USB manager and one shared event handler
 * to the Bluetooth, USB and Wi-Fi drivers and their holders. Driver messages then go through
 * PrinterEventHandler: connection-state changes become a coloured status label sent to
 * ConnectionStateObservable observers, and flags 33 and 34 are relayed to PrinterObservable
 * observers.
 */
package com.obdarix.pos.teatime.printer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.util.Logger;
import com.printer.driver.BluetoothPrintDriver;
import com.printer.driver.BluetoothPrintDriverHolder;
import com.printer.driver.UsbPrintDriver;
import com.printer.driver.UsbPrintDriverHolder;
import com.printer.driver.WifiPrintDriver;
import com.printer.driver.WifiPrintDriverHolder;

import java.util.LinkedList;
import java.util.List;

public class RTApplication extends Application {
	private static RTApplication instance;
	private static ConnectionStateObservable printerManager;
	private static PrinterObservable printerNotifier;

	public static int defaultState;
	public static boolean printerReady = true;
	public static int defaultQuantity = 1;
	public static String paperSize = "30 * 15";
	public static String timeoutSeconds = "30";
	public static String timeoutShort = "15";
	public static String retryCount = "3";
	public static String modeText = "1";
	public static String modeBarcode = "2";
	public static String modeDisabled = "0";
	public static String modeDefault = "0";

	private static String connectedText;
	private static String unconnectedText;
	private static ForegroundColorSpan connectedColor;
	private static ForegroundColorSpan unconnectedColor;
	private static SpannableString connectedLabel;
	private static SpannableString unconnectedLabel;
	// 16 stands for "not connected"
	private static int connectionState = 16;
	private static List<Activity> activities;
	private static InquiryStatusHandler inquiryHandler;

	/**
	 * Any state other than 16 counts as connected and gives the connected string in green, while
	 * 16 gives the unconnected string in red. The span covers the whole text. The colour span
	 * objects are made once and reused, but a new label is built on every call.
	 */
	static public CharSequence getStatusText() {
		if (connectionState == 16) {
			unconnectedText = instance.getResources().getString(
					R.string.unconnected);

			unconnectedLabel = new SpannableString(unconnectedText);
			if (unconnectedColor == null) {
				unconnectedColor = new ForegroundColorSpan(Color.RED);
			}
			unconnectedLabel.setSpan(unconnectedColor, 0,
					unconnectedText.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return unconnectedLabel;
		}
		connectedText = instance.getResources()
				.getString(R.string.connected);
		connectedLabel = new SpannableString(connectedText);
		if (connectedColor == null) {
			connectedColor = new ForegroundColorSpan(Color.GREEN);
		}
		connectedLabel.setSpan(connectedColor, 0, connectedText.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return connectedLabel;
	}

	/**
	 * A repeated state is dropped. A new one is stored, and setChanged is called first because
	 * notifyObservers sends nothing unless the object is marked changed.
	 */
	private void setConnectionState(int connectionState) {
		if (RTApplication.connectionState != connectionState) {
			RTApplication.connectionState = connectionState;
			printerManager.setChanged();
			printerManager.notifyObservers(getStatusText());
		}
	}

	/**
	 * The handlers are built here inside onCreate, so with the no-argument Handler constructor
	 * their messages run on the main thread's Looper.
	 */
	private void registerUsbListeners() {

		UsbManager usbManager = (UsbManager) instance
				.getSystemService(Context.USB_SERVICE);
		UsbPrintDriver.getInstance().setUsbManager(usbManager);
		UsbPrintDriverHolder.getSharedInstance().setUsbManager(usbManager);

		PrinterEventHandler printerEventHandler = new PrinterEventHandler();
		BluetoothPrintDriver.getInstance().setHandler(printerEventHandler);
		UsbPrintDriver.getInstance().setHandler(printerEventHandler);
		WifiPrintDriver.getInstance().setHandler(printerEventHandler);

		BluetoothPrintDriverHolder.getSharedInstance().setHandler(printerEventHandler);
		UsbPrintDriverHolder.getSharedInstance().setHandler(printerEventHandler);
		WifiPrintDriverHolder.getSharedInstance().setHandler(printerEventHandler);

		inquiryHandler = new InquiryStatusHandler();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		// Registered before the rest of startup, so an exception thrown later in onCreate is
		// logged and ends the process.
		crashHandler.register(this);
		Logger.setEnabled(true);
		instance = this;
		printerManager = ConnectionStateObservable.getInstance();
		printerNotifier = PrinterObservable.getInstance();
		activities = new LinkedList<Activity>();
		// Must come after instance is assigned, because it uses instance to fetch the USB system
		// service.
		registerUsbListeners();
	}

	private class InquiryStatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();
			if (data.getInt("flag") == 7174) {
				// Only the low byte of state is kept. A state of 384 (0x180) becomes 128 and marks
				// the printer ready, while 129 or a missing state (read as 0) marks it not ready.
				int state = data.getInt("state", 0) & 0xFF;
				Log.d("inquiry_status------", "" + state);
				// 128 marks the printer as ready
				if (state == 128) {
					printerReady = true;
				}else{
					printerReady = false;
				}
			}
		}
	}

	private class PrinterEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// A message without a flag reads as 0 and is ignored. Flag 32 carries a connection
			// state, while 33 and 34 are passed on as the notification argument itself.
			switch (data.getInt("flag")) {
				case 32:
					setConnectionState(data.getInt("state"));
					break;
				case 33:
					printerNotifier.setChanged();
					printerNotifier.notifyObservers(33);
					break;
				case 34:
					printerNotifier.setChanged();
					printerNotifier.notifyObservers(34);
					break;
				default:
					break;
			}
		}
	}
}
