/*
 * Shows a resizable window with a vertical bar chart of energy readings for channels 11 through
 * 26, plus a checkbox that switches the vertical scale. The frame, content pane, chart panel,
 * chart, dataset and checkbox are each built lazily by their getters, so the first call to
 * getJFrame builds the whole chain. Callers push readings through updateChannel, which writes into
 * the dataset the chart draws from. Toggling the checkbox, by the user or through setRelative,
 * resets the axis upper bound and then calls back into the parent settings panel.
 */
package com.calrotec.atusbhid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class AtUsbHidSpectrumAnalyzer {

    private JFrame jFrame = null;
    private JPanel jContentPane = null;
    /**
     * These labels are the column keys of the dataset and the category labels on the chart;
     * updateChannel must reuse the same strings so setValue overwrites an existing bar.
     */
    private String channel11 = "11";
    private String channel12 = "12";
    private String channel13 = "13";
    private String channel14 = "14";
    private String channel15 = "15";
    private String channel16 = "16";
    private String channel17 = "17";
    private String channel18 = "18";
    private String channel19 = "19";
    private String channel20 = "20";
    private String channel21 = "21";
    private String channel22 = "22";
    private String channel23 = "23";
    private String channel24 = "24";
    private String channel25 = "25";
    private String channel26 = "26";
    /**
     * The one row key of the dataset, so the chart holds a single series with one bar per channel
     * column.
     */
    private String category = "Channel";
    private DefaultCategoryDataset dataset = null;
    private JFreeChart jChart = null;
    private ChartPanel jchartPanel = null;
    private static Font labelFont = null;
    private static Font titleFont = null;
    private JCheckBox jCheckBoxRelative = null;
    /**
     * Parent settings panel, notified after every change of relative mode.
     */
    private AtUsbHidPanelSettings jParent = null;

    static {
        labelFont = new Font("Helvetica", Font.PLAIN, 10);
        titleFont = new Font("Helvetica", Font.BOLD, 14);
    }

    public AtUsbHidSpectrumAnalyzer(AtUsbHidPanelSettings parent) {
        super();
        jParent = parent;
    }

    /**
     * pack resizes the frame to the preferred sizes of its contents (the 500x270 chart panel plus
     * the checkbox), replacing the 700x400 size set at creation, so the frame is centred again
     * with the packed size.
     */
    public void showFrame() {
        this.getJFrame().pack();
        centerJFrame();
        this.getJFrame().setVisible(true);
    }

    public void hideFrame() {
        this.getJFrame().setVisible(false);
    }

    public JFrame getJFrame() {
        if (jFrame == null) {
            jFrame = new JFrame();
            jFrame.setSize(new Dimension(700, 400));
            jFrame.setResizable(true);
            jFrame.setTitle("Spectrum Analyzer");
            jFrame.setContentPane(getJContentPane());
            // The empty handler adds no close behaviour, so the JFrame default of hiding on close
            // applies and showFrame can display the same frame again.
            jFrame.addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent e) {}
            });
            centerJFrame();
        }
        return jFrame;
    }

    /**
     * Centres using the window size clamped to the screen, so an oversized window is placed at the
     * top-left corner instead of a negative offset. Example: a 1920x1080 screen with a 700x400
     * window gives location (610, 340).
     */
    private void centerJFrame() {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension wndSize = getJFrame().getSize();
        if (wndSize.height > dim.height) {
            wndSize.height = dim.height;
        }
        if (wndSize.width > dim.width) {
            wndSize.width = dim.width;
        }
        getJFrame().setLocation((dim.width - wndSize.width) / 2, (dim.height - wndSize.height) / 2);
    }

    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            // jContentPane is already assigned here, so the recursive getter returns the same
            // panel; BoxLayout requires its target to be the panel it lays out. Y_AXIS stacks the
            // chart above the checkbox.
            jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
            jContentPane.add(getJChartPanel());
            jContentPane.add(getJCheckBoxRelative(), null);
        }
        return jContentPane;
    }

    private ChartPanel getJChartPanel() {
        if (jchartPanel == null) {
            jchartPanel = new ChartPanel(getJChart());
            jchartPanel.setPreferredSize(new Dimension(500, 270));
        }
        return jchartPanel;
    }

    public boolean isRelative() {
        return getJCheckBoxRelative().isSelected();
    }

    /**
     * The item listener fires only when the selection actually changes, so setting the current
     * value does not rescale the axis or notify the parent.
     */
    public void setRelative(boolean relative) {
        getJCheckBoxRelative().setSelected(relative);
    }

    /**
     * Relative mode fixes the energy axis top at 255 and absolute mode at 85, the same bound the
     * chart starts with; the lower bound is left unchanged.
     */
    private void relativeChanged(boolean relative) {
        NumberAxis rangeAxis = (NumberAxis) getJChart().getCategoryPlot().getRangeAxis();
        if (relative) {
            rangeAxis.setUpperBound(255);
        } else {
            rangeAxis.setUpperBound(85);
        }
        jParent.FunctionOnPanelUpdated();
    }

    private JCheckBox getJCheckBoxRelative() {
        if (jCheckBoxRelative == null) {
            jCheckBoxRelative = new JCheckBox();
            jCheckBoxRelative.setText("Relative Mode");
            jCheckBoxRelative.setEnabled(true);
            jCheckBoxRelative.setSelected(false);
            jCheckBoxRelative.addItemListener(new java.awt.event.ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    relativeChanged(jCheckBoxRelative.isSelected());
                }
            });
        }
        return jCheckBoxRelative;
    }

    /**
     * Requires the dataset built by getJDataSet (through getJFrame or showFrame). Channel numbers
     * 11 to 26 pick their label, so updateChannel(15, 42.0) sets bar "15" to 42; any other number,
     * such as 10 or 27, leaves ch null and the reading is dropped.
     */
    public void updateChannel(int channeln, double energy) {
        String ch = null;
        if (channeln == 11) ch = channel11; else if (channeln == 12) ch = channel12; else if (channeln == 13) ch = channel13; else if (channeln == 14) ch = channel14; else if (channeln == 15) ch = channel15; else if (channeln == 16) ch = channel16; else if (channeln == 17) ch = channel17; else if (channeln == 18) ch = channel18; else if (channeln == 19) ch = channel19; else if (channeln == 20) ch = channel20; else if (channeln == 21) ch = channel21; else if (channeln == 22) ch = channel22; else if (channeln == 23) ch = channel23; else if (channeln == 24) ch = channel24; else if (channeln == 25) ch = channel25; else if (channeln == 26) ch = channel26;
        if (null != ch) dataset.setValue(energy, category, ch);
    }

    /**
     * Seeds all sixteen columns with zero, in order, so every channel shows on the axis from the
     * start in ascending order and later updates only change existing columns.
     */
    private CategoryDataset getJDataSet() {
        if (dataset == null) {
            dataset = new DefaultCategoryDataset();
            dataset.addValue(0.0, category, channel11);
            dataset.addValue(0.0, category, channel12);
            dataset.addValue(0.0, category, channel13);
            dataset.addValue(0.0, category, channel14);
            dataset.addValue(0.0, category, channel15);
            dataset.addValue(0.0, category, channel16);
            dataset.addValue(0.0, category, channel17);
            dataset.addValue(0.0, category, channel18);
            dataset.addValue(0.0, category, channel19);
            dataset.addValue(0.0, category, channel20);
            dataset.addValue(0.0, category, channel21);
            dataset.addValue(0.0, category, channel22);
            dataset.addValue(0.0, category, channel23);
            dataset.addValue(0.0, category, channel24);
            dataset.addValue(0.0, category, channel25);
            dataset.addValue(0.0, category, channel26);
        }
        return dataset;
    }

    private JFreeChart getJChart() {
        if (jChart == null) {
            // Arguments give the title, axis labels, the dataset, vertical bars, no legend,
            // tooltips on and no URLs.
            jChart = ChartFactory.createBarChart("Spectrum Analyzer", "IEEE 802.15.4 Channel", "Energy", getJDataSet(), PlotOrientation.VERTICAL, false, true, false);
            jChart.setBackgroundPaint(new Color(0xBBBBDD));
            CategoryPlot plot = jChart.getCategoryPlot();
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            // Integer tick units keep the energy axis labels at whole numbers.
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            rangeAxis.setTickMarksVisible(true);
            rangeAxis.setUpperBound(85);
            CategoryAxis categoryAxis = plot.getDomainAxis();
            categoryAxis.setTickMarksVisible(true);
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            renderer.setDrawBarOutline(false);
            // The dataset has a single row, so series 0 paint colours every bar.
            renderer.setSeriesPaint(0, Color.blue);
            renderer.setSeriesPaint(1, Color.blue);
            renderer.setSeriesPaint(2, Color.blue);
            renderer.setSeriesPaint(3, Color.blue);
            renderer.setSeriesPaint(4, Color.blue);
            renderer.setSeriesPaint(5, Color.blue);
            renderer.setSeriesPaint(6, Color.blue);
            renderer.setSeriesPaint(7, Color.blue);
            renderer.setSeriesPaint(8, Color.blue);
            renderer.setSeriesPaint(9, Color.blue);
            renderer.setSeriesPaint(10, Color.blue);
            renderer.setSeriesPaint(11, Color.blue);
            renderer.setSeriesPaint(12, Color.blue);
            renderer.setSeriesPaint(13, Color.blue);
            renderer.setSeriesPaint(14, Color.blue);
            renderer.setSeriesPaint(15, Color.blue);
        }
        return jChart;
    }
}
