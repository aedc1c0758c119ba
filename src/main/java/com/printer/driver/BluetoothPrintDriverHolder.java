/*
 * Keeps one lazily created BluetoothPrintDriverHolder, separate from the object
 * BluetoothPrintDriver.getInstance returns, so the two have independent state and handlers.
 */
package com.printer.driver;

public class BluetoothPrintDriverHolder extends BluetoothPrintDriver {

    private static BluetoothPrintDriverHolder instance;
    public static BluetoothPrintDriverHolder getSharedInstance(){
        if (instance == null){
            instance = new BluetoothPrintDriverHolder();
        }
        return instance;
    }
}
