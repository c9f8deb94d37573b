/*
 * Holds a reference to an AtUsbHidGui parent and a set of one-byte request codes.
 */
package com.calrotec.atusbhid;

public class AtUsbHidControl {

    /**
     * Starts null and stays null until it is assigned.
     */
    private AtUsbHidGui jParent = null;
    
    private static final byte REQUEST_DONE = 0x00;
    private static final byte REQUEST_COMM = 0x01;
    private static final byte REQUEST_REG_DUMP = 0x02;
    private static final byte REQUEST_CHANNEL = 0x04;
    private static final byte REQUEST_PAN_ID = 0x05;


}
