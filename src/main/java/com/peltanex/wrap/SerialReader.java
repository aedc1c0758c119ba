/*
 * Adapts SerialDriver.read to the BaseReader read method for one port. While isEnabled is set,
 * what was read is also passed to record.
 */
package com.peltanex.wrap;

import com.peltanex.driver.PortContext;
import com.peltanex.driver.SerialDriver;

public class SerialReader extends BaseReader {

    PortContext port = null;
    SerialDriver driver = null;

    public SerialReader(PortContext usb_port,SerialDriver driver){
        port = usb_port;
        this.driver = driver;
    }

    @Override
    public int read(byte[] buf, int offset, int length, int timeout){
        if (driver == null){
            return -1001;
        }
        int ret_val = driver.read(port, buf, offset, length, timeout);
        // ret_val, either a byte count or a negative driver code, is passed to record as the
        // length.
        if (isEnabled){
            record(buf, offset, ret_val, INPUT_DIR);
        }
        return ret_val;
    }

}
