/*
 * Holds the serial line settings that SerialDriver compares and encodes.
 */
package com.peltanex.driver;

public class LineConfig{
    public int baudRate = 9600;
    public enum FlowControl {NONE, DTR_RTS}
    public FlowControl flowControl = FlowControl.NONE;
    public enum Parity {NONE, ODD, EVEN, SPACE, MARK}
    public Parity parity = Parity.NONE;
    public enum StopBits {ONE,ONEPFIVE,TWO};
    public StopBits stopBits = StopBits.ONE;
    public int dataBits = 8;

    /**
     * The only constructor assigns all five fields, so the defaults above are always replaced.
     */
    public LineConfig(int baudRate, FlowControl fc, Parity _parity,StopBits sb, int dataBits){
        this.baudRate = baudRate;
        flowControl = fc;
        parity = _parity;
        stopBits = sb;
        this.dataBits = dataBits;
    }

}
