/*
 * USB serial printer driver: every write, including each PrinterDriver command, goes through
 * printBytes. printBytes reapplies 115200 baud with no parity, passes the bytes to escPrinter.read
 * with 5000, then closes the port. The port objects are static, so UsbPrintDriver and
 * UsbPrintDriverHolder share whatever the first factory call built. setUsbManager must be called
 * on the instance in use before the first print, because the device is opened with that instance's
 * manager.
 */
package com.printer.driver;

import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.peltanex.driver.LineConfig;
import com.peltanex.driver.PortContext;
import com.peltanex.driver.SerialDriver;
import com.peltanex.wrap.SerialReader;

import java.io.UnsupportedEncodingException;

public class UsbPrintDriver extends PrinterDriver {
    protected static UsbPrintDriver instance;
    /**
     * Static, and created by whichever of getInstance or getSharedInstance runs first.
     */
    protected static PortContext usbConnection;
    protected static SerialDriver printerPort;
    protected static SerialReader escPrinter;

    private final String tag = "HsUsbPrintDriver";
    private UsbManager usbManager;
    private int state = 0;
    private Handler handler;

    /**
     * Replaces the line settings with the given baud and parity, no flow control, one stop bit and
     * 8 data bits, then opens the port with the previous settings passed along. The first call
     * joins the port to the printer the UsbManager reports.
     */
    private int applySerialConfig(int baud, LineConfig.Parity parity) {
        if (usbConnection.port == null) printerPort.openDevice(usbManager, usbConnection);
        LineConfig previous = usbConnection.settings;
        usbConnection.settings = new LineConfig( baud, LineConfig.FlowControl.NONE, parity, LineConfig.StopBits.ONE, 8);
        return printerPort.openPort(usbConnection, previous);
    }

    public static UsbPrintDriver getInstance() {
        if (instance == null) {
            instance = new UsbPrintDriver();
            // Builds the port objects only if UsbPrintDriverHolder.getSharedInstance has not
            // already done so.
            if (printerPort == null) {
                printerPort = new SerialDriver();
                usbConnection = new PortContext(null, null);
                escPrinter = new SerialReader(usbConnection, printerPort);
            }
        }
        return instance;
    }

    public UsbPrintDriver() {

    }

    private void flushPort() {
        printerPort.close(usbConnection);
    }

    public void setUsbManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setCharset(String encoding) {
        if (encoding != null) {
            this.encoding = encoding;
        }
    }

    @Override
    public void write(byte[] temp) {
        printBytes(temp);
    }

    public void printText(String printData) {
        applySerialConfig(115200, LineConfig.Parity.NONE);

        try {
            // An unknown encoding throws here; the exception is printed and nothing is sent. The
            // encoding is GBK unless setCharset changed it.
            byte[] text = printData.getBytes(this.encoding);
            escPrinter.read(text, 0, text.length, 5000);
            flushPort();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    public void printBytes(byte[] b) {
        applySerialConfig(115200, LineConfig.Parity.NONE);
        escPrinter.read(b, 0, b.length, 5000);
        flushPort();
    }

    /**
     * The three zero bytes and the 100 ms pause from reset come before the initialize command.
     */
    public void resetPrinter(){
        reset();
        initialize();
    }

    /**
     * Sends ESC @ (0x1B 0x40) and returns true only when state equals 1; otherwise it sends
     * nothing and returns false.
     */
    public boolean initialize() {
        boolean ret = false;
        byte[] cmds = new byte[]{0x1B, 0x40};
        if (state != 1)
            return ret;
        printBytes(cmds);
        ret = true;
        return ret;
    }
}
