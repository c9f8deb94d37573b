/*
 * Builds the titled Device panel of VID and PID fields, a Connect/Disconnect button, an Auto
 * Connect box and a Start ISP button, each created lazily on first request. Clicks and box changes
 * are passed to the AtUsbHidGui parent. getVid and getPid read the fields back as hex.
 * deviceConnected switches the connect button's label and the ISP button's enabled state together.
 */
package com.calrotec.atusbhid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Device buttons: the VID and PID to connect to, Connect / Disconnect, Auto Connect and Start ISP.
 */
public class AtUsbHidPanelButton extends JPanel {

	/**
	 * These are the two labels the connect button switches between. Its click handler compares
	 * against CONNECT, so changing either string changes what a click requests.
	 */
	private final static String CONNECT = "Connect";
	private final static String DISCONNECT = "Disconnect";

	private JPanel jPanelButton = null;
	private AtUsbHidGui jParent = null;
	private JTextField jTextFieldVid = null;
	private JTextField jTextFieldPid = null;
	private JButton jButtonConnect = null;
	private JCheckBox jCheckBoxAutoConnect = null;
	private JButton jButtonIsp = null;

	/**
	 * AtUsbHidPanelButton Constructor
	 */
	public AtUsbHidPanelButton(AtUsbHidGui parent) {
		super();
		jParent = parent;
	}

	/**
	 * This method initialises jPanelButton
	 *
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelButton() {
		// The panel is built once, and later calls return the same panel, so its children are
		// added only one time.
		if (jPanelButton == null) {
			jPanelButton = new JPanel();
			jPanelButton.setBorder(BorderFactory.createTitledBorder(null, "Device", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
			jPanelButton.add(new JLabel("VID:"), null);
			jPanelButton.add(getJTextFieldVid(), null);
			jPanelButton.add(new JLabel("PID:"), null);
			jPanelButton.add(getJTextFieldPid(), null);
			jPanelButton.add(getJButtonConnect(), null);
			jPanelButton.add(getJCheckBoxAutoConnect(), null);
			jPanelButton.add(getJButtonIsp(), null);
		}
		return jPanelButton;
	}

	private JTextField getJTextFieldVid() {
		if (jTextFieldVid == null) {
			// The default 04D8 is five columns wide, and hexValue turns it into 0x04D8, which is
			// 1240.
			jTextFieldVid = new JTextField("04D8", 5);
		}
		return jTextFieldVid;
	}

	private JTextField getJTextFieldPid() {
		if (jTextFieldPid == null) {
			jTextFieldPid = new JTextField("00DE", 5);
		}
		return jTextFieldPid;
	}

	/**
	 * The button label holds the connection state, as deviceConnected sets it.
	 */
	private JButton getJButtonConnect() {
		if (jButtonConnect == null) {
			jButtonConnect = new JButton(CONNECT);
			jButtonConnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Sends true while the label reads Connect and false once it reads Disconnect.
					// The click itself leaves the label alone.
					jParent.setDeviceConnected(jButtonConnect.getText().contentEquals(CONNECT));
				}
			});
		}
		return jButtonConnect;
	}

	private JCheckBox getJCheckBoxAutoConnect() {
		if (jCheckBoxAutoConnect == null) {
			jCheckBoxAutoConnect = new JCheckBox("Auto Connect");
			jCheckBoxAutoConnect.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Passes on the new state at every change, whether it comes from a click or
					// from setSelected.
					jParent.setAutoConnect(jCheckBoxAutoConnect.isSelected());
				}
			});
		}
		return jCheckBoxAutoConnect;
	}

	private JButton getJButtonIsp() {
		if (jButtonIsp == null) {
			jButtonIsp = new JButton("Start ISP");
			// Enabled only while connected.
			jButtonIsp.setEnabled(false);
			jButtonIsp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jParent.startIsp();
				}
			});
		}
		return jButtonIsp;
	}

	/**
	 * The field's text as hex. An empty or not hex field gives 0, which finds no device.
	 */
	private int hexValue(JTextField field) {
		try {
			// Spaces around the text are trimmed first, so " 00de " gives 0xDE, which is 222.
			return Integer.parseInt(field.getText().trim(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getVid() {
		return hexValue(getJTextFieldVid());
	}

	public int getPid() {
		return hexValue(getJTextFieldPid());
	}

	public void deviceConnected(boolean connected) {
		getJButtonConnect().setText(connected ? DISCONNECT : CONNECT);
		getJButtonIsp().setEnabled(connected);
	}
}
