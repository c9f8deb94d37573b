/*
 * Drives the real AtUsbHidGui window through its Swing components and checks what the program
 * sends and shows. The device for VID 04d8 and PID 00de is two files under ATUSBHID_DIR. While the
 * in file exists the device is present, and lines appended to it are replies. Each packet the
 * program sends appears as a hex line in the out file. Every Swing read or action runs on the
 * event thread through edt, click and await. Most tests begin with connect, so each one starts
 * from a freshly connected device and an empty out file.
 */
package com.calrotec.atusbhid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window's jobs, through the real AtUsbHidGui under Xvfb, with the device stand-in's files.
 */
class AtUsbHidGuiTest {

	/**
	 * ATUSBHID_DIR must be set, because Paths.get on a null string throws and class setup then
	 * fails for every test.
	 */
	static final Path DIR = Paths.get(System.getenv("ATUSBHID_DIR"));
	/**
	 * These files are named after the VID and PID that the Device panel starts with, so the
	 * default fields find this device.
	 */
	static final Path IN = DIR.resolve("04d8_00de.in"), OUT = DIR.resolve("04d8_00de.out");
	static AtUsbHidGui gui;

	@BeforeAll
	static void open() throws Exception {
		Files.createDirectories(DIR);
		gui = new AtUsbHidGui();
		// invokeAndWait runs gui on the event thread and returns only when that run ends, so
		// whatever it builds is in place before any test queries the window.
		SwingUtilities.invokeAndWait(gui);
	}

	@Test
	void windowOpensWithSevenPanels() throws Exception {
		assertEquals(List.of("Device", "Function", "Radio Settings", "Statistics", "IPv6", "Debug Comm Port", "Status"), edt(() -> {
			List<String> titles = new ArrayList<>();
			for (Component panel : gui.getJFrame().getContentPane().getComponents())
				titles.add(((TitledBorder) ((JComponent) panel).getBorder()).getTitle());
			return titles;
		}));
	}

	@Test
	void connectsAndDisconnectsByVidAndPid() throws Exception {
		connect();
		assertTrue(edt(() -> labels().containsAll(List.of("Buffer Size, In:64Byte, Out=64Byte, Feature64Byte", "RSSI: ?"))));
		click("Disconnect");
		assertTrue(edt(() -> labels().contains("Disconneted from the device") && button("Connect") != null));
		// zz is not hex, so hexValue yields 0 for the VID and no device is found.
		SwingUtilities.invokeAndWait(() -> all(JTextField.class).get(0).setText("zz"));
		// This uses invokeLater, not invokeAndWait, because the not-found dialog is modal and
		// holds doClick until it closes, so waiting here would hang.
		SwingUtilities.invokeLater(() -> button("Connect").doClick());
		await(() -> dialog("Usb Device Not Found") != null);
		// Setting the pane's value closes the dialog, as pressing OK would.
		SwingUtilities.invokeAndWait(() -> dialog("Usb Device Not Found").setValue(JOptionPane.OK_OPTION));
		await(() -> dialog("Usb Device Not Found") == null && labels().contains("Usb Device Not Found"));
	}

	@Test
	void autoConnectsWhenTheDeviceAppearsAndLosesItWhenUnplugged() throws Exception {
		connect();
		click("Disconnect");
		// With the in file gone the device is absent, so ticking Auto Connect cannot connect until
		// the file is written again.
		Files.delete(IN);
		click("Auto Connect");
		Files.write(IN, new byte[0]);
		await(() -> labels().contains("Auto-connected to the device"));
		Files.delete(IN);
		await(() -> labels().contains("Connection to device lost"));
		// Unticks Auto Connect so that later tests connect only through the button.
		click("Auto Connect");
	}

	@Test
	void startIspSendsA8AndDisconnects() throws Exception {
		connect();
		click("Start ISP");
		assertTrue(sent("F a8 00"));
		assertTrue(edt(() -> labels().contains("Isp mode enable, you can run flip") && button("Connect") != null));
	}

