/*
 * Shows the history and battery state of a water-leak detector, thermometer or digital-inputs
 * sensor. On resume it reads the selected sensor's serial, second-probe flag and type, then sends
 * a request that depends on the type. Digital inputs also read their third and fourth input flags
 * from InputsSettings. A loader (id 2) feeds the HistoryPost lists into Https.ad. The static
 * setters change the battery image and text and reveal the detail layout, and they need
 * onCreateView to have stored those views.
 */
package spel.as.smart4house;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistoryWld extends Fragment implements LoaderManager.LoaderCallbacks<List<HistoryPost>>{
	View v;
	static ProgressBar progBarHistory;
	public static HistoryListAdapter historyListAdapter; 
	static ListView historyListView;
	static RelativeLayout detLay;
	static String probe;
	static ImageView line;
	/**
	 * Raw "third_probe" and "four_probe" values from InputsSettings; set to "false" for types that
	 * have no extra inputs.
	 */
	static String thirdInputFromDb;
	static String fourthInputFromDb;
	static ImageView bat;
	static TextView batPercents;
	static long id;

	@Override
	  public View onCreateView(
	      LayoutInflater inflater,
	      ViewGroup container,
	      Bundle savedInstanceState) {
		 v = inflater.inflate(
		          R.layout.wld_detail, container, false);

		 try{		
			 bat = (ImageView)v.findViewById(R.id.batImg);
			 batPercents = (TextView)v.findViewById(R.id.StatusProcenta);
			 detLay = (RelativeLayout)v.findViewById(R.id.layoutDetailWld);		 
		     progBarHistory = (ProgressBar)v.findViewById(R.id.progressBar1);
		     historyListView = (ListView)v.findViewById(R.id.HistoryList);
		     }
			 catch(Exception e){Log.e("ERROR","ERROR IN CODE: "+e.toString());}
			 
	    return v;
	  }
	
	@Override
	public void onResume() {
		super.onResume();
		MyDatabaseHelper MDH = new MyDatabaseHelper(getActivity());
		SQLiteDatabase DBt2 = MDH.getReadableDatabase();
		if(id != FragmentSensorList.selectedId)
		{
			id = FragmentSensorList.selectedId;
		}
		Cursor c = DBt2.query("SensorsMain", new String []{"serial", "sec_probe", "type"}, "_id= ?", new String [] { String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		probe = c.getString(c.getColumnIndex("sec_probe"));
		String serial = c.getString(c.getColumnIndex("serial"));
		String sensorType = c.getString(c.getColumnIndex("type"));
		c.close();
		Https conGet = new Https(getActivity()); 
		// Other sensor types send no request, so the history stays as the loader last supplied it.
		if(sensorType.equals(DeviceType.WaterLeakDetector) || sensorType.equals(DeviceType.Thermometer)){
			conGet.HttpsSend("getdata", null, serial, null, null, null, null, Boolean.valueOf(probe) ? "1":"0", null); 
			// Resetting both flags keeps the static fields from carrying values over from a
			// previously shown inputs sensor.
			thirdInputFromDb = "false";
			fourthInputFromDb = "false";}
		else if(sensorType.equals(DeviceType.DigitalInputs))
		{
			// Expects an InputsSettings row keyed by sensor_id; the cursor position is not
			// checked.
			c = DBt2.query("InputsSettings", new String []{"third_probe", "four_probe"}, "sensor_id= ?", new String [] { String.valueOf(id)}, null, null, null);
			c.moveToFirst();
			thirdInputFromDb = c.getString(c.getColumnIndex("third_probe"));
			fourthInputFromDb = c.getString(c.getColumnIndex("four_probe"));
			// Here each flag must equal "true" exactly, with the same case, to be sent as "1";
			// anything else is sent as "0".
			conGet.HttpsInputs("getdataInputs", Installation.id(getActivity()), serial, null, null, null, probe.equals("true") ? "1":"0", 
			null, thirdInputFromDb.equals("true") ? "1":"0", null, fourthInputFromDb.equals("true") ? "1":"0", null);
			c.close();
		}
		// The database is closed only after both branches, because the digital-inputs branch runs
		// a second query on it.
		DBt2.close();
	}
	
	@Override 
	public void onPause(){
		super.onPause();
	}
	
	public FragmentHistoryWld(){}
	public FragmentHistoryWld(long id){
		FragmentHistoryWld.id = id;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLoaderManager().initLoader(2, null, this);
	}
		
	@Override
	public Loader<List<HistoryPost>> onCreateLoader(int id, Bundle args) {
		return new HistoryPostLoader(getActivity());
	}
	
	@Override
	public void onLoadFinished(Loader<List<HistoryPost>> loader,
			List<HistoryPost> data) {
		Https.ad.setData(data);
	}
	
	@Override
	public void onLoaderReset(Loader<List<HistoryPost>> loader) {
		Https.ad.setData(new ArrayList<HistoryPost>());
	}
	
	/**
	 * Takes a drawable resource id for the battery icon.
	 */
	static void SetBatImg(int ID){
		bat.setImageResource(ID);
	}
	
	static void SetBatPercentText(String s){
		batPercents.setText(s);
	}
	
	static void HideBatPercentText(){
		batPercents.setVisibility(View.GONE);
	}
	
	static void setDetailVisible(){
		detLay.setVisibility(View.VISIBLE);
		progBarHistory.setVisibility(View.GONE);
	}
}
