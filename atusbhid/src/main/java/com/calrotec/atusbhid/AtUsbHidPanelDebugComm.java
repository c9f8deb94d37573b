/*
 * Swing panel for a text console to the USB HID device. Its read-only Rx area shows text the
 * caller passes to appendRx, and each character typed into the Tx area is sent to the device as
 * one byte through the parent GUI. Every part is built lazily by its getter. getJPanelComm
 * assembles the buttons and both areas, then starts in the disabled state. deviceConnected turns
 * the toggle button on or off, and setDebugCommEnabled sends REQUEST_COMM and keeps the labels,
 * colours and enabled flags in step. The parent's frame must exist when getJPanelComm first runs,
 * because the scroll pane widths are taken from its size.
 */
package com.calrotec.atusbhid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class AtUsbHidPanelDebugComm extends JPanel {

	/**
	 * Receives every outgoing request and byte, and supplies the frame size. It must be non-null
	 * before any getter builds the scroll panes or the state changes.
	 */
	private AtUsbHidGui jParent = null;

	private DocListen docListen = null;
	private JButton jButtonComm = null;
	private JButton jButtonClear = null;
	private final static String CONNECTDEBUG = "Enable Comm"; //$NON-NLS-1$
	private final static String DISCONNECTDEBUG = "Disable Comm"; //$NON-NLS-1$

	private JScrollPane jScrollPaneRx = null;

	private JScrollPane jScrollPaneTx = null;

	public JTextArea jTextAreaRx = null;

	public JTextArea jTextAreaTx = null;

	private JPanel jPanelTextRx = null;

	private JPanel jPanelTextTx = null;

	private JPanel jPanelComm = null;

	private JPanel jPanelCommButtons = null;

	public AtUsbHidPanelDebugComm(AtUsbHidGui parent) {
		super();
		jParent = parent;
	}

	/**
	 * Text is only ever appended, so Rx keeps growing until Clear is pressed.
	 */
	public void appendRx(String str) {
		getJTextAreaRx().append(str);
	}

	/**
	 * Unplugging forces the disabled state, which also sends REQUEST_COMM 0. Plugging in only
	 * enables the button, so comm stays off until the user clicks it.
	 */
	public void deviceConnected(boolean plugged) {
		getJButtonComm().setEnabled(plugged);
		if (!plugged) {
			setDebugCommEnabled(false);
		}
	}

	/**
	 * This method initializes jPanelComm
	 * 
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelComm() {
		if (jPanelComm == null) {
			jPanelComm = new JPanel();
			// This call re-enters the getter, but the field is already set, so it returns the new
			// panel instead of building another.
			jPanelComm.setLayout(new BoxLayout(getJPanelComm(),
					javax.swing.BoxLayout.Y_AXIS));
			jPanelComm
					.setBorder(BorderFactory.createTitledBorder(null,
							"Debug Comm Port", TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, new Font("Dialog",
									Font.BOLD, 12), new Color(51, 51, 51))); //$NON-NLS-1$
			jPanelComm.add(getJPanelCommButtons(), null);
			jPanelComm.add(getJPanelTextRx(), null);
			jPanelComm.add(getJPanelTextTx(), null);

			// This runs after the buttons are built, because setDebugCommEnabled writes to
			// jButtonComm directly. It also sends REQUEST_COMM 0 while the panel is being built.
			deviceConnected(false);
		}
		return jPanelComm;
	}

	/**
	 * This method initializes jPanelTextTx
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelTextTx() {
		if (jPanelTextTx == null) {
			jPanelTextTx = new JPanel();
			jPanelTextTx.setLayout(new BorderLayout());
			jPanelTextTx.add(getJScrollPaneTx(), null);
		}
		return jPanelTextTx;
	}

	/**
	 * This method initializes jPanelTextRx
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelTextRx() {
		if (jPanelTextRx == null) {
			jPanelTextRx = new JPanel();
			jPanelTextRx.setLayout(new BorderLayout());
			jPanelTextRx.add(getJScrollPaneRx(), null);
		}
		return jPanelTextRx;
	}

	/**
	 * This method initializes jTextAreaTx
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextAreaTx() {
		if (jTextAreaTx == null) {
			jTextAreaTx = new JTextArea();
			// One listener instance is created here and attached only to the Tx document.
			if (docListen == null)
				docListen = new DocListen();
			jTextAreaTx.getDocument().addDocumentListener(docListen);
		}
		return jTextAreaTx;
	}

	/**
	 * This method initializes jTextAreaRx
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextAreaRx() {
		if (jTextAreaRx == null) {
			jTextAreaRx = new JTextArea();
			// A null background makes the area take its parent's colour, so it reads as inactive
			// beside the Tx area, which turns white when enabled.
			jTextAreaRx.setBackground(null);
			jTextAreaRx.setEditable(false);
		}
		return jTextAreaRx;
	}

	/**
	 * This method initializes jButtonClear
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonClear() {
		if (jButtonClear == null) {
			jButtonClear = new JButton();
			jButtonClear.setPreferredSize(new Dimension(100, 26));
			jButtonClear.setText("Clear"); //$NON-NLS-1$
			jButtonClear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					// Clearing Tx fires removeUpdate, which does nothing, so clearing sends no
					// bytes.
					AtUsbHidPanelDebugComm.this.getJTextAreaRx()
							.setText("");
					AtUsbHidPanelDebugComm.this.getJTextAreaTx()
							.setText("");
				}
			});
		}
		return jButtonClear;
	}

	/**
	 * This method initializes jPanelCommButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelCommButtons() {
		if (jPanelCommButtons == null) {
			jPanelCommButtons = new JPanel();
			jPanelCommButtons.add(getJButtonClear(), null);
			jPanelCommButtons.add(getJButtonComm(), null);
		}
		return jPanelCommButtons;
	}

	/**
	 * This method initializes jButtonComm
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonComm() {
		if (jButtonComm == null) {
			jButtonComm = new JButton();
			jButtonComm.setPreferredSize(new Dimension(100, 26));
			jButtonComm.setText(CONNECTDEBUG);

			jButtonComm.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The label doubles as the state: while it reads "Enable Comm", comm is off
					// and a click turns it on.
					if (jButtonComm.getText().contentEquals(CONNECTDEBUG))
						setDebugCommEnabled(true);
					else
						setDebugCommEnabled(false);
				}
			});
		}
		return jButtonComm;
	}

	/**
	 * Sends REQUEST_COMM with value 1 to enable or 0 to disable. The button label and the Tx
	 * background then follow that state. jButtonComm must already exist.
	 */
	private void setDebugCommEnabled(boolean setEnable) {
		getJTextAreaRx().setEnabled(setEnable);
		getJTextAreaTx().setEnabled(setEnable);
		getJButtonClear().setEnabled(setEnable);

		// The request payload is one byte, 1 for on and 0 for off.
		byte value[] = new byte[1];
		if (setEnable == false) {
			getJTextAreaTx().setBackground(null);
			value[0] = 0;
			jParent.sendSetRequest(AtUsbHidGui.REQUEST_COMM, value);
			jButtonComm.setText(CONNECTDEBUG);
		} else {
			getJTextAreaTx().setBackground(Color.white);
			value[0] = 1;
			jParent.sendSetRequest(AtUsbHidGui.REQUEST_COMM, value);
			jButtonComm.setText(DISCONNECTDEBUG);
		}
	}

	/**
	 * This method initializes jScrollPaneRx
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPaneRx() {
		if (jScrollPaneRx == null) {
			Dimension dim = jParent.getJFrame().getSize();
			jScrollPaneRx = new JScrollPane(getJTextAreaRx());
			// The width is read once, when the pane is created, and later resizing does not change
			// it. For example, an 800-wide frame gives 590. Rx is 130 high and Tx is 90.
			jScrollPaneRx.setPreferredSize(new Dimension(dim.width - 210, 130));

		}
		return jScrollPaneRx;
	}

	/**
	 * This method initializes jScrollPaneTx
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPaneTx() {
		if (jScrollPaneTx == null) {
			Dimension dim = jParent.getJFrame().getSize();
			jScrollPaneTx = new JScrollPane(getJTextAreaTx());
			jScrollPaneTx.setPreferredSize(new Dimension(dim.width - 210, 90));

		}
		return jScrollPaneTx;
	}

	public class DocListen implements DocumentListener {

		public void changedUpdate(DocumentEvent ev) {
		}

		public void removeUpdate(DocumentEvent ev) {
		}

		public void insertUpdate(DocumentEvent ev) {
			// Zero-length inserts are ignored.
			if (ev.getLength() < 1)
				return;

			int offset = ev.getOffset();
			String text = null;
			try {
				// Reads from the start up to and including the first inserted character. Pasting
				// "abc" at offset 5 reads 6 characters and sends only 'a'.
				text = getJTextAreaTx().getText(0, offset + 1);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}

			byte[] value = new byte[1];
			// The cast keeps the low 8 bits of the char, so characters above 255 are sent
			// truncated.
			value[0] = (byte) text.charAt(offset);
			jParent.sendAscii(value);
		}
	}

}
