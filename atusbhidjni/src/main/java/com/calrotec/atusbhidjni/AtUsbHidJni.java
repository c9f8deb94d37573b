package com.calrotec.atusbhidjni;

public class AtUsbHidJni {

    public native boolean loadLibraryUsbHid();    //Load Dll
    public native void UnloadloadLibraryUsbHid();    //Unload Dll
    public native int findHidDevice(int vid, int pid); //Find the device with VID and PID
    
    public native void closeDevice();   // Close the Hid device.
    
    public native boolean writeData(byte[] data); // write the data
    public native byte[] readData();    // read the data
    public native boolean setFeature(byte[] data);  // set the feature data
    public native int getInputReportLength();   // Fetch the input report length
    public native int getOutputReportLength();  // Fetch the output report length
    public native int getFeatureReportLength(); // Fetch the feature report length
    
    
    /**
     * Later instances in the same class loader reload nothing, since the library is already
     * loaded.
     */
    public AtUsbHidJni() throws UnsatisfiedLinkError, SecurityException, NullPointerException 
    {
        System.out.println( "Load DLL");
        // Every native method throws UnsatisfiedLinkError until this succeeds; the name resolves
        // to AtUsbHidJni.dll on Windows, searched along java.library.path.
        System.loadLibrary("AtUsbHidJni");
        System.out.println( "DLL Load" );
    }
}
