package com.bridalix.plot;

import com.bridalix.chart.BarSeries;
import com.bridalix.view.ActionSource;

import java.awt.BorderLayout;
import java.awt.Panel;

/**
 * Holds a bar chart whose properties come from the parameters of its listener, each named by the
 * prefix and the property (for example "bar_sampleLabelAngle").
 */
public class ChartPanel extends Panel {

	/** Chart properties read from the parameters. */
	private static final String[] PROPERTIES = {"rangeAxisLabel", "rangeLabelPrefix", "rangeLabelPostfix",
			"sampleAxisLabel", "valueLabelPrefix", "valueLabelPostfix", "valueLabelAngle", "sampleLabelAngle",
			"barLabelAngle", "sampleAxisLabelAngle", "rangeAxisLabelAngle", "font", "titleFont", "legendFont",
			"rangeLabelFont", "rangeAxisLabelFont", "sampleAxisLabelFont", "sampleLabelFont", "barLabelFont",
			"floatingLabelFont"};

	public BarSeries chart;

	private ActionSource listener;

	private String prefix = "";

	public ChartPanel() {
		setLayout(new BorderLayout());
		chart = new BarSeries();
		add("Center", chart);
	}

	public void setListener(ActionSource listener) {
		this.listener = listener;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/** Sets the chart properties given as parameters. */
	public void init() {
		for (int i = 0; i < PROPERTIES.length; i++) {
			String value = listener.getParameter(prefix + PROPERTIES[i]);
			if (value != null)
				setProperty(PROPERTIES[i], value);
		}
	}

	public void setProperty(String name, String value) {
		chart.setProperty(name, value);
	}
}
