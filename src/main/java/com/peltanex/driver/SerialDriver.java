/*
 * Drives a USB serial adapter. openDevice claims a device that matches an id pair, openPort marks
 * it connected, and read then pulls data through the inherited bulk helper. read needs both
 * isOpen, which openDevice sets, and connected, which openPort sets, so the calls must come in
 * that order. applyLineConfig packs the line settings into a 7-byte control transfer and then
 * sends the flow-control command. mode switches on the chip-specific steps.
 */
package com.peltanex.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class SerialDriver extends BaseSerialDriver {
    public String label = null;
    /**
     * openDevice tries these pairs in this order for each attached device.
     */
    private IntPair[] pairs = new IntPair[] {
            PAIR_PRIMARY, PAIR_SECONDARY, PAIR_TERTIARY
    };

    enum ChipMode{
        type_0,
        type_1,
        HX
    }

    /**
     * HX is the default. configurePort's extra commands, the baud-rate cap and the flow-control
     * value all depend on this mode.
     */
    public ChipMode mode = ChipMode.HX;
    private boolean isOpen = false;
    private boolean connected = false;
    /**
     * Nothing in this class sets skipInit to false, so openPort marks the port connected without
     * calling configurePort.
     */
    private boolean skipInit = true;

    /**
     * Returns true when any of the five settings differ. When none do, applyLineConfig returns
     * before sending anything.
     */
    private boolean differs(LineConfig cfgA, LineConfig cfgB) {
        return
                cfgA.baudRate != cfgB.baudRate || cfgA.dataBits != cfgB.dataBits || cfgA.flowControl != cfgB.flowControl || cfgA.parity != cfgB.parity || cfgA.stopBits != cfgB.stopBits;
    }

    @Override
    int initPort(PortContext port)
    {
        // Apart from the null check nothing happens, so close sends nothing to the device.
        if (port == null) return -1003;
        return 0;
    }

    int sendSetting(PortContext port, int val)
    {
        if (port == null) return -1003;
        return controlTransfer(port.port, 0x21, 34, val, 0, null, 0, 100);
    }

    int sendCommand(PortContext port, int duration, int led)
    {
        if (port == null) return -1003;
        // duration goes in the request's value field and led in its index field. configurePort
        // sends the values 8 and 9, and applyLineConfig sends value 0 with the flow-control index.
        return controlTransfer(port.port, 0x40, 1, duration, led, null, 0, 100);
    }

    @Override
    int configurePort(PortContext port, LineConfig elsewhere_port)
    {
        if (port == null) return -1003;
        // The results of these calls and of applyLineConfig are not checked, and 0 is returned.
        if (mode == ChipMode.HX)
        {
            sendCommand(port,8,0);
            sendCommand(port,9,0);
        }
        applyLineConfig(port, elsewhere_port);
        return 0;
    }

    //Read from device
    public int read(PortContext port, byte[] buffer, int offset, int length, int timeout)
    {
        if (port == null) return -1003;
        // Returns -1006 unless isOpen and connected are both set and the port holds a connection.
        if(!isReady(port)) return -1006;
        int result = -1004;
        try {
            result = bulkTransfer(port.port, buffer, offset, length, timeout);
        } catch (Exception e) {

        }
        return result;
    }

    public int close(PortContext port)
    {
        // connected is cleared before the null check, so even close(null) stops read. isOpen stays
        // set, so openPort can reconnect without another openDevice.
        connected = false;
        if (port == null) return -1003;
        initPort(port);
        return 0;
    }

    public int openPort(PortContext port, LineConfig settings){
        if (port == null) return -1003;
        // openDevice must have succeeded first. If it has not, -1005 is returned and the port
        // stays disconnected.
        if(!isOpen) {
            connected = false;
            return -1005;
        }
        int result = 0;
        if (!skipInit) {
            result = configurePort(port, settings);
        }
        // The outcome shows only through connected and so through isReady. The return value is 0
        // either way.
        if (result == 0)
            connected = true;
        else connected = false;
        return 0;
    }

    /**
     * Opens the first attached device with one of the listed vendor/product pairs that the app may
     * use, claims its first interface and makes that interface's bulk OUT endpoint the port.
     * Returns -1002 when no such device is attached.
     */
    public int openDevice(UsbManager manager, PortContext port) {
        if (manager == null || port == null) return -1003;
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (IntPair pair : pairs) {
                if (device.getVendorId() != pair.vId || device.getProductId() != pair.pId || !manager.hasPermission(device)) continue;
                UsbInterface usbInterface = device.getInterface(0);
                UsbPort usbPort = new UsbPort();
                usbPort.connection = manager.openDevice(device);
                // If the first matching device cannot be opened or claimed, -1004 is returned at
                // once and later devices are not tried.
                if (usbPort.connection == null) return -1004;
                if (!usbPort.connection.claimInterface(usbInterface, true)) {
                    usbPort.connection.close();
                    return -1004;
                }
                // When there are several bulk OUT endpoints the last one is kept. When there are
                // none, endpoint stays null and bulkTransfer returns -1001.
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) usbPort.endpoint = endpoint;
                }
                port.port = usbPort;
                // Sets both the inherited open flag, which every transfer checks, and this class's
                // isOpen.
                open = isOpen = true;
                return 0;
            }
        }
        return -1002;
    }

    public boolean isReady(PortContext port)
    {
        return(isOpen && connected && (port != null) && (port.port != null) && (port.port.connection != null));
    }

    @Override
    int applyLineConfig(PortContext port, LineConfig elsewhere_port) {
        final int[] standardBaudRates =
                { 75, 150, 300, 600, 1200, 1800, 2400, 3600, 4800, 7200, 9600, 14400, 19200, 28800, 38400, 57600, 115200, 230400, 460800, 614400, 921600, 1228800, 2457600, 3000000, 6000000 };

        if (port == null) return -1003;
        if (port.settings == null) return -1003;
        if (elsewhere_port == null) return -1003;
        LineConfig ourSettings = port.settings;
        if(!differs(ourSettings, elsewhere_port)) return 0;

        int settings = 0;
        // Layout filled below: bytes 0 to 3 hold the rate or divisor, byte 4 the stop bits (0 to
        // 2), byte 5 the parity (0 to 4) and byte 6 the data bits. Any value other than 5, 6 or 7
        // is sent as 8.
        byte[] buffer = new byte[7];
        controlTransfer(port.port,0xA1, 0x21, 0, 0, buffer, 7, 100);

        switch (ourSettings.dataBits) {
            case 5:
                buffer[6] = 5;
                break;
            case 6:
                buffer[6] = 6;
                break;
            case 7:
                buffer[6] = 7;
                break;
            case 8:
            default:
                buffer[6] = 8;
                break;
        }
        int i;
        // A rate missing from the table becomes 9600. ourSettings is port.settings itself, so that
        // object is changed.
        for (i = 0; i < standardBaudRates.length; ++i) {
            if (standardBaudRates[i] == ourSettings.baudRate) {
                break;
            }
        }
        if (i == standardBaudRates.length) {
            ourSettings.baudRate = 9600;
        }

        // Outside HX mode, rates above 1228800 are capped, so 2457600 becomes 1228800.
        if (ourSettings.baudRate > 1228800) {
            if (mode != ChipMode.HX) {
                ourSettings.baudRate = 1228800;
            } else if (ourSettings.baudRate > 6000000) {
                // rates above 6000000 are kept as they are
            }
        }

        if (ourSettings.baudRate <= 115200) {
            // Rates up to 115200 go in little-endian: 9600 (0x2580) gives 0x80, 0x25, 0, 0.
            buffer[0] = (byte)(ourSettings.baudRate & 255);
            buffer[1] = (byte)(ourSettings.baudRate >> 8 & 255);
            buffer[2] = (byte)(ourSettings.baudRate >> 16 & 255);
            buffer[3] = (byte)(ourSettings.baudRate >> 24 & 255);
        } else {
            // Higher rates become a divisor of 384000000, byte 3 is 0x80 and byte 1 counts the
            // shifts. For 230400 the divisor is 1666 and byte 1 starts at 1. Two right shifts by 2
            // give 416 and then 104 while byte 1 doubles to 4, so the bytes are 104, 4, 0, 0x80.
            long baseval = 48000000L * 8L;

            long div2 = baseval / (long)ourSettings.baudRate;
            buffer[3] = -128;
            buffer[2] = 0;
            buffer[1] = (byte)(div2 >= 256L ? 1 : 0);

            while (div2 >= 256L) {
                div2 >>= 2;
                buffer[1] = (byte)((buffer[1] & 255) << 1);
            }

            buffer[0] = (byte)(int)(div2 > 256L ? div2 % 256L : div2);
        }


        switch(ourSettings.stopBits) {
            case ONE:
                buffer[4] = 0;
                break;
            case ONEPFIVE:
                buffer[4] = 1;
                break;
            case TWO:
                buffer[4] = 2;
        }

        switch(ourSettings.parity) {
            case NONE:
                buffer[5] = 0;
                break;
            case ODD:
                buffer[5] = 1;
                break;
            case EVEN:
                buffer[5] = 2;
                break;
            case MARK:
                buffer[5] = 3;
                break;
            case SPACE:
                buffer[5] = 4;
                break;
            default:
                break;
        }
        controlTransfer(port.port,0x21, 0x20, 0, 0, buffer, 7, 100);
        // ourSettings.baudRate is always a nonzero table rate here, so 0x3 is sent only when the
        // passed config has a baud rate of 0.
        if(ourSettings.baudRate!=0 && elsewhere_port.baudRate == 0)
            settings = 0x3;

        if (settings != 0) {
            sendSetting(port, settings);
        }
        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 0;
        buffer[6] = 0;
        controlTransfer(port.port,0xA1, 0x21, 0, 0, buffer, 7, 100);
        if (ourSettings.flowControl == LineConfig.FlowControl.DTR_RTS) {
            sendCommand(port,0,mode == ChipMode.HX ? 0x61 : 0x41);
        } else {
            sendCommand(port,0,0);
        }
        return 0;
    }

}
