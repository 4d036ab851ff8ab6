/*
 * Shows a dialog that asks for a name for an extra probe or input on the selected sensor. On save
 * it marks that probe as enabled through the content provider and sends the change to the server
 * through Https. The "number" argument chooses the title, which row and column are flagged, and
 * which Https request is sent, while nameFromDb and serialFromDb identify the device in that
 * request. The buttons are wired in the show listener so that Save can keep the dialog open while
 * the name is empty. FragmentSensorList.selectedId must hold the row id of the sensor being
 * edited.
 */
package spel.as.smart4house;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SecondAddDialog extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with a null parent because the AlertDialog provides the container through
		// setView.
		View view = getActivity().getLayoutInflater().inflate(R.layout.sec_probe_add, null);

		// Stays null when "number" matches none of the four input types, which gives a dialog
		// without a title.
		String title = null;
		// Installation id, sent as the first identifier in every server request built below.
		String idn = Installation.id(getActivity());
		final String nameFromDb = getArguments().getString("nameFromDb");
		final String serialFromDb = getArguments().getString("serialFromDb");		
		// Must not be null, since equals is called on it before anything else.
		final String inputNumber = getArguments().getString("number");

		/**
		 * Choosing title by input number
		 */
		if (inputNumber.equals(InputType.secobndaryProbeWLD)){
			// The leak detector's secondary probe and the thermometer's second input share the
			// same title.
			title = getResources().getString(R.string.SecondProbe);
		}else if (inputNumber.equals(InputType.secondInputTherm)){
			title = getResources().getString(R.string.SecondProbe);
		}else if (inputNumber.equals(InputType.thirdInputTherm)){
			title = getResources().getString(R.string.ThirdProbe);
		}else if (inputNumber.equals(InputType.fourthInputTherm)){
			title = getResources().getString(R.string.FourthProbe);
		}


		// Create the AlertDialog object and return it
		final AlertDialog builder = new AlertDialog.Builder(getActivity())
		.setView(view)
		.setTitle(title)
		.setPositiveButton(R.string.ButtonSave, null)
		.setNegativeButton(R.string.ButtonCancel, null)
		.create();


		final EditText nameNewProbe = (EditText) view.findViewById(R.id.editTextName);		
		// The builder gets null button listeners and the real ones are set here, because getButton
		// returns null until the dialog is shown. Replacing the button's own click listener stops
		// Save from closing the dialog automatically.
		builder.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {		

				Button but = builder.getButton(AlertDialog.BUTTON_POSITIVE);
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With an empty name the field flashes the error background, goes back to
						// normal after 650 ms, takes focus and shows a toast, and the dialog stays
						// open.
						if (nameNewProbe.getText().toString().length() == 0) {
							nameNewProbe.setBackgroundResource(R.drawable.selector_err);
							// The Handler is created in a click callback, on the UI thread, so the
							// delayed background reset also runs on that thread.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									nameNewProbe.setBackgroundResource(R.drawable.selector_ok);
								}
							},650);

							nameNewProbe.requestFocus();
							Toast.makeText(getActivity(), "Name must has at least 1 character", Toast.LENGTH_LONG).show();
						}else{
							ContentValues val = new ContentValues();
							Https conProbe = new Https(getActivity(), inputNumber);

							// Thermometer inputs: the current flags and titles of the other inputs
							// are read so that the request describes all three extra inputs, with
							// only the one being added replaced by "1" and the new name.
							if (!inputNumber.equals(InputType.secobndaryProbeWLD)){
								SQLiteDatabase db2 =  new MyDatabaseHelper(getActivity()).getReadableDatabase();
								//get inputs info from DataBSe
								Cursor c = getActivity().getContentResolver()
										.query(MyContentProvider.CONTENT_URI_INPUTS, null, SensorsDb.KEY_ROWID +"= ?", 
												new String[] {String.valueOf(FragmentSensorList.selectedId)}, null);
								// Positions the cursor on the row matched by selectedId, and every
								// getString below reads from it.
								c.moveToFirst();

								if (inputNumber.equals(InputType.secondInputTherm)){
									// sec_probe is a column of the main sensor table in SensorsDb,
									// so it is updated by _id. third_probe and four_probe belong
									// to the inputs settings table and are matched on sensor_id.
									val.put(SensorsDb.KEY_SEC_PROBE, "true");	
									getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, val, SensorsDb.KEY_ROWID + "=" 
											+ FragmentSensorList.selectedId, null);
									// After regId and serial come three (flag, title) pairs for
									// the second, third and fourth inputs, where a stored "true"
									// becomes "1" and anything else, null included, becomes "0".
									// For example, adding the second input while the third is
									// enabled and the fourth is not sends "1", name, "1",
									// thirdTitle, "0", fourTitle.
									conProbe.HttpsInputs("updateInputs", idn, serialFromDb, nameFromDb, 
											MainActivity.regId, serialFromDb, "1", nameNewProbe.getText().toString(), 
											("true".equals(c.getString(c.getColumnIndex(SensorsDb.KEY_THIRD_PROBE))))?"1":"0" , c.getString(
															c.getColumnIndex(SensorsDb.KEY_THIRD_TITLE)), ("true".equals(c.getString(c.getColumnIndex(SensorsDb.KEY_FOUR_PROBE))))?"1":"0", 
																			c.getString(c.getColumnIndex(SensorsDb.KEY_FOUR_TITLE)));

								}else if (inputNumber.equals(InputType.thirdInputTherm)){
									val.put(SensorsDb.KEY_THIRD_PROBE, "true");	
									getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, val,
											SensorsDb.KEY_SENSOR_ID +"=" 
													+ FragmentSensorList.selectedId, null);
									// Same layout, except that the third pair comes from the
									// dialog.
									conProbe.HttpsInputs("updateInputs", idn, serialFromDb, nameFromDb, 
											MainActivity.regId, serialFromDb, 
											("true".equals(c.getString(c.getColumnIndex(SensorsDb.KEY_SEC_PROBE))))?"1":"0"
															, c.getString(c.getColumnIndex(SensorsDb.KEY_SEC_TITLE))
																	,"1", nameNewProbe.getText().toString(),
																	("true".equals(c.getString(c.getColumnIndex(SensorsDb.KEY_FOUR_PROBE))))?"1":"0", c.getString(c.getColumnIndex(SensorsDb.KEY_FOUR_TITLE)));
								}else if (inputNumber.equals(InputType.fourthInputTherm)){
									val.put(SensorsDb.KEY_FOUR_PROBE, "true");	
									getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, val,
											SensorsDb.KEY_SENSOR_ID +"=" 
													+ FragmentSensorList.selectedId, null);
									// Same layout, except that the fourth pair comes from the
									// dialog.
									conProbe.HttpsInputs("updateInputs", idn, serialFromDb, nameFromDb, 
											MainActivity.regId, serialFromDb, 
											("true".equals(c.getString(c.getColumnIndex(SensorsDb.KEY_SEC_PROBE))))?"1":"0",c.getString(c.getColumnIndex(SensorsDb.KEY_SEC_TITLE)),
													("true".equals(c.getString(c.getColumnIndex(SensorsDb.KEY_THIRD_PROBE))))?"1":"0",c.getString(
																	c.getColumnIndex(SensorsDb.KEY_THIRD_TITLE)), "1", nameNewProbe.getText().toString());
								}
								// Closed only after all three branches have finished reading
								// columns.
								c.close();
								db2.close();

							}else{
								// Secondary probe of a leak detector or relay: sec_probe is
								// flagged on the main row and the shorter "update" request is sent
								// with "noUser", "1" and the new name.
								val.put(SensorsDb.KEY_SEC_PROBE, "true");	
								getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, val, SensorsDb.KEY_ROWID + "=" 
										+ FragmentSensorList.selectedId, null);
								conProbe.HttpsSend("update", idn, serialFromDb, nameFromDb, 
										MainActivity.regId, serialFromDb, "noUser", "1", 
										nameNewProbe.getText().toString());
							}
							//final adding
							builder.dismiss();	
						}
					}
				});

				// Runs on cancel(), including the Cancel button below, and resets the checkbox
				// that opened the dialog: the leak detector's or the relay's second box. For a
				// Thermometer only checkTherm is reset. The input checkboxes are reset only for other
				// device types.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (inputNumber.equals(InputType.secobndaryProbeWLD)){

							if (MainActivity.selectedType.equals(DeviceType.WaterLeakDetector)){
								FragmentSettingsWld.checkWld.setChecked(false);
							} else if (MainActivity.selectedType.equals(DeviceType.Relay)){
								FragmentSettingsRelay.checkSecRelay.setChecked(false);
							}
						}
						if (MainActivity.selectedType.equals(DeviceType.Thermometer)){
							FragmentSettingsTherm.checkTherm.setChecked(false);
						}else if (inputNumber.equals(InputType.secondInputTherm)){

							FragmentSettingsInputs.checkSecondInputs.setChecked(false);			  
						}else if (inputNumber.equals(InputType.thirdInputTherm)){
							FragmentSettingsInputs.checkThird.setChecked(false);
						}else if (inputNumber.equals(InputType.fourthInputTherm)){
							FragmentSettingsInputs.checkFourth.setChecked(false);
						}
					}
				});

				Button but2 = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
				but2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Goes through cancel() instead of dismiss() so that the onCancel listener
						// runs.
						builder.cancel();
					}
				});
			}
		});

		// Returning the AlertDialog lets DialogFragment manage its showing and restoring.
		return builder;
	}
}
