/*
 * Runs a Swing window that controls a USB HID radio device through the AtUsbHidJni native layer,
 * exiting at startup if that layer cannot be loaded. Building the content pane creates the
 * sub-panels and starts a 2 ms Swing Timer, which is the only reader: while connected it pulls
 * input reports, routes text to the debug panel and decodes response records into the other
 * panels. The timer also issues one status query every 101 ticks. Outgoing commands are built as
 * zero-filled output reports tagged with a packet type, and a failed write drops the connection.
 * All sending and reading is gated by deviceConnected, which only setDeviceConnected changes, and
 * that method also pushes the new state to every panel.
 */
package com.calrotec.atusbhid;

import com.calrotec.atusbhidjni.AtUsbHidJni;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Implements Runnable so main can pass the instance to SwingUtilities.invokeAndWait and build the
 * whole window on the event dispatch thread.
 */
public class AtUsbHidGui  implements Runnable
{
    
    // Object containing the low level communication layer.
    private AtUsbHidJni usbDevice = null;

    private JFrame jFrame = null;
    /**
     * Besides being shown, this panel supplies the vendor and product IDs used by every
     * findHidDevice call.
     */
    private AtUsbHidPanelButton jPanelButton = null;
    /**
     * Shows the input, output and feature report sizes after a successful connect, and is cleared
     * on every connect or disconnect attempt.
     */
    private JLabel jLabelBufferInfo = null;
    private JPanel jContentPane = null;
    private AtUsbHidPanelSettings jPanelSettings = null;
    private AtUsbHidPanelRadioSettings jPanelRadioSettings = null;
    /**
     * Receives the text decoded from 0x01 input reports.
     */
    private AtUsbHidPanelDebugComm jPanelDebugComm = null;
    private AtUsbHidPanelStatistics jPanelStatistics = null;
    private AtUsbHidPanelIPv6 jPanelIPv6 = null;
    private JPanel jPanelStatus = null;
    private JLabel jLabelStatus = null;
    /**
     * Gates every send method and the timer's read path. Only setDeviceConnected assigns it.
     */
    private boolean deviceConnected = false;
    /**
     * When true, the timer retries findHidDevice on every tick while disconnected, and
     * setDeviceConnected shows no error dialogs.
     */
    private boolean autoConnect = false;
    /**
     * Set when a mode response is decoded and cleared on disconnect. While it is false,
     * periodicRequests keeps asking for the mode instead of rotating status queries.
     */
    private boolean modeKnown = false;
    /**
     * Gates only the rotating status queries in periodicRequests. Channel and mode queries are
     * sent regardless.
     */
    private boolean periodicHid = true;
    /**
     * Position 0 to 3 in the RSSI, 6LoWPAN, Ethernet, PAN ID query rotation.
     */
    private int perCount = 0;
  