	@Test
	void asksChannelThenModeThenRotatesAndShowsReplies() throws Exception {
		connect();
		await(() -> sent("F 10 04 00"));
		assertFalse(sent("F 10 06 00"));
		// 0f selects channel 15, and the bytes 34 12 become PAN ID 0x1234 through setPanID.
		reply("10 04 0f 05 34 12");
		await(() -> sent("F 10 06 00"));
		reply("10 06 13 08 0a");
		// Once both replies are in, the requests 08, 09, 0a and 05 all go out.
		await(() -> sent("F 10 08 00") && sent("F 10 09 00") && sent("F 10 0a 00") && sent("F 10 05 00"));
		reply("10 09 01 fe 80 00 00 00 00 00 00 00 00 00 00 00 00 00 01 0a 01 20 01 0d b8 00 00 00 00 00 00 00 00 00 00 00 02");
		await(() -> labels().containsAll(List.of("6LoWPAN Addr: fe80:0:0:0:0:0:0:1", "Ethernet Addr: 2001:db8:0:0:0:0:0:2")));
		// -63 dBm is what setRSSI prints for 10, since (10 - 1) * 3 - 90 = -63.
		assertTrue(edt(() -> labels().containsAll(List.of("PAN ID: 0x1234", "RSSI: -63 dBm")) && "15".equals(all(JComboBox.class).get(0).getSelectedItem()) && button("Sniffer").isSelected()));
		// With Periodic HID unticked no packets go out, so the out file keeps its size over 600
		// ms. The second click turns polling back on for later tests.
		click("Periodic HID");
		long size = Files.size(OUT);
		Thread.sleep(600);
		assertEquals(size, Files.size(OUT));
		click("Periodic HID");
	}

	@Test
	void modeReplyOfEitherSpectrumAnalyzerSelectsIt() throws Exception {
		connect();
		reply("10 06 10 06 13");
		await(() -> labels().contains("Sniffer Mode"));
		reply("10 06 16");
		await(() -> labels().contains("Spectrum Analyzer (Relative)") && button("Spectrum Analyzer").isSelected());
		reply("10 06 15");
		// An absolute reply also leads the program to send its own set request for mode 15.
		await(() -> labels().contains("Spectrum Analyzer (Absolute)") && sent("F 11 06 15"));
	}

	@Test
	void pickingAnotherChannelSendsItsSetRequest() throws Exception {
		connect();
		// ff means scanning, so the list holds only the scanning item.
		reply("10 04 ff");
		await(() -> "scanning...".equals(all(JComboBox.class).get(0).getSelectedItem()));
		reply("10 04 0f");
		// Channel 15 lies in the range 11 to 26, so the list is refilled with those 16 entries.
		await(() -> all(JComboBox.class).get(0).getItemCount() == 16);
		SwingUtilities.invokeAndWait(() -> all(JComboBox.class).get(0).setSelectedItem("20"));
		// Channel 20 differs from the remembered 15, so the listener sends it as 0x14.
		assertTrue(sent("F 11 04 14"));
	}

	@Test
	void choosingAFunctionSendsItsMode() throws Exception {
		connect();
		String[][] functions = { { "Edge Router", "10", "Edge Router Mode" }, { "Bridge", "11", "Bridge Mode" },
				{ "802.15.4 Bridge Function", "12", "Bridge Mode w/ 802.15.4 Passed" }, { "Sniffer", "13", "Sniffer Mode" },
				{ "Decode 6LoWPAN to IPv6", "14", "Sniffer Mode w/ 6LoWPAN Decoding" } };
		for (String[] function : functions) {
			// Emptying the out file first lets sent find only this click's request.
			Files.write(OUT, new byte[0]);
			click(function[0]);
			assertTrue(sent("F 11 06 " + function[1]), function[0]);
			assertTrue(edt(() -> labels().contains(function[2])), function[0]);
		}
	}

	@Test
	void spectrumAnalyzerShowsChannelEnergy() throws Exception {
		connect();
		click("Spectrum Analyzer");
		assertTrue(sent("F 11 06 15"));
		click("Relative Mode");
		assertTrue(sent("F 11 06 16"));
		CategoryPlot plot = edt(() -> all(ChartPanel.class).get(0).getChart().getCategoryPlot());
		assertEquals(255, plot.getRangeAxis().getUpperBound());
		// The reply holds channel and value pairs: channel 0b (11) gets 10 (16), and channel 0c
		// (12) gets ff (255).
		reply("10 0b 0b 0c 10 ff");
		await(() -> plot.getDataset().getValue("Channel", "12").intValue() == 255);
		assertEquals(16, plot.getDataset().getValue("Channel", "11").intValue());
	}

