/*
 * Builds the edit dialog for one stored device, looked up in the WLDS content provider by the long
 * "index" argument. The secondary, third and fourth name fields are shown only when their stored
 * flag string reads "true"; the third and fourth exist only for digital-input devices, whose flags
 * come from the inputs table. The Save and Cancel handlers are attached in an OnShowListener, so a
 * failed check leaves the dialog open. On Save, the fields are checked in a fixed order and an
 * update is sent through Https. The instance fields carry the flags and names from onCreateDialog
 * to the click handler, and the static indexStr carries the row id to IsSerialInserted.
 */
package spel.as.smart4house;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EditDialog extends DialogFragment {
	/**
	 * Row id of the device being edited, as text. Because it is static, every instance shares it
	 * and the dialog created last sets it; IsSerialInserted uses it to skip that row.
	 */
	public static String indexStr;
	EditText name3;
	EditText name4;
	/**
	 * Set at save time from the fields, or from the stored title, and passed to the update
	 * request.
	 */
	String secProbeName, thirdProbeName,fourthProbeName;
	/**
	 * Raw flag strings from the inputs table. Boolean.valueOf counts only "true" (any case) as
	 * true, so null or any other text hides the field.
	 */
	String thirdProbeFromDb, fourthProbeFromDb;


	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.add_edit_wld, null);
		// The buttons get null listeners here so the default click handling does not dismiss the
		// dialog before validation; the real handlers are set in onShow.
		final AlertDialog builder = new AlertDialog.Builder(getActivity())
				.setTitle("Edit")
				.setPositiveButton(R.string.ButtonSave, null)
				.setNegativeButton(R.string.ButtonCancel, null).setView(view)
				.create();

		final EditText name = (EditText) view.findViewById(R.id.editTextName);
		final EditText serial = (EditText) view.findViewById(R.id.editTextSerial);
	
		// If the argument is missing, getLong returns 0, and the query then looks for _id 0.
		long index = this.getArguments().getLong("index");
		indexStr = String.valueOf(index);
		Cursor cc = getActivity()
				.getContentResolver()
				.query(MyContentProvider.CONTENT_URI_WLDS,
						new String[] { "title", "serial","sec_probe","sec_title","type" }, "_id=?",
						new String[] { indexStr }, null);

		// The reads below assume the query matched a row; on an empty cursor moveToFirst returns
		// false and getString throws.
		cc.moveToFirst();
		String nameFromDb = cc.getString(cc.getColumnIndex("title"));
		final String serialFromDb = cc.getString(cc.getColumnIndex("serial"));
		final String secProbeFromDb = cc.getString(cc.getColumnIndex("sec_probe"));
	
		final EditText nameSec = (EditText) view
				.findViewById(R.id.editTextNameSecondary);
		final String nameFromDbSec = cc.getString(cc.getColumnIndex("sec_title"));
		final String type = cc.getString(cc.getColumnIndex("type"));
	
		cc.close();
		// Only when sec_probe is "true" (any case) is the secondary name row made visible and
		// filled with sec_title.
		if (Boolean.valueOf(secProbeFromDb)) {

			final TextView labelNameSec = (TextView) view
					.findViewById(R.id.textViewSecondary);
			nameSec.setVisibility(View.VISIBLE);
			labelNameSec.setVisibility(View.VISIBLE);
			
			LinearLayout l = (LinearLayout) view.findViewById(R.id.AddName1);
			if (l != null) {
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            l.setLayoutParams(lp);}
			
			nameSec.setText(nameFromDbSec);
			
			

		}

		name.setText(nameFromDb);
		// Puts the cursor at the end of the loaded name.
		name.setSelection(nameFromDb.length());
		serial.setText(serialFromDb);
		

		// The third and fourth fields are looked up only for digital-input devices, which is why
		// name3 and name4 are fields that stay null otherwise.
		if (type.equals(DeviceType.DigitalInputs))
		{
			
			name3 = (EditText) view.findViewById(R.id.editTextNameThird);		
			name4 = (EditText) view.findViewById(R.id.editTextNameFourth);
			
			final TextView labelNameFirst =(TextView) view.findViewById(R.id.textView1);
			labelNameFirst.setText(R.string.Input1);
			final TextView labelNameSecond =(TextView) view.findViewById(R.id.textViewSecondary);
			labelNameSecond.setText(R.string.Input2);
			final TextView labelNameThird =(TextView) view.findViewById(R.id.textViewThird);

			final TextView labelNameFourth =(TextView) view.findViewById(R.id.textViewFourth);

			// Same id, used here as sensor_id, so the inputs row belongs to the device being
			// edited.
			Cursor cDigSettings = getActivity()
					.getContentResolver()
					.query(MyContentProvider.CONTENT_URI_INPUTS,
							new String[] { "third_probe", "four_probe", "third_title", "four_title" }, "sensor_id=?",
							new String[] { indexStr }, null);

			cDigSettings.moveToFirst();
			thirdProbeFromDb = cDigSettings.getString(cDigSettings.getColumnIndex("third_probe"));
			fourthProbeFromDb = cDigSettings.getString(cDigSettings.getColumnIndex("four_probe"));

			if (Boolean.valueOf(thirdProbeFromDb)) {
				name3.setVisibility(View.VISIBLE);
				labelNameThird.setVisibility(View.VISIBLE);
				thirdProbeName = cDigSettings.getString(cDigSettings.getColumnIndex("third_title"));
				name3.setText(thirdProbeName);	
			} else {
				// GONE rather than INVISIBLE, so the hidden rows take no space in the layout.
				name3.setVisibility(View.GONE);
				labelNameThird.setVisibility(View.GONE);
			}
			if (Boolean.valueOf(fourthProbeFromDb)) {
				name4.setVisibility(View.VISIBLE);
				labelNameFourth.setVisibility(View.VISIBLE);
				fourthProbeName = cDigSettings.getString(cDigSettings.getColumnIndex("four_title"));
				name4.setText(fourthProbeName);	
			} else {
				name4.setVisibility(View.GONE);
				labelNameFourth.setVisibility(View.GONE);
			}
			cDigSettings.close();
			
			
		}
		
		
	

		builder.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// getButton returns the buttons only once the dialog is shown, which is why this
				// is done inside onShow.
				Button but = builder.getButton(AlertDialog.BUTTON_POSITIVE);
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// For digital inputs, the third and then the fourth name are checked
						// first. An empty name highlights that field and returns, keeping the
						// dialog open.
						if (type.equals(DeviceType.DigitalInputs))
						{
							
							if(Boolean.valueOf(thirdProbeFromDb)) {
								thirdProbeName = name3.getText().toString();
								if (name3.getText().toString().length() == 0) {
									inputMistake(name3);
									name3.requestFocus();
									Toast.makeText(getActivity(),
											"Name must has at least 1 character",Toast.LENGTH_LONG).show();
									return;
								}
								
							}
							
							if(Boolean.valueOf(fourthProbeFromDb)) {
								fourthProbeName = name4.getText().toString();
								if (name4.getText().toString().length() == 0) {
									inputMistake(name4);
									name4.requestFocus();
									Toast.makeText(getActivity(),
											"Name must has at least 1 character",Toast.LENGTH_LONG).show();
									return;
								}
								
							}
													
						}
						 // With a secondary probe, the checks run in order: name, secondary name,
						 // serial length, serial already used. Only the first failure is reported.
						 // For example, serial "ABC" has length 3, not 12, so it fails the length
						 // check before any lookup.
						 if (Boolean.valueOf(secProbeFromDb)) {
							secProbeName = nameSec.getText().toString();
							if (name.getText().toString().length() == 0){
								inputMistake(name);
								name.requestFocus();
								Toast.makeText(getActivity(),
										"Name must has at least 1 character",Toast.LENGTH_LONG).show();
								
							}
							
							else if(nameSec.getText().toString().length() == 0){
								inputMistake(nameSec);
								nameSec.requestFocus();
								Toast.makeText(getActivity(),
										"Name must has at least 1 character",Toast.LENGTH_LONG).show();
							}

							else if(serial.getText().toString().length() != 12){
								inputMistake(serial);
								serial.requestFocus();
								Toast.makeText(getActivity(),
										"Serial must has 12 characters",Toast.LENGTH_LONG).show();
							}
							
							else if(IsSerialInserted(serial.getText().toString())){ 
							inputMistake(serial);
							serial.requestFocus();
							Toast.makeText(getActivity(),
									"Serial is already inserted", Toast.LENGTH_LONG)
									.show();}
							else{
								// Which request is sent depends on type. serialFromDb is passed as
								// the device's current serial alongside the new uppercased one,
								// and the secondary flag goes as "1" or "0".
								Https conJoin = new Https(getActivity());
								if (type.equals(DeviceType.WaterLeakDetector) || type.equals(DeviceType.Thermometer)||type.equals(DeviceType.Relay) )
								{
									conJoin.HttpsSend("update", Installation
											.id(getActivity()), serial.getText()
											.toString().toUpperCase(), name.getText()
											.toString(), MainActivity.regId, serialFromDb,"noUser",
											secProbeFromDb.equals("true") ? "1" : "0" ,secProbeName);
									
								}
								else if (type.equals(DeviceType.DigitalInputs))
								{
									// The digital-input request adds the third and fourth flags
									// and names, built the same way as the secondary ones.
									conJoin.HttpsInputs("updateInputs", Installation
											.id(getActivity()), serial.getText()
											.toString().toUpperCase(), name.getText()
											.toString(), MainActivity.regId, serialFromDb,
											secProbeFromDb.equals("true") ? "1" : "0" ,secProbeName,
											thirdProbeFromDb.equals("true") ? "1" : "0" ,thirdProbeName,
											fourthProbeFromDb.equals("true") ? "1" : "0" ,fourthProbeName);						
								}

				
							builder.dismiss();
									
							
							}
				
							
						} 
						else
						{
							// Without a secondary probe, the stored secondary title is sent back
							// unchanged.
							secProbeName = nameFromDbSec;
							if (name.getText().toString().length() == 0){
								inputMistake(name);
								name.requestFocus();
								Toast.makeText(getActivity(),
										"Name must has at least 1 character",Toast.LENGTH_LONG).show();
								
							}
						
							else if(serial.getText().toString().length() != 12){
								inputMistake(serial);
								serial.requestFocus();
								Toast.makeText(getActivity(),
										"Serial must has 12 characters",Toast.LENGTH_LONG).show();
							}
							else if(IsSerialInserted(serial.getText().toString())){ 
								inputMistake(serial);
								serial.requestFocus();
								Toast.makeText(getActivity(),
										"Serial is already inserted", Toast.LENGTH_LONG)
										.show();}
							else{
								Https conJoin = new Https(getActivity());
								// This list also includes Undefined, unlike the matching list in
								// the secondary-probe branch.
								if (type.equals(DeviceType.WaterLeakDetector) ||type.equals(DeviceType.Undefined) ||type.equals(DeviceType.Thermometer)||type.equals(DeviceType.Relay) )
								{
									conJoin.HttpsSend("update", Installation
											.id(getActivity()), serial.getText()
											.toString().toUpperCase(), name.getText()
											.toString(), MainActivity.regId, serialFromDb,"noUser",
											secProbeFromDb.equals("true") ? "1" : "0" ,secProbeName);
									
								}
								else if (type.equals(DeviceType.DigitalInputs))
								{
									conJoin.HttpsInputs("updateInputs", Installation
											.id(getActivity()), serial.getText()
											.toString().toUpperCase(), name.getText()
											.toString(), MainActivity.regId, serialFromDb,
											secProbeFromDb.equals("true") ? "1" : "0" ,secProbeName,
											thirdProbeFromDb.equals("true") ? "1" : "0" ,thirdProbeName,
											fourthProbeFromDb.equals("true") ? "1" : "0" ,fourthProbeName);						
								}

								
								builder.dismiss();}
						}
						
						
						
												
					}

				});

				// Cancel only closes the dialog; nothing is written or sent.
				Button but2 = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
				but2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						builder.dismiss();

					}

				});

			}

			
		});

		
		return builder;

	}

	/**
	 * Counts rows in SensorsMain with the same uppercased serial but a different _id, so keeping a
	 * device's own serial is not a clash. For example, editing row 5 with its current serial
	 * matches only row 5, which is excluded, and the method returns false. The cursor and database
	 * are closed on both paths.
	 */
	boolean IsSerialInserted(String ser){
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("SensorsMain", new String[] { "_id" },
				"serial= ? AND _id!= ?", new String[]{ser.toUpperCase(),indexStr}, null, null, null);
		
		if (c.getCount() == 0) {
			c.close();
			db.close();
			return false;
		} else {
			c.close();
			db.close();
			return true;
		}
		
	}
	/**
	 * Shows the error background on the field, then restores the normal background 650 ms later.
	 * new Handler() binds to the calling thread's looper, which is the UI thread when called from
	 * the click handler.
	 */
	void inputMistake(final EditText edt) {
	 
		edt.setBackgroundResource(R.drawable.selector_err);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				edt.setBackgroundResource(R.drawable.selector_ok);
			}
		}, 650);


}}
