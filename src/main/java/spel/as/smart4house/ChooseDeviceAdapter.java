/*
 * Binds device rows from a cursor to list items that show a combined name and a checkbox for email
 * notifications. bindView joins the row's title with its secondary title and, for digital-input
 * devices, with extra titles read from InputsSettings. Toggling the checkbox sends the new setting
 * through Https. Rows fall into three view types by device type code, and getViewTypeCount must
 * stay equal to that number.
 */
package spel.as.smart4house;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ChooseDeviceAdapter extends CursorAdapter {

	LayoutInflater mInflater;

	public ChooseDeviceAdapter(Context context, Cursor c) {
		// Flag 0 registers no content observer and sets no auto-requery, so the adapter shows only
		// what the given cursor holds.
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.custom_view_choose_dev_mail, parent,
				false);
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		
		String secProbe = cursor.getString(cursor.getColumnIndex("sec_probe"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		
				
		final TextView dName = (TextView) view.findViewById(R.id.chooseDeviceName);	
		// sec_probe must be exactly "true", since String.equals is case-sensitive. In that case,
		// title "Kitchen" and sec_title "Tap" show as "Kitchen, Tap".
		if (secProbe.equals("true")){
			String title = cursor.getString(cursor.getColumnIndex("title"));
			
			String secTitle = cursor.getString(cursor.getColumnIndex("sec_title"));
			
			dName.setText(title + ", " + secTitle);
		}
		else {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			dName.setText(title);
		}
		
		if (type.equals(DeviceType.DigitalInputs)) {
			
			String thirdTitle;
			String fourthTitle;
			
			MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
	    	SQLiteDatabase db = dbHelper.getReadableDatabase();

	    	// For digital inputs, extra titles come from the InputsSettings row whose sensor_id is
	    	// this row's _id. The third and fourth titles are added only when their input is on.
	    	Cursor c2 = db.query("InputsSettings", new String[] { "third_probe", "four_probe", "third_title", "four_title" }, "sensor_id= ?", new String[] { cursor.getString(cursor.getColumnIndex("_id")) }, null , null, null);
        	c2.moveToFirst();
        	
        	String thirdProbe = c2.getString(c2.getColumnIndex("third_probe"));
        	String fourthProbe = c2.getString(c2.getColumnIndex("four_probe"));
        	
        	// parseBoolean ignores case and treats null as false, so "TRUE" adds the title and
        	// null does not.
        	if (Boolean.parseBoolean(thirdProbe)) {
        		thirdTitle = c2.getString(c2.getColumnIndex("third_title"));
        		dName.setText(dName.getText() + ", " + thirdTitle);
        	}
        	
        	if (Boolean.parseBoolean(fourthProbe)) {
        		fourthTitle = c2.getString(c2.getColumnIndex("four_title"));
        		dName.setText(dName.getText() + ", " + fourthTitle);
			}
			c2.close();
			dbHelper.close();
		}
		
		// Captured as final so the listener sends the serial of the row it was bound to, not
		// whatever row the shared cursor points at later.
		final String serial = cursor.getString(cursor.getColumnIndex("serial"));
		
		final CheckBox chk = (CheckBox) view.findViewById(R.id.chooseDeviceAllowEmailsCheck);
		// Boolean.valueOf gives true only for "true" in any case. Null or any other text leaves
		// the box unchecked. A reused row's listener is dropped first, so binding sends nothing.
		chk.setOnCheckedChangeListener(null);
		chk.setChecked(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("email_not"))));
				
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				Https conSendNotif = new Https(context);
	            // Sends "updateEmailNotif" with the serial, this installation's id, and "1" when
	            // checked or "0" when unchecked.
	            conSendNotif.HttpsSendEm("updateEmailNotif", serial, Installation.id(context), (isChecked ? "1" : "0"));

			}
		});

		
	}
	
	/**
	 * Type codes 0, 1, 3 and 4 map to view type 0, DigitalInputs to 1, and any other code to 2.
	 * Results must stay within 0 to getViewTypeCount() minus one.
	 */
	private int getItemViewType(Cursor cursor) {
	    
		String type = cursor.getString(cursor.getColumnIndex("type"));
		
		if (type.equals(DeviceType.WaterLeakDetector) || type.equals(DeviceType.Relay) || type.equals(DeviceType.Thermometer) || type.equals(DeviceType.Undefined)) {
			return 0;
		}
		else if (type.equals(DeviceType.DigitalInputs)) {
			return 1;
		} else {
			return 2;
		}
	
	}

	/**
	 * getItem moves the adapter's cursor to the given position and returns it, so this call
	 * changes the cursor's current row.
	 */
	public int getItemViewType(int position) {
		    
		Cursor cursor = (Cursor) getItem(position);
		   
		return getItemViewType(cursor);

	}

	public int getViewTypeCount() {
		return 3;
	}

}
