/*
 * Holds a USB vendor id and product id, which openDevice compares with each attached device.
 */
package com.peltanex.driver;

class IntPair {
    int vId;
    int pId;
    public IntPair(int id, int pId){
        this.vId = id;
        this.pId = pId;
    }
}
