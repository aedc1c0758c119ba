/*
 * Keeps one lazily created WifiPrintDriverHolder, separate from the object
 * WifiPrintDriver.getInstance returns, with its own socket, state and handler.
 */
package com.printer.driver;

public class WifiPrintDriverHolder extends WifiPrintDriver {

    private static WifiPrintDriverHolder instance;
    private WifiPrintDriverHolder() {
    }

    public static WifiPrintDriverHolder getSharedInstance(){
         if (instance == null){
             instance = new WifiPrintDriverHolder();
         }

        return instance;
    }
}
