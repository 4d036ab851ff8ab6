/*
 * Stand-in for the chart library, which no registry serves: only the members the app calls.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
