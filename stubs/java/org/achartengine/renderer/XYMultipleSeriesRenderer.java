/*
 * Stand-in for the chart library, which no registry serves: only the members the app calls.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	/**
	 * These limits start at 0, whereas the library starts them unset and fits them to the data
	 * when drawing.
	 */
	private double xMin, xMax, yMin, yMax;
	private double[] panLimits, zoomLimits;
	private int[] margins;
	private String yTitle;
	private int xLabels, yLabels, backgroundColor, marginsColor, gridColor, xLabelsColor, yLabelsColor, labelsColor;
	private boolean zoomButtonsVisible, applyBackgroundColor, showGrid, zoomEnabled, showCustomTextGrid;
	private float pointSize, axisTitleTextSize, labelsTextSize, xLabelsAngle, yLabelsPadding, yLabelsVerticalPadding,
			legendTextSize;
	private Paint.Align xLabelsAlign, yLabelsAlign;

	public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
	public void removeSeriesRenderer(XYSeriesRenderer renderer) { renderers.remove(renderer); }
	public void removeAllRenderers() { renderers.clear(); }
	public int getSeriesRendererCount() { return renderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public void clearXTextLabels() { xTextLabels.clear(); }
	public void setXAxisMin(double min) { xMin = min; }
	public double getXAxisMin() { return xMin; }
	public void setXAxisMax(double max) { xMax = max; }
	public double getXAxisMax() { return xMax; }
	public void setYAxisMin(double min) { yMin = min; }
	public double getYAxisMin() { return yMin; }
	public void setYAxisMax(double max) { yMax = max; }
	public double getYAxisMax() { return yMax; }
	public void setPanLimits(double[] limits) { panLimits = limits; }
	public void setZoomLimits(double[] limits) { zoomLimits = limits; }
	public void setMargins(int[] margins) { this.margins = margins; }
	public void setYTitle(String title) { yTitle = title; }
	public void setXLabels(int count) { xLabels = count; }
	public void setYLabels(int count) { yLabels = count; }
	public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
	public void setPointSize(float size) { pointSize = size; }
	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	/**
	 * Gives 0 while the apply flag is off, whereas the library returns the set color and checks
	 * the flag only when drawing.
	 */
	public int getBackgroundColor() { return applyBackgroundColor ? backgroundColor : 0; }
	public void setMarginsColor(int color) { marginsColor = color; }
	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public void setGridColor(int color) { gridColor = color; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
	public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
	public void setXLabelsColor(int color) { xLabelsColor = color; }
	public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }
	/**
	 * The scale is ignored and a single color kept, whereas the library keeps a color for each
	 * scale.
	 */
	public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
	public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
	public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
	public void setYLabelsVerticalPadding(float padding) { yLabelsVerticalPadding = padding; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public void setLegendTextSize(float size) { legendTextSize = size; }
	public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
}
