/*
 * Builds the "Function" box where the user picks the device mode, and reports each change to the
 * parent GUI. Four radio buttons in one ButtonGroup choose edge router, bridge, sniffer or
 * spectrum analyzer. Two option check boxes appear only for the mode they belong to, and a
 * separate check box switches periodic HID. Every item listener on the mode controls calls
 * FunctionOnPanelUpdated. That method sets visibility and passes all flags, plus the spectrum
 * analyzer's relative setting, to jParent.setMode. The parent drives the panel back through
 * updateFunctionOnPanel and deviceConnected, and the mode buttons stay disabled until
 * deviceConnected(true).
 */
package com.calrotec.atusbhid;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * This class defines AtUsbHidPanelSettings
 *
 */
public class AtUsbHidPanelSettings extends JPanel {

	private ButtonGroup ButtonGroupFunction = null;
	private JRadioButton jRadioButtonEdgeRouter = null;
	private JRadioButton jRadioButtonBridge = null;
	private JRadioButton jRadioButtonSniffer = null;
	private JRadioButton jRadioButtonSpectrum = null;
	private JCheckBox jCheckBoxPassLL = null;
	private JCheckBox jCheckBoxDecodeIPv6 = null;
	private JCheckBox jCheckBoxSendPer = null;
	private JPanel jPanelSettings = null;  //  @jve:decl-index=0:visual-constraint="84,52"
	private AtUsbHidGui jParent = null;
	/**
	 * Created lazily by getSpectrumAnalyzer with this panel as owner. FunctionOnPanelUpdated reads
	 * its relative flag on every call, so the first mode event creates it even when spectrum mode
	 * is not chosen.
	 */
	private AtUsbHidSpectrumAnalyzer  jSpectrum = null;

	/**
	 * AtUsbHidPanelSettings Constructor
	 */
	public AtUsbHidPanelSettings(AtUsbHidGui parent) {
		super();
		jParent = parent;
	}

	public AtUsbHidSpectrumAnalyzer getSpectrumAnalyzer()
	{
		if(jSpectrum == null)
		{
			jSpectrum = new AtUsbHidSpectrumAnalyzer(this);
		}
		
		return jSpectrum;
	}
	

	/**
	 * This method initialises jRadioButtonEdgeRouter
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButtonEdgeRouter() 
	{
		if (jRadioButtonEdgeRouter == null) 
		{
			jRadioButtonEdgeRouter = new JRadioButton("Edge Router");
			// Mode buttons start disabled; deviceConnected enables all four together.
			jRadioButtonEdgeRouter.setEnabled(false);
			// Item listeners fire on both selection and deselection, so switching from another
			// mode to this one runs FunctionOnPanelUpdated once for each of the two buttons.
			jRadioButtonEdgeRouter.addItemListener(new java.awt.event.ItemListener()
			{
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					FunctionOnPanelUpdated();
				}
			});
		}
		return jRadioButtonEdgeRouter;
	}

	/**
	 * This method initialises jRadioButtonBridge
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButtonBridge() {
		if (jRadioButtonBridge == null) {
			jRadioButtonBridge = new JRadioButton("Bridge");
			jRadioButtonBridge.setEnabled(false);
			jRadioButtonBridge.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					FunctionOnPanelUpdated();
				}
			});
		}
		return jRadioButtonBridge;
	}

	/**
	 * This method initialises jRadioButtonSniffer
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButtonSniffer() {
		if (jRadioButtonSniffer == null) {
			jRadioButtonSniffer = new JRadioButton("Sniffer");
			jRadioButtonSniffer.setEnabled(false);
			jRadioButtonSniffer.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					FunctionOnPanelUpdated();
				}
			});
		}
		return jRadioButtonSniffer;
	}


	/**
	 * This method initialises jRadioButtonSpectrum
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButtonSpectrum() {
		if (jRadioButtonSpectrum == null) {
			jRadioButtonSpectrum = new JRadioButton("Spectrum Analyzer");
			jRadioButtonSpectrum.setEnabled(false);
			jRadioButtonSpectrum.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					FunctionOnPanelUpdated();
				}
			});
		}
		return jRadioButtonSpectrum;
	}


	/**
	 * This method initialises ButtonGroupFunction
	 *
	 * @return javax.swing.ButtonGroup
	 */
	private ButtonGroup setupButtonGroupFunction()
	{
		if (ButtonGroupFunction == null)
		{
			// Grouping makes the four modes mutually exclusive; no button is selected until the
			// user or updateFunctionOnPanel picks one.
			ButtonGroupFunction = new ButtonGroup();
			ButtonGroupFunction.add( getJRadioButtonEdgeRouter() );
			ButtonGroupFunction.add( getJRadioButtonBridge() );
			ButtonGroupFunction.add( getJRadioButtonSniffer() );
			ButtonGroupFunction.add( getJRadioButtonSpectrum());
		}
		return ButtonGroupFunction;
	}


