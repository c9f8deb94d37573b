package com.calrotec.atusbhid;

/**
 * Same request codes as in AtUsbHidGui; keep both sets equal.
 */
public class AtUsbHidControl {

    private AtUsbHidGui jParent = null;
    
    private static final byte REQUEST_DONE = (byte)0x00;
    private static final byte REQUEST_COMM = (byte)0x01;
    private static final byte REQUEST_REG_DUMP = (byte)0x02;
    private static final byte REQUEST_CHANNEL = (byte)0x04;
    private static final byte REQUEST_PAN_ID = (byte)0x05;


}
