/*
 * Keeps one lazily created UsbPrintDriverHolder, separate from the object
 * UsbPrintDriver.getInstance returns.
 */
package com.printer.driver;

import com.peltanex.driver.PortContext;
import com.peltanex.driver.SerialDriver;
import com.peltanex.wrap.SerialReader;

public class UsbPrintDriverHolder extends UsbPrintDriver {

    private static UsbPrintDriverHolder instance;

    private UsbPrintDriverHolder() {}

    public static UsbPrintDriverHolder getSharedInstance() {
        if (instance == null) {
            instance = new UsbPrintDriverHolder();
            // Skips creating the port objects when UsbPrintDriver.getInstance has already built
            // them, so both singletons drive the same port, connection and escPrinter.
            if (printerPort == null) {
               printerPort = new SerialDriver();
                usbConnection = new PortContext(null, null);
                escPrinter = new SerialReader(usbConnection, printerPort);
            }
        }
        return instance;
    }

}