    // Constructor: creates the communication layer and loads the native USB HID library
    public AtUsbHidGui()
    {
        // load the library
        String libraryPath = System.getProperty("user.dir")+"\\AtUsbHidJni";
        // Each link or load failure below shows a dialog and then ends the process with status 0,
        // so the GUI never runs without a usable native layer.
        try{usbDevice = new AtUsbHidJni(); }
        catch(UnsatisfiedLinkError e)
        {
            System.err.println("AtUsbHid.AtUsbHid():UnsatisfiedLinkError");
            JOptionPane.showMessageDialog(null,"AtUsbHid.AtUsbHid():UnsatisfiedLinkError" +"\n" +"Can't find "+libraryPath+".dll","AtUsbHidJni.java error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        catch(SecurityException e)
        {
            JOptionPane.showMessageDialog(null,"AtUsbHid.AtUsbHid():SecurityException","AtUsbHidJni.java error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        catch(NullPointerException  e)
        {
            JOptionPane.showMessageDialog(null,"AtUsbHid.AtUsbHid():NullPointerException","AtUsbHidJni.java error", JOptionPane.ERROR_MESSAGE);
            System.err.println("AtUsbHid.AtUsbHid():NullPointerException");
            System.exit(0);
        }

        // This is the second stage after construction: the native object exists, but the HID
        // library itself must still load.
        if (usbDevice.loadLibraryUsbHid()==false)
        {
            JOptionPane.showMessageDialog(null,"DemoAtUsbHid.main():LoadLibrary","AtUsbHidGui.java error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

    }



    /**
     * Runs on the event dispatch thread. pack replaces the 700x400 size with the components'
     * preferred sizes before the frame is shown.
     */
    public void run() 
    {
        getJFrame().pack();
        getJFrame().setVisible(true);
    }



    // This method initializes jFrame
    public JFrame getJFrame() 
    {
        // getJFrame is called from run, centerJFrame and every error dialog, so it must build the
        // frame once and return the same instance each time.
        if (jFrame == null) 
        {
            jFrame = new JFrame();
            jFrame.setSize(new Dimension(700, 400));
            jFrame.setResizable(true);
            jFrame.setTitle("RavenUSB control");
            jFrame.setContentPane(getJContentPane());
            // On close, an open device is disconnected before the native library is unloaded. This
            // order matters because setDeviceConnected(false) calls closeDevice through that
            // library.
            jFrame.addWindowListener(new WindowAdapter() 
            {
                public void windowClosing(WindowEvent e) 
                {
                    if(deviceConnected==true)
                        setDeviceConnected(false);
                    usbDevice.UnloadloadLibraryUsbHid();
                    System.exit(0);
                }
            });
            // centerJFrame calls getJFrame again. jFrame is already assigned at this point, so no
            // second frame is built.
            centerJFrame(); 
        }
        return jFrame;
    }

    /**
     * Centers the frame on the screen
     */
    private void centerJFrame() {
      // The frame size is clamped to the screen so the computed location is never negative.
      // Example: on a 1920x1080 screen a 700x400 frame is placed at (610, 340).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension size = getJFrame().getSize();
      if (size.height > screenSize.height) {
        size.height = screenSize.height;
      }
      if (size.width > screenSize.width) {
        size.width = screenSize.width;
      }
      getJFrame().setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

    }

    /**
     * This method initializes jContentPane
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() 
    {
        if (jContentPane == null) 
        {
            jContentPane = new JPanel();
            // The recursive getJContentPane call returns the panel just assigned. BoxLayout needs
            // its target container, which stacks the panels top to bottom in the order they are
            // added.
            jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
            
            // Every sub-panel receives this instance so it can call back into the send methods and
            // setDeviceConnected.
            jPanelButton = new AtUsbHidPanelButton(this);
            jContentPane.add(jPanelButton.getJPanelButton(), null);
            
            // All panels must exist before the timer starts below, because each tick and
            // setDeviceConnected dereference them without null checks.
            jPanelSettings = new AtUsbHidPanelSettings(this);
            jPanelRadioSettings = new AtUsbHidPanelRadioSettings(this);
            jPanelStatistics = new AtUsbHidPanelStatistics(this);
            jPanelDebugComm = new AtUsbHidPanelDebugComm(this);
            jPanelIPv6 = new AtUsbHidPanelIPv6(this);
            
            jContentPane.add(jPanelSettings.getJPanelSettings(), null);
            jContentPane.add(jPanelRadioSettings.getJPanelRadioSettings(), null);
            jContentPane.add(jPanelStatistics.getJPanelStatistics(), null);
            jContentPane.add(jPanelIPv6.getJPanelIPv6(), null);
            jContentPane.add(jPanelDebugComm.getJPanelComm(), null);

            // Creating the status panel here assigns jLabelStatus, which the send methods, setMode
            // and setDeviceConnected write to.
            jContentPane.add(getJPanelStatus(), null);
            // The timer is started only once, because this code runs only when jContentPane is
            // first created.
            TaskReadText();
        }
        return jContentPane;
    }


    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanelStatus() 
    {
          if (jPanelStatus == null) 
          {
            jLabelBufferInfo = new JLabel("");
            jLabelStatus = new JLabel("Not Connected");
            jLabelStatus.setFont(new Font("Courier New", Font.BOLD, 14));
            jLabelStatus.setForeground(Color.blue);
            jPanelStatus = new JPanel();
            jPanelStatus.setLayout(new BorderLayout());
            jPanelStatus.setBorder(BorderFactory.createTitledBorder(null, "Status", TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            jPanelStatus.add(jLabelStatus, BorderLayout.WEST);
            jPanelStatus.add(jLabelBufferInfo, BorderLayout.EAST);
            // In the vertical BoxLayout, this caps the status panel's height at 400 while letting
            // it stretch to any width.
            jPanelStatus.setMaximumSize(new Dimension(20000, 400));
        }
        return jPanelStatus;
    }
    
    /**
     * 
     * @param text ascii to send
     */
    public void  sendAscii(byte[] text)
    {
        // When disconnected, text is silently discarded.
        if(deviceConnected==false)
            return;

        byte[] buffer = new byte[usbDevice.getOutputReportLength()];
        int i;
        // clear the buffer
        for(i=0;i<buffer.length;i++)
            buffer[i]=0;

        // The total counts one type byte plus the text. Text that does not fit one output report
        // is dropped without notice. Example: a 64-byte report carries at most 63 text bytes.
        int lenTot = text.length+1;
        if(lenTot>usbDevice.getOutputReportLength())
        {
            
            return;
        }

        if (buffer.length >= lenTot) 
        {
            // 0x01 marks a text packet, which is the same type byte the timer treats as debug text
            // on input.
            buffer[0] = 0x01;
            for (i = 0; i < text.length; i++) 
              buffer[i + 1] = text[i];
        }            
        
        
        // Packets of at most 4 bytes, including the header, go out as a feature report, and longer
        // ones as an output report. Example: "hi" gives lenTot 3, so it uses setFeature. The
        // buffer is always the full output report length in either case.
        if (lenTot <= 4)
        {
              if (usbDevice.setFeature(buffer) == false) 
              {
                 // Disconnecting first closes the device, resets the panels and clears modeKnown.
                 // The status text is set afterwards so it replaces the generic disconnect
                 // message.
                 setDeviceConnected(false);
                 jLabelStatus.setText("Connection to device lost");
              }
        }
        else
        {
              if (usbDevice.writeData(buffer) == false) 
              {
                 setDeviceConnected(false);
                 jLabelStatus.setText("Connection to device lost");
              }
        }        

    }

    
    /**
     * 
     * @param request  Request ID
     * @param data  byte[] for the request
     */
    public void  sendSetRequest(byte request,byte[] data)
    {
        if(deviceConnected==false)
            return;

        byte[] buffer = new byte[usbDevice.getOutputReportLength()];
        int i;
        // clear the buffer
        for(i=0;i<buffer.length;i++)
            buffer[i]=0;

        // The length is the 0x11 set header plus the request ID plus the payload. Example:
        // setMode's 1-byte payload gives 3, so it goes out as a feature report.
        int lenTot=data.length+2;
        if(lenTot>usbDevice.getOutputReportLength())
        {
            return;
        }

        if (buffer.length >= lenTot)
        {
            buffer[0] = 0x11; // set packet
            buffer[1] = request;// request ID
            for (i = 0; i < data.length; i++) 
              buffer[i + 2] = data[i];
        }
        
        
        
        // The same size rule as sendAscii applies: 4 bytes or fewer use a feature report, anything
        // larger uses writeData.
        if (lenTot <= 4)
        {
              if (usbDevice.setFeature(buffer) == false) 
              {
                 setDeviceConnected(false);
                 jLabelStatus.setText("Connection to device lost");
              }
        }
        else
        {
              if (usbDevice.writeData(buffer) == false) 
              {
                 setDeviceConnected(false);
                 jLabelStatus.setText("Connection to device lost");
              }
        }        

    }
    

    /**
     * 
     * @param request Request ID
     */
    public void  sendGetRequest(byte request)
    {
        // A get request is always 2 meaningful bytes sent as a feature report. The device's answer
        // is not returned here. It arrives later as a 0x10 input report that the timer decodes.
        if(deviceConnected==false)
            return;

        byte[] buffer = new byte[usbDevice.getOutputReportLength()];
        int i;
        // clear the buffer
        for(i=0;i<buffer.length;i++)
            buffer[i]=0;

        buffer[0] = 0x10; // get packet
        buffer[1] = request;// request ID

        // If the output report is shorter than 4 bytes, nothing is sent and no error is shown.
        if (buffer.length >= 4)
        {

            if (usbDevice.setFeature(buffer) == false) 
            {
                setDeviceConnected(false);
                jLabelStatus.setText("Connection to device lost");
            }
        }
    }


    /**
     * 
     * @param edgeRouter
     * @param bridge
     * @param sniffer
     * @param snifferIpv6
     * @param bridgeSniffer
     * @param spectrum
     * @param spectrumRelative
     */
    public void setMode(boolean edgeRouter,boolean bridge,boolean sniffer,boolean snifferIpv6,boolean bridgeSniffer,boolean spectrum,boolean spectrumRelative)
    {
        
        byte[] data = new byte[1];
        // The flags are tested in order and the first match wins. edgeRouter overrides everything,
        // bridgeSniffer only matters with bridge, and snifferIpv6 only with sniffer. The status
        // label changes even while disconnected, because only sendSetRequest checks the
        // connection.
        if(edgeRouter)
        {
            data[0]=HID_MODE_EDGEROUTER;
            jLabelStatus.setText("Edge Router Mode");
        }
        else if(bridge & (!bridgeSniffer))
        {
            data[0]=HID_MODE_BRIDGE;
            jLabelStatus.setText("Bridge Mode");
        }
        else if(bridge & (bridgeSniffer))
        {
            data[0]=HID_MODE_BRIDGE_SNIFFER;
            jLabelStatus.setText("Bridge Mode w/ 802.15.4 Passed");
        }
        else if(sniffer & (!snifferIpv6))
        {
            data[0]=HID_MODE_SNIFFER;
            jLabelStatus.setText("Sniffer Mode");
        }
        else if(sniffer & (snifferIpv6))
        {
            data[0]=HID_MODE_SNIFFER_IPV6;
            jLabelStatus.setText("Sniffer Mode w/ 6LoWPAN Decoding");
        }
        else if(spectrum & (!spectrumRelative))
        {
            data[0]=HID_MODE_SPECTRUM_ANALYZER_ABS;
            jLabelStatus.setText("Spectrum Analyzer (Absolute)");
        }
        else if(spectrum & (spectrumRelative))
        {
            data[0]=HID_MODE_SPECTRUM_ANALYZER_REL;
            jLabelStatus.setText("Spectrum Analyzer (Relative)");
        }
        else
        {
            // If no mode flag is set, nothing is sent and the label stays unchanged.
            return;
        }
        
        // modeKnown is not set here. It becomes true only when the device answers a REQUEST_MODE
        // get.
        sendSetRequest(REQUEST_MODE,data);

    }
    
    
    /**
     * Periodic request for status
     */
   
    private void periodicRequests()
    {
        
        
        // Exactly one get request is sent per call. The channel is queried until known, then the
        // mode, and only then the rotating status items.
        if(jPanelRadioSettings.channelKnown()==false)
        {
            sendGetRequest(REQUEST_CHANNEL);
        }
        else if(modeKnown==false)
        {
            sendGetRequest(REQUEST_MODE);
            
        }
        else if(periodicHid==true)
        {
        
            // Each call advances one step, so each of the four items is refreshed on every fourth
            // qualifying call. The counter does not move while channel or mode is unknown, or
            // while periodicHid is false.
            if(perCount==0)
            {
                sendGetRequest(REQUEST_RSSI);
            }
            else if(perCount==1)
            {
                sendGetRequest(REQUEST_6LOWPAN_ADDR);
            }
            else if(perCount==2)
            {
                sendGetRequest(REQUEST_ETHERNET_ADDR);
            }
            else if(perCount==3)
            {
                sendGetRequest(REQUEST_PAN_ID);
            }
            perCount++;
            if(perCount>3)perCount=0;
        
        }
    }
    
    /**
     * Task that reads the USB HID device
     */
    private void TaskReadText() 
    {
             // The Swing Timer fires on the event dispatch thread, so the listener may update
             // Swing components directly.
             createTimer().start();
    }
    
    
    /**
     * Reinterprets a signed byte as 0 to 255. Example: -56 becomes 200.0.
     */
    private float unsigned2float(byte b)
    {
        if (b >= 0) 
            return b;
        else 
            return b + 256.0f;
    }
    
    
    private Timer createTimer() 
    {
            ActionListener performer = new ActionListener() 
            {
                // Counts ticks between periodic requests. It is only advanced while connected.
                private int NumTimes = 0;
                public void actionPerformed(ActionEvent evt) 
                {
                    
                    
                    if (deviceConnected==true) 
                    {
                        
                        // An empty array means no report was pending.
                        byte[] buffer = usbDevice.readData();
                       
                        int cont=0;
                       
                        int len = buffer.length;
                        if (len > 0) 
                        { 
                            // we have something
                           if (buffer[0] == 0x1) 
                           {
                              for (cont = 0; cont < len; cont++) 
                              {
                                  if (buffer[cont] == 0)
                                       break;
                              }
                              // After the scan, cont holds the index of the first zero, or len if
                              // there is none. Decrementing it gives the payload length. Example:
                              // [0x01,'h','i',0,...] stops at 3, giving 2 and the string "hi". If
                              // the payload starts with 0, cont becomes 0 and nothing is appended.
                              cont--;
                              if (cont > 0) 
                              {
                                 try {
                                      jPanelDebugComm.appendRx(new String(buffer,1,cont,"UTF-8"));  
                                 }
                                 catch(UnsupportedEncodingException e)
                                 {
                                      JOptionPane.showMessageDialog(getJFrame(),"Unsupported Encoding","String error",JOptionPane.ERROR_MESSAGE);
                                 }
                             }
                          }
                          else if (buffer[0] == 0x10) // response  
                          {
                             cont = 1;

                             while(cont<len)
                             {
                                
                                switch(buffer[cont])
                                {
                                    case REQUEST_DONE:
                                    {
                                        // Setting cont to len makes the loop end after the bottom
                                        // increment.
                                        cont=len;  
                                        break;
                                    }

                                    case REQUEST_PAN_ID:
                                    {
                                       // The two PAN ID bytes are passed in wire order. The second
                                       // increment leaves cont on the second byte.
                                       cont+=1;
                                       jPanelRadioSettings.setPanID(buffer[cont],buffer[cont+1]); 
                                       cont++;
                                        
                                        break; 
                                    }
                                    case REQUEST_CHANNEL:
                                    {
                                       cont+=1;
                                       // The channel byte is masked to an unsigned 0 to 255 value.
                                       jPanelRadioSettings.setRadioChannels(false,buffer[cont]&0xff);
                                        
                                        break; 
                                                
                                    }
                                    case REQUEST_MODE:
                                    {
                                        boolean edgeRouter=false;
                                        boolean bridge=false;
                                        boolean bridgeSniffer=false;
                                        boolean sniffer=false;
                                        boolean snifferIpv6=false;
                                        boolean spectrum=false;
                                        cont+=1;
                                        
                                        // Decodes the mode byte into the same flag set that
                                        // setMode encodes. An unrecognised mode byte leaves every
                                        // flag false but still marks the mode as known.
                                        switch(buffer[cont])
                                        {
                                            
                                            case HID_MODE_EDGEROUTER:
                                            {
                                                edgeRouter=true;  
                                                break;
                                            }

                                            case HID_MODE_BRIDGE:
                                            {
                                                bridge=true;
                                                break;  
                                            }
                                            case HID_MODE_BRIDGE_SNIFFER:
                                            {
                                                bridge=true;
                                                bridgeSniffer=true;
                                                break;
                                            }
                                            case HID_MODE_SNIFFER:
                                            {
                                                sniffer=true;
                                                break;    
                                            }
                                            case HID_MODE_SNIFFER_IPV6:
                                            {
                                                sniffer=true;
                                                snifferIpv6=true;
                                                break; 
                                                
                                            }
                                            case HID_MODE_SPECTRUM_ANALYZER_ABS:
                                            case HID_MODE_SPECTRUM_ANALYZER_REL:
                                            {
                                                spectrum=true;
                                                break;
                                            }
                                        }
                                        
                                        jPanelSettings.updateFunctionOnPanel(edgeRouter, bridge, sniffer, snifferIpv6, bridgeSniffer, spectrum);
                                        if(spectrum)
                                            jPanelSettings.getSpectrumAnalyzer().setRelative(buffer[cont]==HID_MODE_SPECTRUM_ANALYZER_REL);
                                        modeKnown= true;
                                        break;
                                                
                                        
                                    }
                                    // Record layout: minimum channel, maximum channel, then one
                                    // energy byte per channel, inclusive. Example: min 11 and max
                                    // 26 are followed by 16 energy bytes. The channel bounds are
                                    // read as signed bytes.
                                    case REQUEST_CHANNEL_ENERGY:
                                    {
                                        
                                        int canalmin;
                                        int canalmax;
                                        
                                        cont++;
                                        canalmin = buffer[cont];
                                        cont++;
                                        canalmax = buffer[cont];
                                        
                                        for(int p=canalmin; p<=canalmax; p++)
                                        {
                                            cont++;
                                            jPanelSettings.getSpectrumAnalyzer().updateChannel(p, unsigned2float(buffer[cont]));
                                        }
                                        break;
                                        
                                    }

                                    case REQUEST_RSSI:
                                    {
                                        cont+=1;
                                        // The raw signed byte is passed on, and the statistics
                                        // panel interprets it.
                                        jPanelStatistics.setRSSI(buffer[cont]);
                                        
                                        break; 
                                        
                                        
                                    }
                                    // The record is always 18 bytes: the ID, a validity byte, and
                                    // 16 address bytes, even when the validity byte is 0. Trace:
                                    // with the ID at c, the post-increment leaves cont at c+2 (the
                                    // address start), +15 gives c+17, and the bottom increment
                                    // gives c+18, the next ID.
                                    case REQUEST_6LOWPAN_ADDR:
                                    {
                                        byte ipaddr[]= null;
                                        boolean ipValid=false;
                                        cont+=1;
                                        if(buffer[cont++]==0)ipValid=false;
                                        else 
                                        {
                                            ipaddr=new byte[16];
                                            ipValid=true;
                                            System.arraycopy(buffer,cont, ipaddr, 0,16);
                                        }
                                        jPanelIPv6.setLowpanAddr(ipValid, ipaddr);
                                        cont+=15;
                                        

                                        break; 
                                                
                                    }
                                    // This uses the same fixed 18-byte layout and skip arithmetic
                                    // as the 6LoWPAN record above.
                                    case REQUEST_ETHERNET_ADDR:
                                    {
                                        byte ipaddr[]= null;
                                        boolean ipValid=false;
                                        cont+=1;
                                        if(buffer[cont++]==0)ipValid=false;
                                        else 
                                        {
                                            ipaddr=new byte[16];
                                            ipValid=true;
                                            System.arraycopy(buffer,cont, ipaddr, 0,16);
                                        }
                                        jPanelIPv6.setEthernetAddr(ipValid, ipaddr);
                                        cont+=15;
                                        

                                        break; 
                                        
                                        
                                    }
                                    
                                    
                                    
                                }
                                
                               cont++; 
                             
                             
                             }
                        
                          }
                            
                        }

                       // A periodic request goes out every 101st connected tick. At the 2 ms
                       // delay, that is no more often than about every 0.2 s, since Swing timer
                       // delays are minimums.
                       if(NumTimes==100) 
                       {   
                          NumTimes=0; 
                          periodicRequests();
                      }
                      else NumTimes++;   

                    }
                    else
                    {
                       if(autoConnect==true)
                       {
                           // A probe failure changes nothing. Only a return of 1 calls
                           // setDeviceConnected, which searches again and updates the panels.
                           if(usbDevice.findHidDevice(jPanelButton.getVid(),jPanelButton.getPid())==1)setDeviceConnected(true);  
                       }    
                    }
                    
                }
           };
           // Swing timers repeat by default, so this listener runs until the process exits.
           return new Timer(2,performer);
    }
    
    
    
    public void setPeriodicHidEnable(boolean val)
    {
        periodicHid=val;
    
    }
    
    
    /**
     * Request IDs appear as the second byte of 0x10 get and 0x11 set packets, and as record IDs in
     * 0x10 response reports.
     */
    public static final byte REQUEST_DONE   = 0x00;
    public static final byte REQUEST_COMM   = 0x01;
    public static final byte REQUEST_REG_DUMP  = 0x02;//not used
    public static final byte REQUEST_CHANNEL   = 0x04;
    public static final byte REQUEST_PAN_ID    = 0x05;
    public static final byte REQUEST_MODE      = 0x06;
    public static final byte REQUEST_SNIFFERLL = 0x07;
    public static final byte REQUEST_RSSI         = 0x08;
    public static final byte REQUEST_6LOWPAN_ADDR = 0x09;
    public static final byte REQUEST_ETHERNET_ADDR= 0x0a;
    public static final byte REQUEST_CHANNEL_ENERGY= 0x0b;
    
    /**
     * Mode values are carried as the one-byte payload of REQUEST_MODE in both directions.
     */
    public static final byte HID_MODE_EDGEROUTER = 0x10;
    public static final byte HID_MODE_BRIDGE     = 0x11;
    public static final byte HID_MODE_BRIDGE_SNIFFER = 0x12;
    public static final byte HID_MODE_SNIFFER    = 0x13;
    public static final byte HID_MODE_SNIFFER_IPV6= 0x14;
    public static final byte HID_MODE_SPECTRUM_ANALYZER_ABS = 0x15;
    public static final byte HID_MODE_SPECTRUM_ANALYZER_REL = 0x16;




    
    /**
     * 
     * @param enable true to connect to the device, false to disconnect
     */
    public void setDeviceConnected(boolean enable)
    {
        // Cleared first, and refilled only when the connect succeeds.
        jLabelBufferInfo.setText("");
        if(enable==true)
        {
            // The search result drives the cases: 1 means connected, -1 means not found, -2 means
            // no capabilities, and any other value is reported as unknown. Failures show a dialog
            // only when auto-connect is off, so timer retries stay quiet.
            int status = usbDevice.findHidDevice(jPanelButton.getVid(),jPanelButton.getPid());
            switch(status)
            {
                case 1:
                {
                    if(autoConnect)
                        jLabelStatus.setText("Auto-connected to the device");
                    else
                        jLabelStatus.setText("Connected to the device");
                    jLabelBufferInfo.setText("Buffer Size, In:"+usbDevice.getInputReportLength()+"Byte, Out="+usbDevice.getOutputReportLength()+"Byte, Feature"+usbDevice.getFeatureReportLength()+"Byte");
                    // Calling this with true while already connected searches again and reuses
                    // these same cases.
                    deviceConnected=true;
                    break;
                }
                
                case -1:
                {
                    if(autoConnect==false)
                        JOptionPane.showMessageDialog(getJFrame(),"Usb Device Not Found","AtUsbHidGui.java error", JOptionPane.ERROR_MESSAGE);
                    jLabelStatus.setText("Usb Device Not Found");
                    deviceConnected=false;
                    break;
                }
                
                case -2:
                {
                    if(autoConnect==false)
                        JOptionPane.showMessageDialog(getJFrame(),"Usb no capabilities","AtUsbHidGui.java error", JOptionPane.ERROR_MESSAGE);
                    jLabelStatus.setText("Usb no capabilities");
                    deviceConnected=false;
                    break;
                }
                
                default:
                {
                    if(autoConnect==false)
                        JOptionPane.showMessageDialog(getJFrame(),"Usb Unknown Error","AtUsbHidGui.java error", JOptionPane.ERROR_MESSAGE);
                    jLabelStatus.setText("Usb Unknown Error");
                    deviceConnected=false;
                    break;
                }    
            }
            
            
        }
        else
        {
            // disconnect the device
            usbDevice.closeDevice();
            // The disconnect path always ends disconnected, whether or not a device was open.
            jLabelStatus.setText("Disconneted from the device");
            deviceConnected=false;
        }
        
        // set the panel 
        jPanelButton.deviceConnected(deviceConnected); 
        // These updates, with the button panel above, run after every connect attempt, successful
        // or failed, and after every disconnect, so the panels always follow deviceConnected.
        jPanelSettings.deviceConnected(deviceConnected);
        jPanelStatistics.deviceConnected(deviceConnected);
        jPanelRadioSettings.deviceConnected(deviceConnected);
        jPanelDebugComm.deviceConnected(deviceConnected);
        jPanelIPv6.deviceConnected(deviceConnected);
        
        //invalidate variables
        if(deviceConnected==false)
        {
            // Cleared so that periodicRequests asks for the mode again after the next connection.
            modeKnown=false;
        }    
    }
    
    public void setAutoConnect(boolean enable)
    {
        // Only sets the flag. The timer starts probing on its next tick if disconnected.
        autoConnect = enable;
    }
    
    
    /**
     * Switches the device into ISP mode
     */
    public void startIsp()
    {
        // The command report is sized from the input report length. It is sent as a feature report
        // with 0xA8 in the first byte and zeros elsewhere, and deviceConnected is not checked
        // first.
        byte[] buffer = new byte[usbDevice.getInputReportLength()];
        int i;
        // clear the buffer
        for(i=0;i<buffer.length;i++)
            buffer[i]=0;

        if (buffer.length >= 4)
        {
            buffer[0] = (byte)0xA8; 
        }         
            
        if(usbDevice.setFeature(buffer))
        {
            // After the device accepts the command, the connection is closed. The ISP status text
            // is written after that so it replaces the disconnect message.
            setDeviceConnected(false);
            jLabelStatus.setText("Isp mode enable, you can run flip");
        }
        else
        {
            JOptionPane.showMessageDialog(getJFrame(),"Not able to start ISP mode","AtUsbHidGui.java error", JOptionPane.ERROR_MESSAGE);
        
        }
        
    }
    
    

    public static void main(String[] args) 
    {
       // Constructing the GUI first loads the native layer, which may exit the process. Components
       // are only created later in run, so they still pick up the system look and feel set below.
       AtUsbHidGui atUsbHidGui = new AtUsbHidGui();
       
       try 
       {
           // If the system look and feel fails to load, the error is printed and the default look
           // and feel stays in effect.
           UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
       } 
       catch (Exception ex) 
       {
           ex.printStackTrace();
       }
       
   	   
    try 
    {
    	// Blocks main until run has built and shown the frame on the event thread. After main
    	// returns, the open window keeps the process alive.
    	SwingUtilities.invokeAndWait(atUsbHidGui); 
    	 
	  } 
      catch (InvocationTargetException e) 
      { e.printStackTrace();
      } 
      catch (InterruptedException e) 
	  { e.printStackTrace();
	  } 
   	   
    }
}
