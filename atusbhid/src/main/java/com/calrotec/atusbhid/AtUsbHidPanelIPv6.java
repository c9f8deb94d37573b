/*
 * Shows the device's 6LoWPAN and Ethernet IPv6 addresses, which AtUsbHidGui's timer decodes from
 * response reports. The labels exist only after getJPanelIPv6 has been called, and until then both
 * setters return without doing anything. Valid addresses are printed as eight colon-separated hex
 * groups with leading zeros dropped. A disconnect resets both lines to Invalid.
 */
package com.calrotec.atusbhid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AtUsbHidPanelIPv6 extends JPanel 
{
    
    /**
     * The panel placed in the window is this inner panel, returned by getJPanelIPv6.
     */
    private JPanel jPanelIPv6 = null;
    
    private AtUsbHidGui jParent=null;
    
    private JLabel jLabelLowpanAddr = null;
    private JLabel jLabelEthernetAddr = null;
  
    
    public AtUsbHidPanelIPv6(AtUsbHidGui parent)
    {
        jParent=parent;
    }
    
    
    public JPanel getJPanelIPv6() 
    {
        if (jPanelIPv6 == null) 
        {
            jPanelIPv6 = new JPanel();
            jLabelLowpanAddr = new JLabel("6LoWPAN IP Addr: ");
            jLabelLowpanAddr.setFont(new Font("Courier New", Font.BOLD, 14));
            jLabelLowpanAddr.setForeground(Color.blue);
            
            jLabelEthernetAddr = new JLabel("Ethernet IP Addr: ");
            jLabelEthernetAddr.setFont(new Font("Courier New", Font.BOLD, 14));
            jLabelEthernetAddr.setForeground(Color.blue);
            
            
            // GridLayout ignores the BorderLayout constraints passed to add, so the two labels
            // stack in one column in the order they are added.
            jPanelIPv6.setLayout(new GridLayout(0, 1));
            jPanelIPv6.setBorder(BorderFactory.createTitledBorder(null, "IPv6", TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            jPanelIPv6.add(jLabelLowpanAddr, BorderLayout.WEST);
            jPanelIPv6.add(jLabelEthernetAddr, BorderLayout.WEST);
          }
        return jPanelIPv6;
    }
 
    
    public void setLowpanAddr(boolean valid,byte[] ipaddr)
    {
        // Returns silently if called before getJPanelIPv6 has built the label.
        if(jLabelLowpanAddr==null)return;
        
        
        if(valid==false)
        {
            jLabelLowpanAddr.setText("6LoWPAN Addr: Invalid");
        }
        else
        {
            int i;
            String ipstring = "6LoWPAN Addr: ";

            for(i=0;i<16;i+=2)
            {
                // Bytes are signed, so the high byte is masked after shifting and the low byte is
                // masked to stop sign extension. Example: 0xfe,0x80 gives "fe80", and 0x00,0x01
                // gives "1".
                ipstring+= Integer.toHexString(((ipaddr[i]<<8)&0xff00)|(ipaddr[i+1]&0xff));
                if(i<14)ipstring+=":";
            }
            
            jLabelLowpanAddr.setText(ipstring);
        }

    }
    
    
    
    public void setEthernetAddr(boolean valid,byte[] ipaddr)
    {
        if(jLabelEthernetAddr==null)return;
        
        
        if(valid==false)
        {
            jLabelEthernetAddr.setText("Ethernet Addr: Invalid");
        }
        else
        {
            int i;
            String ipstring = "Ethernet Addr: ";

            for(i=0;i<16;i+=2)
            {
                // Uses the same two-bytes-per-group formatting as the 6LoWPAN address.
                ipstring+= Integer.toHexString(((ipaddr[i]<<8)&0xff00)|(ipaddr[i+1]&0xff));
                if(i<14)ipstring+=":";
            }
            
            jLabelEthernetAddr.setText(ipstring);
        }

    }
    
    public void deviceConnected(boolean enable)
    {
        if(enable==false)
        {
            // Passing null is accepted because the invalid branch never reads ipaddr.
            setLowpanAddr(false,null);
            setEthernetAddr(false,null);
        }
    }
    
    
}
