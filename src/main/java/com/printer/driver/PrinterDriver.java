/*
 * Base of the printer drivers: each command method builds a short byte array and passes it to the
 * subclass's write, which decides where the bytes go. Subclasses use the encoding field when they
 * turn text into bytes.
 */
package com.printer.driver;

public abstract class PrinterDriver {
    protected String encoding = "GBK";//ANSI   (Chinese Simplified)   UTF-8    EUC-JP(Japan)
    private final String tag = this.getClass().getSimpleName();

    /**
     * Sends three zero bytes, then sleeps 100 ms on the calling thread; an interruption or any
     * exception from write is caught and printed.
     */
    public void reset() {
        try {
            byte[] temp = new byte[]{0x00, 0x00, 0x00};
            write(temp);
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ESC ! n (0x1B 0x21) with printMode as n; setNormalMode sends the same command with n =
     * 0.
     */
    public void setPrintMode(byte printMode) {
        byte[] temp = new byte[3];
        temp[0] = 0x1B;
        temp[1] = 0x21;
        temp[2] = printMode;
        write(temp);
    }
    public abstract void write(byte[] cmds);
    public void setNormalMode() {
        byte[] temp = new byte[3];
        temp[0] = 0x1B;
        temp[1] = 0x21;
        temp[2] = 0x00;
        write(temp);
    }

    public void setUnderline(byte underline_mode) {
        byte[] temp = new byte[3];
        temp[0] = 0x1B;
        temp[1] = 0x2D;
        temp[2] = underline_mode;
        write(temp);
    }

    public void carriageReturn() {
        byte[] temp = new byte[1];
        temp[0] = 0x0D;
        write(temp);
    }

    /**
     * Sends ESC a n (0x1B 0x61), passing the alignment byte to the printer unchanged.
     */
    public void setAlignment(byte alignment) {
        byte[] temp = new byte[3];
        temp[0] = 0x1B;
        temp[1] = 0x61;
        temp[2] = alignment;
        write(temp);
    }


    public void lineFeed() {
        byte[] temp = new byte[1];
        temp[0] = 0x0A;//换行
        write(temp);
    }
}