	@Test
	void debugCommSendsTypedTextAndShowsReceivedText() throws Exception {
		connect();
		click("Enable Comm");
		assertTrue(sent("F 11 01 01"));
		List<JTextArea> areas = edt(() -> all(JTextArea.class));
		// areas 1 is the typing area and areas 0 the received text, going by their order in the
		// window. Typing A sends its code 41, and the reply 48 69 shows as Hi.
		SwingUtilities.invokeAndWait(() -> areas.get(1).replaceSelection("A"));
		assertTrue(sent("F 01 41 00"));
		reply("01 48 69");
		await(() -> areas.get(0).getText().equals("Hi"));
		click("Clear");
		assertTrue(edt(() -> areas.get(0).getText().isEmpty() && areas.get(1).getText().isEmpty()));
	}

	@Test
	void closingTheWindowExits() throws Exception {
		Files.write(IN, new byte[0]);
		// A child JVM with the same library path and classpath runs main below, so its exit can be
		// watched without ending this test JVM.
		Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), AtUsbHidGuiTest.class.getName()).start();
		boolean exited = child.waitFor(60, TimeUnit.SECONDS);
		child.destroyForcibly();
		assertTrue(exited);
		assertEquals(0, child.exitValue());
	}

	/** Run in a child JVM: the program's own start, Connect, then the window closed as by its user. */
	public static void main(String[] args) throws Exception {
		AtUsbHidGui.main(args);
		click("Connect");
		await(() -> labels().contains("Connected to the device"));
		// The close event is posted as a user closing the window would post it, and the test
		// expects the process to end with status 0.
		SwingUtilities.invokeLater(() -> Frame.getFrames()[0].dispatchEvent(new WindowEvent(Frame.getFrames()[0], WindowEvent.WINDOW_CLOSING)));
	}

	/** A fresh device, connected through the VID and PID fields and the Connect button. */
	static void connect() throws Exception {
		// Disconnects first if still connected, so every connect starts a new session.
		if (edt(() -> button("Disconnect")) != null)
			click("Disconnect");
		Files.deleteIfExists(OUT);
		Files.write(IN, new byte[0]);
		edt(() -> {
			all(JTextField.class).get(0).setText("04d8");
			all(JTextField.class).get(1).setText("00de");
			return button("Connect");
		}).doClick();
		await(() -> labels().contains("Connected to the device"));
	}

	static void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(text).doClick());
	}

	static void reply(String hex) throws Exception {
		Files.writeString(IN, hex + "\n", StandardOpenOption.APPEND);
	}

	static boolean sent(String start) throws Exception {
		return Files.readAllLines(OUT).stream().anyMatch(line -> line.startsWith(start));
	}

	static <T> T edt(Callable<T> call) throws Exception {
		// The FutureTask carries the result back from the event thread, and get rethrows any
		// exception wrapped.
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Retries every 20 ms and fails after 500 tries, about 10 seconds, checking the condition
		// on the event thread each time.
		for (int i = 0; !edt(condition); i++) {
			assertTrue(i < 500, "timed out");
			Thread.sleep(20);
		}
	}

	/** Every component of a type in the windows on screen, in their order. */
	static <T> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<>();
		// Only windows on screen count, so closed dialogs drop out. The depth-first walk gives the
		// fixed order that the tests rely on with get(0) and get(1).
		for (Window window : Window.getWindows())
			if (window.isShowing())
				collect(window, type, found);
		return found;
	}

	static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				collect((Container) c, type, found);
		}
	}

	static AbstractButton button(String text) {
		return all(AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
	}

	static List<String> labels() {
		return all(JLabel.class).stream().map(JLabel::getText).toList();
	}

	static JOptionPane dialog(String message) {
		// Returns null once no showing option pane has this message, which is how the tests tell
		// that the dialog has closed.
		return all(JOptionPane.class).stream().filter(pane -> message.equals(pane.getMessage())).findFirst().orElse(null);
	}
}
