/*
 * Scanning contract: start and stop a scan, pass it intents, and get a b_2 back from getDevice.
 */
package com.obdarix.pos.teatime.scanprinter;

import android.content.Intent;

import com.a.a.a.b_2;

public interface ScanPrinter2 {
	public void startScan();

	public void handleIntent(Intent intent);

	public b_2 getDevice();

	public void stopScan();
}
