/*
 * Stand-in for the chart library, which no registry serves: only the members the app calls.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	/**
	 * Starts at 0, fully transparent, whereas the library's series color starts blue.
	 */
	private int color;
	private PointStyle pointStyle;
	private boolean fillPoints, displayChartValues, gradientEnabled;
	private float lineWidth = 1, chartValuesSpacing, chartValuesTextSize;
	private int displayChartValuesDistance;

	public void setColor(int color) { this.color = color; }
	public int getColor() { return color; }
	public void setPointStyle(PointStyle style) { pointStyle = style; }
	public void setFillPoints(boolean fill) { fillPoints = fill; }
	public void setLineWidth(float width) { lineWidth = width; }
	public float getLineWidth() { return lineWidth; }
	public void setDisplayChartValues(boolean display) { displayChartValues = display; }
	public void setChartValuesSpacing(float spacing) { chartValuesSpacing = spacing; }
	public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }
	public void setDisplayChartValuesDistance(int distance) { displayChartValuesDistance = distance; }
	public void setGradientEnabled(boolean enabled) { gradientEnabled = enabled; }
}
