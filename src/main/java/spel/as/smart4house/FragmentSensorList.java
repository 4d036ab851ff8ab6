/*
 * Lists sensors from the content provider through a loader and handles row clicks and context-menu
 * actions. A click reports the row id to the host activity, which onAttach requires to implement
 * OnSensorSelectedListener. The click also records the choice in static fields that other classes
 * read, for example FragmentSettingsInputs reads selectedId. Menu actions read index and
 * selectedId, and choose between swapping fragments into the viewer and starting activities
 * depending on whether the host layout has that container. The loader is restarted on every
 * resume, so the list is re-queried after edits made elsewhere.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class FragmentSensorList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Row id the last context menu was opened on, taken from the adapter's id; onCreateLoader also
	 * reads it.
	 */
	public static long index;
	/**
	 * Viewer container looked up on the host activity; null when the host layout has no such view.
	 */
	static FrameLayout detail;
	/**
	 * -10 marks "nothing selected" and is restored when the selected row is deleted.
	 */
	static public int selectedPosition = -10;

	public static long selectedId;
	public static long editedItemId;
	View v;
	
	/**
	 * Static, so the list and adapter are shared across instances and replaced on each
	 * onCreateView.
	 */
	static ListView listView;
	static MyCursorAdapter dataAdapter;
	
	  
	
	
	OnSensorSelectedListener mCallback;


	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {

		detail=(FrameLayout) getActivity().findViewById(R.id.viewer);
		
		v = inflater.inflate(
		R.layout.list_complete, null);
	
		TextView empty = (TextView) v.findViewById(R.id.empty);
		 listView = (ListView) v.findViewById(R.id.sensorList);
		 // The empty text view is shown in place of the list whenever the adapter has no rows.
		 listView.setEmptyView(empty);
   
         // Must run after listView is assigned, because it sets the adapter on it.
         displayListView();
         registerForContextMenu(listView); 

		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The host is told first; the static selection fields are updated only after the
				// adapter is asked to redraw.
				mCallback.onSensorSelected(id);	
				dataAdapter.notifyDataSetChanged();
				selectedId = id;

				selectedPosition = position;

				// Each new selection resets the detail view to its first tab.
				FragmentDetail.mCurrentTab = 0;
			}
		});
		
	return v;

}
	
	
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){

		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.actions, menu);

		@SuppressWarnings("unused")
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		index = info.id;

		switch (item.getItemId()) {
		

		case R.id.mnu_edit:
			selectedId = info.id;

			EditDialog dialog = new EditDialog();

			Bundle args = new Bundle();
			// The dialog receives the row id under the key "index".
			args.putLong("index", selectedId);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), null);	
			
			break;

		case R.id.mnu_delete:
			String ser;// sensors serial

			MyDatabaseHelper mDbHelper=new MyDatabaseHelper(getActivity());
			SQLiteDatabase db=mDbHelper.getReadableDatabase();

			// Reads the serial of the clicked row; moveToFirst assumes the id matches a row.
			Cursor c = db.query("SensorsMain", new String[] {"serial"}, "_id= ?",
					new String[] {String.valueOf(index)}, null, null, null);
			c.moveToFirst();

			ser = c.getString(c.getColumnIndex("serial"));
			
			// The detail pane is cleared only when the deleted row is the one currently selected.
			if (selectedId == index){

				if (detail != null) 
				{
					FragmentNoSelection noSelFragment = new FragmentNoSelection();
					getFragmentManager().beginTransaction().replace(R.id.viewer, noSelFragment).commit();
				}
				selectedPosition=-10;
			}
			Https conDel=new Https(getActivity());
			// The delete request is identified by the installation id and the sensor serial; the
			// remaining arguments are left null.
			conDel.HttpsSend("delete", Installation.id(getActivity()), ser, null, null, null, null, null,null);
			
			c.close();
		    db.close();
			
			break;

		case R.id.mnu_configure:
			
			MyDatabaseHelper mDbHelperConf=new MyDatabaseHelper(getActivity());
			SQLiteDatabase dbConf=mDbHelperConf.getReadableDatabase();
			detail=(FrameLayout) getActivity().findViewById(R.id.viewer);
			
			
			Cursor cursorSent = dbConf.query("SensorsMain", new String[] {"state"}, "_id= ?",
					new String[] {String.valueOf(index)}, null, null, null);
			cursorSent.moveToFirst();

			cursorSent.getString(cursorSent.getColumnIndex("state"));
			
			cursorSent.close();
			dbConf.close();
			
			
			// No viewer container means a single-pane layout, so the SSID step opens as its own
			// activity.
			if(detail==null){
				Intent intent=new Intent(getActivity(),PutSSIDActivity.class);
			      startActivity(intent);
			}

			else{
				FragmentPustSSID fPut=new FragmentPustSSID();
				getFragmentManager().beginTransaction().replace(R.id.viewer,fPut).commit();
				//remember the last visible detail fragment:
				MainActivity.lastVieweddetail=getFragmentManager().findFragmentById(R.id.viewer);
			}
			
			break;

		default:
			break;
		}
		// Every menu item counts as handled, including ones no case matches.
		return true;
	}



   public interface OnSensorSelectedListener {
        public void onSensorSelected(long selectedSensorId);
    }
   
   @Override
   public void onAttach(Activity activity) {
       super.onAttach(activity);
       
       try {
           // A host that lacks the interface fails here, at attach time, rather than on the first
           // click.
           mCallback = (OnSensorSelectedListener) activity;
       } catch (ClassCastException e) {
           throw new ClassCastException(activity.toString() + " must implement OnSensorSelectedListener");
       }
   }
		  
   	
	@Override
	public void onResume() {
		super.onResume();
	    // Restarting loader 0 discards its previous result and queries again.
	    getLoaderManager().restartLoader(0, null, FragmentSensorList.this);
	}    
   
    private void displayListView() {
    	
            dataAdapter = new MyCursorAdapter(getActivity(), null);
            // The adapter starts with no cursor; rows appear when onLoadFinished swaps one in.
            getLoaderManager().initLoader(0, null, this); 
        listView.setAdapter(dataAdapter);
}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		MyDatabaseHelper mDbHelper=new MyDatabaseHelper(getActivity());
		SQLiteDatabase db=mDbHelper.getReadableDatabase();
		
		Cursor c = db.query("SensorsMain", new String[] {"serial"}, "_id= ?",
				new String[] {String.valueOf(index)}, null, null, null);
		c.moveToFirst();
		
		c.close();
	    db.close();
	    
	    // Loads every row and column of CONTENT_URI_INPUTS with no filter or sort order.
	    CursorLoader cursorLoader = new CursorLoader(getActivity(),
	            MyContentProvider.CONTENT_URI_INPUTS, null, null, null, null);

	    return cursorLoader;
	}





	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands the old cursor back without closing it; the loader owns and closes its
		// cursors.
		dataAdapter.swapCursor(data);
		
		// This text view belongs to another fragment in the activity and is null when that
		// fragment is not shown.
		TextView noSelTextView= (TextView) getActivity().findViewById(R.id.no_selection_textView);
		if(noSelTextView != null) {

			// An empty list blanks the prompt; otherwise it asks the user to pick a sensor.
			if(data.getCount() < 1){
		noSelTextView.setText("");
			    }
			else{
		noSelTextView.setText(R.string.No_Selection);
		}
		}
	    
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		dataAdapter.swapCursor(null);
		
	}
    	
   
}
