/*
 * Declares the port setup steps that a serial driver adds to the USB transfer helpers it inherits.
 */
package com.peltanex.driver;

public abstract class BaseSerialDriver extends UsbTransport {
    abstract int initPort(PortContext port);
    abstract int configurePort(PortContext port, LineConfig settings);
    abstract int applyLineConfig(PortContext port,LineConfig ourSettings);
}
