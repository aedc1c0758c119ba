/*
 * Holds the device connection and the bulk endpoint that openDevice fills in.
 */
package com.peltanex.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class UsbPort{
    UsbEndpoint endpoint = null;
    UsbDeviceConnection connection = null;
}
