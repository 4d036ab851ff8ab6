/*
 * Draws a line chart of temperature history for the sensor selected in the sensor list, with one
 * or two probe series. onResume reads the sensor's serial, second-probe flag and type, sends a
 * "getdataGraph" request for thermometers, then calls openChart. openChart builds the series,
 * their renderers and the chart view. The static updateGraph later fills the series, sets the axis
 * limits and attaches the chart to the screen. All chart state is held in static fields, so
 * updateGraph needs openChart and onCreateView to have run first.
 */
package spel.as.smart4house;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FragmentGraphTHerm extends Fragment{
	
	View v;
	private static GraphicalView mChart; 
	static LinearLayout chartContainer;                                                    // wykresy na ekranie
	static XYMultipleSeriesDataset dataset;
	static XYSeries probe1Series;
	static int x[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	GestureDetector mGestureDetector;
	static XYSeries probe2Series;
	private String thermUnit;
	static ProgressBar mProgressBar;
	/**
	 * Raw "sec_probe" text of the selected sensor; Boolean.valueOf treats only "true" (any case)
	 * as a second probe being present.
	 */
	static String probe;
	static XYSeriesRenderer probe1renderer;
	static XYSeriesRenderer probe2renderer;
	/**
	 * Shared by every instance and by the static updateGraph, so openChart and onStop clear its
	 * renderers before it is reused.
	 */
	static XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
	/**
	 * True when the sensor's "fc_switch" setting is on; updateGraph then converts incoming Celsius
	 * values to Fahrenheit.
	 */
	static boolean unitSwitch;
	static long id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.thermometer_graph, container, false);
		mProgressBar = (ProgressBar)v.findViewById(R.id.progressBarTherm);
		mProgressBar.setVisibility(View.VISIBLE);
		mGestureDetector = new GestureDetector(getActivity().getBaseContext(), new MyGestureDetector());
		return v;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		MyDatabaseHelper MDH = new MyDatabaseHelper(getActivity());
		SQLiteDatabase DBt2 = MDH.getReadableDatabase();
		// Keeps the static id in step with the current list selection before it is used as the row
		// key.
		if(id != FragmentSensorList.selectedId)
		{
			id = FragmentSensorList.selectedId;
		}
		// Expects a SensorsMain row for the id; moveToFirst is not checked, so a missing row fails
		// on the getString calls.
		Cursor c = DBt2.query("SensorsMain", new String []{"serial", "sec_probe", "type"}, "_id= ?", new String [] { String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		probe = c.getString(c.getColumnIndex("sec_probe"));
		String serial = c.getString(c.getColumnIndex("serial"));
		String sensorType = c.getString(c.getColumnIndex("type"));
		c.close();
		DBt2.close();
		Https conGet = new Https(getActivity()); 
		if(sensorType.equals(DeviceType.Thermometer)){
		SharedPreferences prefs = getActivity().getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE);
		// The request carries the serial, "1"/"0" for whether the second probe is used, and the
		// "valuesNumer" preference (default "0") as the number of values.
		conGet.HttpsSend("getdataGraph", serial, Boolean.valueOf(probe) ? "1":"0", prefs.getString("valuesNumer", "0"), null);	
		}
		// The series, dataset and renderers that updateGraph writes into are created here, after
		// the request has been issued.
		openChart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
			
	private void openChart(){  
		MyDatabaseHelper MDH = new MyDatabaseHelper(getActivity().getBaseContext());
		Cursor c; 
		SQLiteDatabase DBt2 = MDH.getReadableDatabase();
		c = DBt2.query("SensorsMain", new String [] {"title", "sec_title"}, "_id= ?", new String [] { String.valueOf(FragmentSensorList.selectedId)}, null, null, null);
		c.moveToFirst();
		// Without this, each resume would add two more renderers to the static multi-renderer, and
		// they would no longer pair with the two series added below.
		multiRenderer.removeAllRenderers();         
		probe1Series = new XYSeries(c.getString(c.getColumnIndex("title")));
		probe2Series = new XYSeries(c.getString(c.getColumnIndex("sec_title")));
		c.close();
		DBt2.close();
		
		getActivity().getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE);
		Cursor cc = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_THERM_SETTINGS, new String[] { "graph_points", "freq", "graph_values", "fc_switch" }, "_id=?", new String[] {String.valueOf(FragmentSensorList.selectedId)}, null);
		cc.moveToFirst();
		// "fc_switch" drives both the axis title unit here and the conversion flag set two lines
		// below.
		thermUnit = Boolean.valueOf(cc.getString(cc.getColumnIndex("fc_switch"))) ? " °F": " °C";  
		// "graph_points" decides whether each point's value is printed on the chart, for both
		// series.
		boolean dispVal = Boolean.valueOf(cc.getString(cc.getColumnIndex("graph_points")));
		unitSwitch = Boolean.valueOf(cc.getString(cc.getColumnIndex("fc_switch")));
		cc.close();
		dataset = new XYMultipleSeriesDataset();                                                   //utworzenie nowych datasetów i rendererów
		dataset.addSeries(probe1Series);
		dataset.addSeries(probe2Series);
		probe1renderer = new XYSeriesRenderer();
		probe1renderer.setColor(Color.argb(255, 153, 17, 210));                                   //ustawienia kolorów, punktów i linii wykresu 
		probe1renderer.setPointStyle(PointStyle.CIRCLE);                                            
		probe1renderer.setFillPoints(true);
		probe1renderer.setLineWidth(4f);                                                       
		probe1renderer.setDisplayChartValues(dispVal);                                                //wyświetlanie wartości na wykresie
		probe1renderer.setChartValuesSpacing(12f);
		probe1renderer.setChartValuesTextSize(20f);
		probe1renderer.setDisplayChartValuesDistance(5);
		probe1renderer.setGradientEnabled(true);
		probe2renderer = new XYSeriesRenderer();
		probe2renderer.setColor(Color.GREEN);                              //ustawienia kolorów, punktów i linii wykresu 
		probe2renderer.setPointStyle(PointStyle.CIRCLE);
		probe2renderer.setFillPoints(true);
		probe2renderer.setLineWidth(4f);	
		probe2renderer.setDisplayChartValues(dispVal);  //wyświetlanie wartości na wykresie
		probe2renderer.setChartValuesSpacing(12f);
		probe2renderer.setChartValuesTextSize(20f);
		probe2renderer.setDisplayChartValuesDistance(5);
		probe2renderer.setGradientEnabled(true);
		//ustawenienia renderera 
		multiRenderer.setXLabels(0);
		multiRenderer.setYTitle("Temperature"+thermUnit);
		multiRenderer.setZoomButtonsVisible(true);
		multiRenderer.setMargins(new int[]{50, 80, 90, 20 });
		multiRenderer.setPointSize(8f);
		multiRenderer.setApplyBackgroundColor(true);
		multiRenderer.setBackgroundColor(Color.WHITE);
		multiRenderer.setMarginsColor(Color.WHITE);
		multiRenderer.setAxisTitleTextSize(19);
		multiRenderer.setShowGrid(true);
		multiRenderer.setGridColor(Color.argb(100, 173, 173, 173));                            // kolor linii
		multiRenderer.setLabelsTextSize(21);
		multiRenderer.setZoomEnabled(true);
		multiRenderer.setXLabelsAlign(Paint.Align.CENTER);
		multiRenderer.setXLabelsColor(Color.DKGRAY);
		multiRenderer.setXLabelsAngle(-35);
		multiRenderer.setYLabels(10);
		multiRenderer.setYLabelsColor(0, Color.DKGRAY);
		multiRenderer.setYLabelsAlign(Paint.Align.CENTER);
		multiRenderer.setYLabelsPadding(32);
		multiRenderer.setYLabelsVerticalPadding(-5.0f);
	    multiRenderer.setLabelsColor(Color.DKGRAY);
	    multiRenderer.setLegendTextSize(22);
		multiRenderer.setShowCustomTextGrid(true);
		multiRenderer.addSeriesRenderer(probe1renderer);               //podłączenie renderera serii
		multiRenderer.addSeriesRenderer(probe2renderer); 
				
		//tworzenie wykresu
		chartContainer = (LinearLayout)v.findViewById(R.id.chart_container);
		getActivity().getBaseContext();
		// The view is built over the dataset and multiRenderer but is only placed in
		// chartContainer by updateGraph, once data arrives.
		try {mChart = ChartFactory.getLineChartView(getActivity().getBaseContext(), dataset, multiRenderer);
		} catch (Exception e) {
			Log.e("ERROR", "ERROR IN CODE: cmd" + e.toString());
		}
	}
	
	/**
	 * Takes three parallel arrays per probe: values, label strings and timestamps in milliseconds.
	 * The first timestamp of each probe is x = 0, and later x values are whole minutes after it.
	 * The value arrays are converted and sorted in place. The x extent always comes from d1l.
	 */
	public  static void updateGraph(double[] d1, String[] d1s, long[] d1l, double[] d2, String[] d2s, long[] d2l){
		
		probe1Series.clear();                                             		
		probe2Series.clear();
		DecimalFormat df = new DecimalFormat("00.0");
		// The second series and its renderer are removed together and re-added together below, so
		// the dataset and the renderer list stay the same length.
		dataset.removeSeries(probe2Series);
		multiRenderer.removeSeriesRenderer(probe2renderer);
		multiRenderer.clearXTextLabels();  
		int i;
		// When both value arrays are null, nothing is redrawn and the progress bar stays visible.
		if((d1 != null) || (d2 != null)){            
			if(d1 != null){
		       if(unitSwitch){
		    	   // Celsius to Fahrenheit, rounded to one decimal
		    	   for(i=0;i<d1.length;i++){
		    		 // For example, 21.5 °C gives 70.7. The "00.0" pattern pads to two integer
		    		 // digits (5.0 becomes "05.0"). The comma replace handles locales that format
		    		 // with a decimal comma.
		    		 String out = df.format(d1[i]*1.8+32);
		    		 d1[i] = Double.valueOf(out.replace(",", "."));
		    	   }
		       }
			for(i=0; i<d1.length; i++){
			// points for graph are added in loop 
			probe1Series.add((d1l[i] - d1l[0]) / 60000, d1[i]);
			// The trailing spaces are part of each custom x label string as drawn.
			multiRenderer.addXTextLabel((d1l[i] - d1l[0]) / 60000, d1s[i]+"                  ");
	        } }                                                                                           //otrzymane wartosc przekazywane na wykres   
			
			// Read as for the request, so the second series is drawn whenever it was asked for.
			if(Boolean.valueOf(probe)){
			if(d2 != null){
				if(unitSwitch){
					   for(i=0;i<d2.length;i++){
						 String out = df.format(d2[i]*1.8+32);
						 d2[i] = Double.valueOf(out.replace(",", "."));
					   }
				}
			for(i=0; i<d2.length; i++){
			probe2Series.add((d2l[i] - d2l[0]) / 60000, d2[i]);
			multiRenderer.addXTextLabel((d2l[i] - d2l[0]) / 60000, d2s[i]+"                  ");
			}
			dataset.addSeries(probe2Series);
			multiRenderer.addSeriesRenderer(probe2renderer);}}
			
			// The y range is taken from the values after any conversion, so it is in the displayed
			// unit.
			long xmin = 0, xmax, diff;
			double ymin = 0, ymax = 0, padd, padd2;
			
			// The sorts happen after the points were added, so the series keep time order; only
			// the arrays themselves are reordered.
			if((d1 != null) && (d2 != null)){
				Arrays.sort(d1);
				Arrays.sort(d2);
				if(d1[0] <= d2[0]) ymin = d1[0]; else ymin = d2[0];
				if(d1[d1.length-1] <= d2[d2.length-1]) ymax = d2[d2.length-1]; else ymax = d1[d1.length-1];}
			else if(d1 != null){
				Arrays.sort(d1);
				ymin = d1[0];
				ymax = d1[d1.length-1];}
			else if(d2 != null){
				Arrays.sort(d2);
				ymin = d2[0];
				ymax = d2[d2.length-1];}
			
				// For example, d1l from 0 to 1200000 ms gives diff = 20 minutes. padd = 20 / 15
				// uses long division, giving 1.0. A zero span becomes 30 minutes, with padd = 2.
				xmin = d1l[0];
				xmax = d1l[d1l.length-1];
				diff = (xmax - xmin) / 60000;
				if(diff == 0) diff = 30;	padd =  diff / 15; 
				// The x values are offsets from the first reading, so the range always starts at 0
				// and ends at diff.
				xmin = 0;
				xmax = 0;
				xmax = xmax + diff;
			
				
				// Half the value span pads each side: values 20.0 to 24.0 give padd2 = 2.0, so the
				// y axis runs from 18 to 26. A flat line gets ±5.
				padd2 = (ymax - ymin) / 2;
				if(padd2 == 0) padd2 = 5;
			// Panning and zooming are limited to exactly the padded area that the axes show.
			multiRenderer.setPanLimits(new double[] { xmin - padd, xmax + padd, ymin - padd2, ymax + padd2 });             //ustawienia limitów przewijania i zooma wykresu
			multiRenderer.setZoomLimits(new double[] { xmin - padd, xmax + padd, ymin - padd2, ymax + padd2 });
			multiRenderer.setXAxisMax(xmax + padd);
			multiRenderer.setXAxisMin(xmin - padd);
			multiRenderer.setYAxisMax(ymax + padd2);
			multiRenderer.setYAxisMin(ymin - padd2);      mProgressBar.setVisibility(View.INVISIBLE);
			try{	
				// Clearing the container first stops the same chart view from being added to it
				// twice on repeated updates.
				chartContainer.removeAllViews();
				chartContainer.addView(mChart);  
														}	
			catch(Exception m){Log.e("ERROR2", "ERROR IN CODE: cmd" + m.toString());}
			 
		} 
	}
	
	
	/**
	 * Detaches the chart and drops the renderers; openChart rebuilds both on the next resume.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		try{
		chartContainer.removeAllViews();
		multiRenderer.removeAllRenderers();
		}
		catch(Exception m){Log.e("ERROR", "ERROR IN CODE: cmd" + m.toString());}
		
	}
	
	/**
	 * Claims every down and double-tap event by returning true.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;}
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	        return true;}
		}
}
