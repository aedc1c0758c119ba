/*
 * Pairs an opened USB port with the line settings that applyLineConfig encodes.
 */
package com.peltanex.driver;

public class PortContext{
    public UsbPort port;
    public LineConfig settings;

    public PortContext(UsbPort usb_port,LineConfig settings){
        this.port = usb_port;
        this.settings = settings;
    }
}
