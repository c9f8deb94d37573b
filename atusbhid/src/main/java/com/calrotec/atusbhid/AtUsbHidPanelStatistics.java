/*
 * Builds the "Statistics" box, which holds a single RSSI label, and turns raw RSSI readings from
 * the parent into dBm text. getJPanelStatistics must run before setRSSI has a label to update.
 */
package com.calrotec.atusbhid;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AtUsbHidPanelStatistics extends JPanel {

	private JPanel jPanelStatistics = null;
	private AtUsbHidGui jParent = null;
	private JLabel jLabelRSSI=null;
	
	/**
	 * AtUsbHidPanelStatistics Constructor
	 */
	public AtUsbHidPanelStatistics(AtUsbHidGui parent) 
	{
		super();
		jParent = parent;
	}

	/**
	 * This method initialises jPanelStatistics
	 * 
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelStatistics() 
	{
		if (jPanelStatistics == null) 			
		{
			jPanelStatistics = new JPanel();
			jLabelRSSI = new  JLabel("RSSI: ");
			jLabelRSSI.setFont(new java.awt.Font("Courier New", java.awt.Font.BOLD, 14));
			jLabelRSSI.setForeground(java.awt.Color.blue);
			jPanelStatistics.setLayout(new GridLayout(0,2));
			jPanelStatistics.setBorder(BorderFactory.createTitledBorder(null, "Statistics", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
			// GridLayout ignores the BorderLayout.WEST constraint, so the label takes the first of
			// the two columns.
			jPanelStatistics.add(jLabelRSSI,BorderLayout.WEST);
		}
		return jPanelStatistics;
	}

	public void setRSSI(int rssi)
	{
		// Readings that arrive before the panel is built are dropped.
		if( jLabelRSSI == null )
			return;
		
		// 0xFFFFFFFF is -1, so only rssi -1 shows as unknown. Otherwise dBm = (rssi - 1) *
		// 3 - 90, so rssi 1 gives -90 and rssi 10 gives -63.
		if( rssi == 0xFFFFFFFF )
			jLabelRSSI.setText("RSSI: ?");
		else
			jLabelRSSI.setText("RSSI: " + (((rssi -1)*3)-90) + " dBm");
			
				
	}

	public void deviceConnected(boolean connected) 
	{
		// The connected flag is not checked, so both connect and disconnect reset the label to
		// "RSSI: ?".
		setRSSI(-1);
	}

}