	/**
	 * This method initialises jCheckBoxSendPer
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBoxSendPer() {
		if (jCheckBoxSendPer == null) {
			jCheckBoxSendPer = new JCheckBox();
			jCheckBoxSendPer.setText("Periodic HID");
			jCheckBoxSendPer.setEnabled(true);
			// The box is selected before its listener is attached, so this default is not
			// reported; only later toggles call setPeriodicHidEnable.
			jCheckBoxSendPer.setSelected(true);
			jCheckBoxSendPer.addItemListener(new java.awt.event.ItemListener() 
			{
				public void itemStateChanged(java.awt.event.ItemEvent e) 
				{
					jParent.setPeriodicHidEnable( jCheckBoxSendPer.isSelected() );
				}
			});
		}
		return jCheckBoxSendPer;
	}



	/**
	 * This method initialises jCheckBoxPassLL
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBoxPassLL() {
		if (jCheckBoxPassLL == null) {
			jCheckBoxPassLL = new JCheckBox();
			jCheckBoxPassLL.setText("802.15.4 Bridge Function");
			// Hidden and disabled until bridge mode is chosen, yet its state is still read and
			// sent to setMode in every mode.
			jCheckBoxPassLL.setEnabled(false);
			jCheckBoxPassLL.setVisible(false);
			jCheckBoxPassLL.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					FunctionOnPanelUpdated();
				}
			});
		}
		return jCheckBoxPassLL;
	}

	/**
	 * This method initialises jCheckBoxDecodeIPv6
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBoxDecodeIPv6() 
	{
		if (jCheckBoxDecodeIPv6 == null) 
		{
			jCheckBoxDecodeIPv6 = new JCheckBox();
			jCheckBoxDecodeIPv6.setText("Decode 6LoWPAN to IPv6");
			// Shown only in sniffer mode; like the bridge option, it is still read and sent to
			// setMode while hidden.
			jCheckBoxDecodeIPv6.setEnabled(false);
			jCheckBoxDecodeIPv6.setVisible(false);
			jCheckBoxDecodeIPv6.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					FunctionOnPanelUpdated();
				}
			});
		}
		return jCheckBoxDecodeIPv6;
	}

	/**
	 * This method initialises jPanelSettings
	 *
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelSettings() {
		if (jPanelSettings == null) {
			jPanelSettings = new JPanel();
			// Four columns for the seven controls, filled in the order they are added below.
			jPanelSettings.setLayout(new GridLayout(0,4));
			jPanelSettings.setBorder(BorderFactory.createTitledBorder(null, "Function", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
			// Creates and groups the mode buttons before they are added, so they act as one
			// exclusive choice from the first display.
			setupButtonGroupFunction();
			jPanelSettings.add(getJCheckBoxSendPer(), null);
			jPanelSettings.add(getJRadioButtonEdgeRouter(), null);
			jPanelSettings.add(getJRadioButtonBridge(), null);
			jPanelSettings.add(getJRadioButtonSniffer(), null);
			jPanelSettings.add(getJRadioButtonSpectrum(), null);
			jPanelSettings.add(getJCheckBoxPassLL(), null);
			jPanelSettings.add(getJCheckBoxDecodeIPv6(), null);
		}
		return jPanelSettings;
	}




	/**
	 * Shows the option check boxes that belong to the selected function
	 * and passes the selected mode on to the parent.
	 */
	public void FunctionOnPanelUpdated()
	{
		boolean ROUTER = getJRadioButtonEdgeRouter().isSelected();
		boolean BRIDGE = getJRadioButtonBridge().isSelected();
		boolean SNIFFER = getJRadioButtonSniffer().isSelected();
		boolean DECODE_IPV6 = getJCheckBoxDecodeIPv6().isSelected();
		boolean PASS_LL = getJCheckBoxPassLL().isSelected();
		boolean SPECTRUM_ANALYSER =  getJRadioButtonSpectrum().isSelected();
		boolean RELATIVE = getSpectrumAnalyzer().isRelative();
		
		
		// Spectrum is tested first and hides both options; showFrame runs each time this method is
		// entered with spectrum selected.
		if ( SPECTRUM_ANALYSER )
		{
			getSpectrumAnalyzer().showFrame();
			getJCheckBoxPassLL().setEnabled(false);
			getJCheckBoxPassLL().setVisible(false);
			getJCheckBoxDecodeIPv6().setEnabled(false);
			getJCheckBoxDecodeIPv6().setVisible(false);
		}
		else if (ROUTER)
		{
			getJCheckBoxPassLL().setEnabled(false);
			getJCheckBoxPassLL().setVisible(false);
			getJCheckBoxDecodeIPv6().setEnabled(false);
			getJCheckBoxDecodeIPv6().setVisible(false);
		}
		else if (BRIDGE )
		{
			// Bridge is the only mode that offers the 802.15.4 bridge option.
			getJCheckBoxPassLL().setEnabled(true);
			getJCheckBoxPassLL().setVisible(true);
			getJCheckBoxDecodeIPv6().setEnabled(false);
			getJCheckBoxDecodeIPv6().setVisible(false);
		} else if (SNIFFER )
		{
			// Sniffer is the only mode that offers 6LoWPAN-to-IPv6 decoding.
			getJCheckBoxPassLL().setEnabled(false);
			getJCheckBoxPassLL().setVisible(false);
			getJCheckBoxDecodeIPv6().setEnabled(true);
			getJCheckBoxDecodeIPv6().setVisible(true);
		}
		
		// With no mode selected, no branch runs and visibility stays as it was, but setMode is
		// still called with all mode flags false.
		jParent.setMode( ROUTER, BRIDGE ,SNIFFER, DECODE_IPV6, PASS_LL,SPECTRUM_ANALYSER,RELATIVE);
	}

