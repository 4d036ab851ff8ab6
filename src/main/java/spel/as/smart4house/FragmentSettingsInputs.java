/*
 * Edits the second, third and fourth probe inputs of the sensor chosen in FragmentSensorList
 * (selectedId). onCreateView reads that row and checks each box whose stored flag is "true". Each
 * box's listener re-reads the row. If that input has no title and the box was just checked, the
 * listener opens SecondAddDialog to add it. If the input has a title, the listener sends an
 * "updateInputs" request encoding all three inputs as "1"/"0". In every case it stores the box's
 * new state as "true"/"false". The static flag probesChangedByUser lets static setters change
 * boxes without the listener doing its work.
 */
package spel.as.smart4house;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class FragmentSettingsInputs extends Fragment {

	
	Cursor cursorSensorInputs=null;
	String secNameFromDb;
	String thirdNameFromDb;
	String fourthNameFromDb;
	/**
	 * Raw stored flag strings from the latest listener read; only the listeners assign them, and
	 * the static setter reads them.
	 */
	static String secInputFromDb;
	static String thirdInputFromDb;
	static String fourthInputFromDb;
	View v;

	/**
	 * Static so the static setters can reach them; they point at the views from the most recent
	 * onCreateView.
	 */
	static CheckBox checkSecondInputs,checkThird,checkFourth,checkEmailNotfs;
	
	/**
	 * While false, a listener skips its query, request and store, then sets this back to true, so
	 * one false suppresses exactly one callback.
	 */
	static boolean probesChangedByUser = true;
	static boolean emailNotfsChangedByUser=true;

	 @Override	
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	                            Bundle savedInstanceState) {
	       
	     v = inflater.inflate(
	                R.layout.inputs_settings, container, false);
	    
	     checkSecondInputs=(CheckBox)v.findViewById(R.id.checkBoxProbeInputs2);
	     checkThird=(CheckBox)v.findViewById(R.id.checkBoxProbeInputs3);
	     checkFourth=(CheckBox)v.findViewById(R.id.checkBoxProbeInputs4);
	     
	     cursorSensorInputs=getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_INPUTS, null, "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
	     cursorSensorInputs.moveToFirst();
	     
	     // Final because the listeners capture them; they are read once, when the view is created.
	     final String serialFromDb = cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("serial"));
	     final String nameFromDb = cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("title"));
	     secNameFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("sec_title"));
	     thirdNameFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("third_title"));
	     fourthNameFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("four_title"));
	     
	     // parseBoolean is false for null and for anything but "true" (ignoring case), so a
	     // missing flag leaves the box unchecked.
	     if(Boolean.parseBoolean(cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("third_probe")))){ 
	    	checkThird.setChecked(true);
		   }
	     if(Boolean.parseBoolean(cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("sec_probe")))){ 
	    	checkSecondInputs.setChecked(true);
		   }
	     if(Boolean.parseBoolean(cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("four_probe")))){ 
	    	checkFourth.setChecked(true);
		   }
	     
	     // Boxes are set before the listeners are attached, so the initial state does not fire
	     // them.
	     cursorSensorInputs.close();
	     
	     checkSecondInputs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(probesChangedByUser){

						 cursorSensorInputs=getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_INPUTS, null, "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
					     cursorSensorInputs.moveToFirst();
					     
					     secNameFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("sec_title"));
					     secInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("sec_probe"));
					     thirdInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("third_probe"));
					     fourthInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("four_probe"));
					     
						// A null title means this input has not been set up. Checking the box
						// opens the add dialog; unchecking it only stores the flag.
						if(secNameFromDb==null){
							if(isChecked)
							{
								SecondAddDialog dialog = new SecondAddDialog();

								Bundle args = new Bundle();
								args.putString("nameFromDb",nameFromDb);
								args.putString("serialFromDb",serialFromDb);
								// The "number" argument tells the dialog which input it is adding.
								args.putString("number",InputType.secondInputTherm);
								
								dialog.setArguments(args);
								dialog.show(getFragmentManager(), null);
							}
						}
						else
						{
							String probe;

							if(isChecked) probe="1"; else probe="0";

							// The request goes out on uncheck, or on check when the stored flag is
							// not already "true". For example, stored "true" and checked sends
							// nothing; stored "true" and unchecked sends "0".
							if(!isChecked || !Boolean.valueOf(secInputFromDb))
							{
								// Missing states count as off, so the equals calls below cannot
								// fail. For example, a null third flag is sent as "0".
								if(thirdInputFromDb==null)
								{
									thirdInputFromDb="false";
								}
								if(fourthInputFromDb==null)
								{
									fourthInputFromDb="false";
								}
								
								Https conProbe=new Https(getActivity());
								// Field order is: action, installation id, serial, name,
								// registration id, serial, and then flag and title for the second,
								// third and fourth inputs. This box's new state replaces the
								// stored one in its own slot.
								conProbe.HttpsInputs("updateInputs",Installation.id(getActivity()), serialFromDb, nameFromDb,
										MainActivity.regId,serialFromDb, probe,
										secNameFromDb,(thirdInputFromDb.equals("true"))? "1":"0",thirdNameFromDb
										,(fourthInputFromDb.equals("true"))? "1":"0",fourthNameFromDb);	
							}
						}
						
					     // The flag is stored whether a request was sent, the dialog was opened,
					     // or neither happened. It is written as "true"/"false", the form parsed
					     // at creation.
					     ContentValues val = new ContentValues();
					     val.put("sec_probe",String.valueOf(isChecked));
					     
					     // The second input is written through CONTENT_URI_WLDS keyed by _id,
					     // while the other two use CONTENT_URI_INPUTS_SETTINGS keyed by sensor_id.
					     getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, val, "_id="+ String.valueOf(FragmentSensorList.selectedId), null);
					     
					     cursorSensorInputs.close();	
					}
					
					// Reset even when the work was skipped, so only one change is suppressed.
					probesChangedByUser = true;
				}
			});
	    
	     checkThird.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(probesChangedByUser){
					   // Same flow as the second input's listener; only this input's title is
					   // re-read, while all three flags are refreshed.
					   cursorSensorInputs=getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_INPUTS, null, "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
					   cursorSensorInputs.moveToFirst();
				     
				     thirdNameFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("third_title"));
				     secInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("sec_probe"));
				     thirdInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("third_probe"));
				     fourthInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("four_probe"));
				     
					if(thirdNameFromDb==null)
					{	
						if(isChecked)
						{
							SecondAddDialog dialog = new SecondAddDialog();

							Bundle args = new Bundle();
							args.putString("nameFromDb",nameFromDb);
							args.putString("serialFromDb",serialFromDb);
							args.putString("number",InputType.thirdInputTherm);
							
							dialog.setArguments(args);
							dialog.show(getFragmentManager(), null);
						}
					}
					else
					{
						String probe;
						if(isChecked){probe="1";} else{probe="0";}

						// Re-checking an input already stored as "true" sends nothing.
						if(!isChecked || !Boolean.valueOf(thirdInputFromDb))
						{
							// Missing states count as off, as in the second input's listener.
							if(secInputFromDb==null) secInputFromDb="false";
							if(fourthInputFromDb==null) fourthInputFromDb="false";
							
							Https conProbe=new Https(getActivity());
							
							// This box's new state fills the third-input slot; the second and
							// fourth come from the stored flags.
							conProbe.HttpsInputs("updateInputs",Installation.id(getActivity()), serialFromDb, nameFromDb,
									MainActivity.regId,serialFromDb,(secInputFromDb.equals("true"))? "1":"0",
									secNameFromDb, probe,thirdNameFromDb,(fourthInputFromDb.equals("true"))? "1":"0",
									fourthNameFromDb);
						}
					}
					
				     ContentValues val = new ContentValues();
				     val.put("third_probe",String.valueOf(isChecked));			     
				     // The id is concatenated into the selection rather than bound as an argument.
				     getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, val, "sensor_id="+ String.valueOf(FragmentSensorList.selectedId), null);			     
				     cursorSensorInputs.close();	
					}
				probesChangedByUser = true;	
				}
			});
	     
	     checkFourth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(probesChangedByUser){
					     // Same flow for the fourth input, which fills the last flag slot of the
					     // request.
					     cursorSensorInputs=getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_INPUTS, null, "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
					     cursorSensorInputs.moveToFirst();
					     
					     fourthNameFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("four_title"));
					     secInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("sec_probe"));
					     thirdInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("third_probe"));
					     fourthInputFromDb= cursorSensorInputs.getString(cursorSensorInputs.getColumnIndex("four_probe"));
					     
						if(fourthNameFromDb==null)
						{	
							if(isChecked)
							{
								SecondAddDialog dialog = new SecondAddDialog();

								Bundle args = new Bundle();
								args.putString("nameFromDb",nameFromDb);
								args.putString("serialFromDb",serialFromDb);
								args.putString("number",InputType.fourthInputTherm);
								dialog.setArguments(args);
								dialog.show(getFragmentManager(), null);
							}
						}
						else
						{
							String probe;
							if(isChecked){probe="1";} else{probe="0";}
							if(!isChecked || !Boolean.valueOf(fourthInputFromDb))
							{
								// Nulls become "false" so both equals tests below are safe.
								if(secInputFromDb==null) secInputFromDb="false";
								if(thirdInputFromDb==null) thirdInputFromDb="false";
								Https conProbe=new Https(getActivity());
								conProbe.HttpsInputs("updateInputs",Installation.id(getActivity()), serialFromDb, nameFromDb,
										MainActivity.regId,serialFromDb,(secInputFromDb.equals("true"))? "1":"0"
										,secNameFromDb,(thirdInputFromDb.equals("true"))? "1":"0",
										thirdNameFromDb,probe,fourthNameFromDb);
							}
						}
					     ContentValues val = new ContentValues();
					     val.put("four_probe",String.valueOf(isChecked));
					     
					     // Here the id is bound as a selection argument.
					     getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, val, "sensor_id=?",new String[]{String.valueOf(FragmentSensorList.selectedId)});
					     cursorSensorInputs.close();	
					}
				probesChangedByUser = true;	
				
				}
			});

		return v;
	 }
	
	 
	 @Override
	 public void onPause() {
	 	super.onPause();
	 }
	

	/**
	 * Only clears probesChangedByUser, so the next probe box change made from code skips the
	 * listener's work.
	 */
	static void setProbesCheckBoxes(String checked){
			
		probesChangedByUser = false;

	}
	/**
	 * Sets each box checked unless its source value equals "1". The probe boxes compare against
	 * the cached input strings, which must be non-null, so a listener must have run before this is
	 * called.
	 */
	static void setEmailNotfsCheckBox(String checked){
		
		emailNotfsChangedByUser=false;

		checkEmailNotfs.setChecked(!(checked.equals("1")));
		checkSecondInputs.setChecked(!secInputFromDb.equals("1"));
		checkThird.setChecked(!thirdInputFromDb.equals("1"));
		checkFourth.setChecked(!fourthInputFromDb.equals("1"));
	}

}
