/*
 * Builds the "Radio Settings" box: a PAN ID label and a combo box of radio channels. When the user
 * picks a new channel, it sends a channel-change request to the parent GUI. The parent pushes
 * device state in through setPanID, setRadioChannels and deviceConnected. setRadioChannels
 * rebuilds the list and re-attaches the single radioChannelListener, which checks the picked
 * channel against prevChannel before calling sendSetRequest. getJPanelRadioSettings must run
 * first, or setPanID has no label to write to.
 */
package com.calrotec.atusbhid;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Display radio setting parameters
 *
 */
public class AtUsbHidPanelRadioSettings extends JPanel {

	private JPanel jPanelSettings = null;  //  @jve:decl-index=0:visual-constraint="84,52"
	private AtUsbHidGui jParent = null;
	private JLabel jLabelChannelList = null;
	private JComboBox jChannelList = null;
	/**
	 * Holds the last channel the device reported or the user picked; it is shared by
	 * setRadioChannels and the listener, and a request goes out only when a parsed selection
	 * differs from it.
	 */
	private byte prevChannel = 0;
	private JLabel jLabelPanId = null;
	private long panId = 0; /* Unknown */
	private radioChannelListener jradioChannelListener = null;

	/**
	 * AtUsbHidPanelRadioSettings Constructor
	 */
	public AtUsbHidPanelRadioSettings(AtUsbHidGui parent)
	{
		super();
		jParent = parent;
	}

