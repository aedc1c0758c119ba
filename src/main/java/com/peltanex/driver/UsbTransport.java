/*
 * Wraps the Android USB connection's control and bulk transfers behind checks on the shared open
 * flag and on the port's fields. Null inputs and caught exceptions come back as negative codes.
 * open starts false, and until something sets it, as SerialDriver.openDevice does, each transfer
 * returns -1005.
 */
package com.peltanex.driver;

import com.peltanex.util.ByteUtil;

public class UsbTransport{
    /**
     * SerialDriver's pairs array lists these id pairs.
     */
    static final IntPair PAIR_PRIMARY = new IntPair(0x067B,0x2303);
    static final IntPair PAIR_SECONDARY = new IntPair(0x0FE6,0x811E);
    static final IntPair PAIR_TERTIARY = new IntPair(0x1FC9,0x2012);
    boolean open = false;

    /**
     * Performs a control transfer on the port's connection.
     *
     */
    int controlTransfer(UsbPort port,int requestType, int request, int value, int index,
                        byte[] buffer, int length, int timeout) {
        if(!open) return(-1005);
        if(port == null) return -1003;
        if(port.connection == null ) return -1003;
        try{
            // Returns the connection's own result: the number of bytes transferred, or a negative
            // value.
            int result = port.connection.controlTransfer(requestType, request, value, index, buffer,
                    length, timeout);
            return result;
        }
        catch (Exception e){

        }
        return -1004;
    }

    /**
     * Copies length bytes starting at offSet and sends them to the bulk endpoint.
     *
     */
    int bulkTransfer(UsbPort port,byte[] useBuf,int offSet, int length, int timeout) {
        if(!open) return(-1005);
        if (port==null || useBuf == null) return -1001;
        if (port.endpoint == null) return -1001;
        if (port.connection == null) return -1001;
        if (length < 0 || offSet < 0 || timeout <= 0) return -1003;
        int result = 0;
        // offSet + length must fit within useBuf. copyBytes runs outside the try, so an
        // out-of-range index throws instead of returning a code.
        byte[] buffer2 = new byte[length];

        ByteUtil.copyBytes(useBuf, offSet, buffer2, 0, length);
        try{
            result = port.connection.bulkTransfer(port.endpoint,buffer2, buffer2.length, timeout);
            return result;
        }
        catch (Exception e){

        }
        return -1004;
    }
}
