package com.peltanex.wrap;

import android.util.Log;

import com.peltanex.util.ByteUtil;

/**
 * A reader over a serial port. While isEnabled is set, each transfer is logged in hex with its
 * direction.
 */
public abstract class BaseReader {

    protected static final int INPUT_DIR = 0;
    protected boolean isEnabled = false;

    public abstract int read(byte[] buf, int offset, int length, int timeout);

    /**
     * A length of zero or less (an error code) logs nothing.
     */
    protected void record(byte[] buf, int offset, int length, int dir) {
        if (!isEnabled || length <= 0) {
            return;
        }
        byte[] part = new byte[length];
        ByteUtil.copyBytes(buf, offset, part, 0, length);
        Log.d(getClass().getSimpleName(), (dir == INPUT_DIR ? "in: " : "out: ") + ByteUtil.toHex(part));
    }
}