	/**
	 * This method initialises jPanelSettings
	 *
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelRadioSettings()
	{
		// The panel and its labels are built once, so later calls return the same components and
		// the setters update what is on screen.
		if (jPanelSettings == null) 			
		{
			jPanelSettings = new JPanel();
			jPanelSettings.setLayout( new GridLayout(0,3));
			jPanelSettings.setBorder(BorderFactory.createTitledBorder(null, "Radio Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
			jPanelSettings.add(getJLabelPanId(), null);
			jPanelSettings.add(getJLabelChannelList(), null);
			jPanelSettings.add(getJComboBoxChannelList(), null);
		}
		return jPanelSettings;
	}

	/**
	 * This method initialises jLabelChannelList
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabelChannelList()
	{
		if ( jLabelChannelList == null ) 
		{
			jLabelChannelList = new JLabel();
			jLabelChannelList.setText("Operating Channel:");
			jLabelChannelList.setFont(new java.awt.Font("Courier New", java.awt.Font.BOLD, 14));
			jLabelChannelList.setForeground(java.awt.Color.blue);
		}
		return jLabelChannelList;
	}
	/**
	 * This method initialises jLabelPanId
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabelPanId()
	{
		if ( jLabelPanId == null ) 
		{
			jLabelPanId = new JLabel();
			jLabelPanId.setText("PAN ID: Unknown");
			jLabelPanId.setFont(new java.awt.Font("Courier New", java.awt.Font.BOLD, 14));
			jLabelPanId.setForeground(java.awt.Color.blue);
		}
		return jLabelPanId;
	}
	/**
	 * This method initialises jChannelList
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJComboBoxChannelList()
	{
		if(jChannelList == null)
		{
			jChannelList = new JComboBox();

			// The listener is only created here and is attached in setRadioChannels, so the combo
			// box sends nothing until the first channel list arrives.
			if( jradioChannelListener == null )
			{
				jradioChannelListener = new radioChannelListener();
			}
		}
		return jChannelList;
	}

	public boolean channelKnown()
	{
		// An empty list, or a single "scanning..." or "Invalid Settings" entry, counts as unknown;
		// a real channel list has 4, 10 or 16 entries.
		if( getJComboBoxChannelList().getItemCount() <= 1)
			return false;
		else
			return true;
	}

	public void setPanID(byte id1,byte id2)
	{

		// The label exists only after getJPanelRadioSettings has run; until then the PAN ID is
		// dropped.
		if (jLabelPanId == null)
			return;
		// id2 is printed first as the high byte, each byte as two hex digits, so id1 0x34 and id2
		// 0x12 show "PAN ID: 0x1234".
		jLabelPanId.setText("PAN ID: 0x" + String.format("%02x%02x", id2,id1));
	}


	public void setRadioChannels(boolean sub1GHz,int currentChannel)
	{	
		//remove all channel if any
		getJComboBoxChannelList().removeAllItems();

		// Forcefully remove all the listener
		ActionListener[] actionListeners =  getJComboBoxChannelList().getActionListeners();
		// Detaching first stops removeAllItems, addItem and setSelectedIndex from firing
		// actionPerformed, which would otherwise send back a channel the device just reported.
		for (int i =0; i< actionListeners.length; i++)
		{
			getJComboBoxChannelList().removeActionListener(actionListeners[i]);
		}
		// remember the current default channel
		prevChannel = (byte) currentChannel;
		// 0 leaves the list empty and 0xFF shows one "scanning..." entry; both get the listener
		// back at the end, but neither leaves a number the listener can parse.
		if (currentChannel == 0)
		{
			// no channel known, leave the list empty
		}
		else if (currentChannel == 0xFF)
		{
			getJComboBoxChannelList().addItem("scanning...");
		}
		else
		{
			if( sub1GHz )
			{
				// Sub-GHz offers channels 1 to 4; current channel 3 selects index 2, the item "3".
				if(currentChannel > 4)
				{

					// Returning here leaves the listener detached, so selecting this placeholder
					// sends nothing.
					getJComboBoxChannelList().addItem("Invalid Settings");
					return;
				}
				else
				{	
					for( byte i = 1 ; i < 5 ; i ++ )
					{

						getJComboBoxChannelList().addItem( ""+i );
					}
					getJComboBoxChannelList().setSelectedIndex(currentChannel - 1);
				}
			}
			else
			{


				// The range holding the current channel chooses the list: 1 to 10, or 11 to 26.
				// For channel 15 the list is 11..26 and the selected index is 15 - 11 = 4.
				if( (currentChannel >= 1) && (currentChannel <= 10 ))
				{
					for(byte i = 1; i < 11; i ++)
					{
						getJComboBoxChannelList().addItem("" + i);
					}
					getJComboBoxChannelList().setSelectedIndex(currentChannel - 1);
				}
				else if ((currentChannel >= 11) && (currentChannel <= 26)) 
				{
					for(byte i = 11; i < 27; i ++)
					{
						getJComboBoxChannelList().addItem("" + i);
					}
					getJComboBoxChannelList().setSelectedIndex(currentChannel - 11);
				}
				else
				{
					// An out-of-range value gets the same placeholder and early return as the
					// sub-GHz case.
					getJComboBoxChannelList().addItem("Invalid Settings");
					return;
				}
			}
		}

		// Initiate the actionListener after all channels are added, while setting current channel.
		getJComboBoxChannelList().addActionListener(jradioChannelListener);
	}

	public void deviceConnected(boolean connected) {
		if (connected == false)
		{
			// Disconnecting clears the list and resets prevChannel to 0; connecting changes
			// nothing here.
			setRadioChannels(false, 0);
		}
	}

	/**
	 * Parses the selected item as a channel number and sends it through the parent as a one-byte
	 * REQUEST_CHANNEL payload.
	 */
	public class radioChannelListener extends JPanel implements ActionListener{

		public void actionPerformed(ActionEvent e)
		{

			byte[] bufProperty = new byte[1];
			JComboBox cb = (JComboBox)e.getSource();
			String currentItem = (String)cb.getSelectedItem();

			try {
				// Non-numeric entries and a null selection both throw NumberFormatException and
				// are ignored below.
				bufProperty[0] = Byte.parseByte(currentItem);
				// Re-picking the channel already in prevChannel sends no request.
				if( prevChannel != bufProperty[0] )
				{
					prevChannel = bufProperty[0];
					jParent.sendSetRequest( AtUsbHidGui.REQUEST_CHANNEL, bufProperty );
				}
			}
			catch(NumberFormatException nfe)
			{
				//NOP ignore invalid channel selected
			}
		}

	}
}