	/*
	 * Set state of the radio Buttons / Check boxes.
	 */
	public void updateFunctionOnPanel(boolean ROUTER,boolean BRIDGE ,boolean SNIFFER, boolean DECODE_IPV6, boolean PASS_LL, boolean SPEC_MODE)
	{
		
		// Each setSelected that changes a state fires the item listeners, so this call reaches
		// FunctionOnPanelUpdated and setMode. Inside the ButtonGroup, false does not clear a
		// selected button; the mode changes only through a true argument.
		getJRadioButtonEdgeRouter().setSelected(ROUTER);
		getJRadioButtonBridge().setSelected(BRIDGE);
		getJRadioButtonSniffer().setSelected(SNIFFER);
		getJRadioButtonSpectrum().setSelected(SPEC_MODE);
		getJCheckBoxPassLL().setSelected(PASS_LL);
		getJCheckBoxDecodeIPv6().setSelected(DECODE_IPV6);
		

	}

	public void deviceConnected(boolean connected)
	{
		// Enabled state follows the connection, and the current selection is left as it is.
		getJRadioButtonEdgeRouter().setEnabled(connected);
		getJRadioButtonBridge().setEnabled(connected);
		getJRadioButtonSniffer().setEnabled(connected);
		getJRadioButtonSpectrum().setEnabled(connected);
		if( connected == false )
		{
			// On disconnect the options are disabled but stay visible. Connecting does not
			// re-enable them here; that waits for the next FunctionOnPanelUpdated call for their
			// mode.
			getJCheckBoxPassLL().setEnabled(false);
			getJCheckBoxDecodeIPv6().setEnabled(false);
		}
	}

}
