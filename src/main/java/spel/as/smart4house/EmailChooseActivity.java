/*
 * Shows every row of the WLDS content provider in a ListView through ChooseDeviceAdapter. The one
 * cursor the activity queries is kept in curss2 while the adapter reads from it.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class EmailChooseActivity extends Activity {

	/**
	 * Static, so the list and adapter are shared across instances and point to the ones most
	 * recently created.
	 */
	static ListView listView;
	static ChooseDeviceAdapter dataAdapter;
	Cursor curss2;
	View v ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_choose);
		listView = (ListView) findViewById(R.id.chooseDeviceList);
		
		displayListView();	


		
	}
		private void displayListView() {

			// A null projection returns every column, so the adapter can read any column it needs.
			curss2 = getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, null, null,
					null, null);
			curss2.moveToFirst();
			try {
			dataAdapter = new ChooseDeviceAdapter(this,
					curss2);}
			catch (Exception e){
				Log.e("err",e.toString());
			}
			dataAdapter = new ChooseDeviceAdapter(this,
						curss2);
			listView.setAdapter(dataAdapter);
			

		}

		/**
		 * The cursor is queried only in onCreate, so it stays open while the list uses it.
		 */
		@Override
		protected void onDestroy(){
			super.onDestroy();
			curss2.close();		
		}
	}
