/*
 * Shows the event history of a relay sensor. On resume it looks up the selected sensor's serial
 * and second-probe flag and sends a "getdata" request. A loader (id 2) delivers lists of
 * HistoryPost into the shared adapter Https.ad. The static setDetailVisible replaces the progress
 * bar with the detail layout, and it needs onCreateView to have stored those views.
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

public class FragmentHistoryRelay extends Fragment implements LoaderManager.LoaderCallbacks<List<HistoryPost>>{
	View v;
	static ProgressBar progBarHistory;
	public static HistoryListAdapter historyListAdapter; 
	static ListView historyListView;
	static RelativeLayout detLay;
	static String probe;
	static ImageView line;
	static ImageView bat;
	static TextView batPercents;
	/**
	 * Static, so it is shared by all instances. The constructor and onResume both write it, and
	 * onResume always leaves it equal to the list selection.
	 */
	static long id;

	@Override
	  public View onCreateView(
	      LayoutInflater inflater,
	      ViewGroup container,
	      Bundle savedInstanceState) {
		 v = inflater.inflate(
		          R.layout.relay_history, container, false);

		 try{		
			 detLay = (RelativeLayout)v.findViewById(R.id.layoutDetailRelay);		 
		     progBarHistory = (ProgressBar)v.findViewById(R.id.progressBar1);
		     historyListView = (ListView)v.findViewById(R.id.HistoryList);
		     }
			 catch(Exception e){Log.e("ERROR","ERROR IN CODE: "+e.toString());}
			 
	    return v;}
	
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
		c.close();
		Https conGet = new Https(getActivity()); 
		// The last flag argument is "1" when "sec_probe" reads as true, otherwise "0".
		conGet.HttpsSend("getdata", null, serial, null, null, null, null, Boolean.valueOf(probe) ? "1":"0", null); 
		DBt2.close();
	}
	
	@Override 
	public void onPause(){
		super.onPause();
	}
	
	public FragmentHistoryRelay(){}
	public FragmentHistoryRelay(long id){
		FragmentHistoryRelay.id = id;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loader ids are scoped to this fragment's own LoaderManager, so reusing 2 in the other
		// history fragment does not clash.
		getLoaderManager().initLoader(2, null, this);
	}
	
	@Override
	public Loader<List<HistoryPost>> onCreateLoader(int id, Bundle args) {
		return new HistoryPostLoader(getActivity());
	}
	
	@Override
	public void onLoadFinished(Loader<List<HistoryPost>> loader,
			List<HistoryPost> data) {
		// Results go to the adapter held by Https, not to the historyListAdapter field here.
		Https.ad.setData(data);
	}
	
	@Override
	public void onLoaderReset(Loader<List<HistoryPost>> loader) {
		// An empty list clears the shown history when the loader's data is released.
		Https.ad.setData(new ArrayList<HistoryPost>());
	}
	
	static void setDetailVisible(){
		detLay.setVisibility(View.VISIBLE);
		progBarHistory.setVisibility(View.GONE);
	}
}
