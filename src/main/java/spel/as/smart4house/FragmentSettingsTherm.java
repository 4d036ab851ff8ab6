/*
 * Builds the thermometer settings screen for the sensor picked in FragmentSensorList, loads its
 * stored limits, frequency and display options, and sends edited settings to the cloud.
 * onCreateView asks the cloud for current device values, fills the widgets from the therm settings
 * provider row, and wires listeners that enable seek bars, relabel limits in °C or °F and write
 * small options to the provider at once. The widgets sit in static fields so the static SetPrefs
 * and SetPrefsFromCloud, run after a cloud reply, can store the row and refresh this screen;
 * onCreateView must have run first. A loader rereads the sec_probe flag on each resume to set the
 * second probe checkbox.
 */
package spel.as.smart4house;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnScrollListener;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FragmentSettingsTherm extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
    /**
     * Root view inflated in onCreateView; onLoadFinished finds the second probe checkbox through
     * it.
     */
    View v;
    /**
     * Static so SetPrefs and SetPrefsFromCloud can read it; when checked, limits are shown in °F,
     * and the save request sends "3" instead of "2".
     */
    static Switch switchfc;
    static CheckBox checkTherm;
    static CheckBox checkPointValues;
    
    /**
     * Picker index 0 to 4 stands for a reading interval from 4 hours down to 15 minutes; the
     * index, not the minutes, is what the provider stores in "freq".
     */
    static NumberPicker frequencyPicker;
    
    /**
     * Index 0 to 2 picks how many past values the graph shows; it is stored as the same digit in
     * "graph_values" and in shared preferences.
     */
    static NumberPicker valuesPicker;
    
	static SeekBar seekHiProbe1;
	static SeekBar seekLoProbe1;	
	/**
	 * The second probe's bars hold the limit plus 30, so progress 0 stands for -30 and progress 35
	 * for 5; each read subtracts 30 and each cloud value adds 30 before it is set.
	 */
	static SeekBar seekHiProbe2;
	static SeekBar seekLoProbe2;
	
	/**
	 * Each toggle turns its matching seek bar on or off, and its state is sent as the limit's
	 * enable flag.
	 */
	static ToggleButton toggleHiProbe1;
	static ToggleButton toggleLoProbe1;
	
	static ToggleButton toggleHiProbe2;
	static ToggleButton toggleLoProbe2;
	
	RelativeLayout secondSeekHiLayout;
	RelativeLayout secondSeekLoLayout;
	
	TextView secLimitsHeadlineTextView;
	
	static TextView seekBarProbe1HiLimitValue;
	static TextView seekBarProbe1LoLimitValue;
	
	static TextView seekBarProbe2HiLimitValue;
	static TextView seekBarProbe2LoLimitValue;
	
	/**
	 * Progress layout shown while a save request is in flight; SetPrefs and SetPrefsFromCloud hide
	 * it again.
	 */
	static LinearLayout progresbBarLay;
	static ScrollView scroll;
	
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	// Request the current device values from the cloud
    	Cursor curss = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, new String[] { "serial" }, "_id=?", new String[]   { String.valueOf(FragmentSensorList.selectedId)}, null);
    	// Takes the first row for the selected _id; the serial column read below needs a row to be
    	// there.
    	curss.moveToFirst();
    	Https saveSettingsconnection = new Https(getActivity());
    	// Requests the device's current values for this serial; the reply is expected to reach
    	// SetPrefsFromCloud, which moves these widgets, so all the lookups below must be done by
    	// then.
    	saveSettingsconnection.HttpsSend("getDeviceValues", curss.getString(curss.getColumnIndex("serial")), null, null, null);
    	curss.close();
    	
        // Inflate the layout for this fragment
    	v = inflater.inflate(R.layout.therm_settings, container, false);
    	frequencyPicker = (NumberPicker) v.findViewById(R.id.numberPicker1);
    	valuesPicker = (NumberPicker) v.findViewById(R.id.numberPicker2);
    	seekHiProbe1 = (SeekBar)v.findViewById(R.id.seekBar1);
    	toggleHiProbe1 = (ToggleButton)v.findViewById(R.id.toggleFirstHi);
    	seekLoProbe1 = (SeekBar)v.findViewById(R.id.seekBar2);
    	toggleLoProbe1 = (ToggleButton)v.findViewById(R.id.toggleFirstLo);
    	checkPointValues = (CheckBox)v.findViewById(R.id.checkBoxPointValues);
    	seekHiProbe2 = (SeekBar)v.findViewById(R.id.seekBar3);
    	toggleHiProbe2 = (ToggleButton)v.findViewById(R.id.toggleSecondHi);
    	seekLoProbe2 = (SeekBar)v.findViewById(R.id.seekBar4);
    	toggleLoProbe2 = (ToggleButton)v.findViewById(R.id.toggleSecondLo);
    	Button saveSettingsThermButton = (Button)v.findViewById(R.id.saveSettingsButton);
    	switchfc = (Switch)v.findViewById(R.id.cfSwitch);
    	secondSeekHiLayout = (RelativeLayout)v.findViewById(R.id.secondHiLayout);
    	secondSeekLoLayout = (RelativeLayout)v.findViewById(R.id.secondLoLayout);
    	secLimitsHeadlineTextView = (TextView)v.findViewById(R.id.secondProbeLimits);
    	scroll = (ScrollView)v.findViewById(R.id.thermSettingsScroll);
    	progresbBarLay = (LinearLayout)v.findViewById(R.id.prog_lay);
    	
    	// Set the default range of the time pickers
    	frequencyPicker.setMaxValue(4);
 	    frequencyPicker.setMinValue(0);
 	    // With wrapping off, scrolling past 15 min stops there instead of jumping back to 4 hours.
 	    frequencyPicker.setWrapSelectorWheel(false);		
		// Blocking focus on the picker's inner child keeps it from taking focus, so the value is
		// chosen by scrolling only.
		frequencyPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
 	    String[] displayedValuesFreq;
 	    displayedValuesFreq = new String[]{"4 hours", "2 hours", "1 hour", "30 min", "15 min"};  
 	    frequencyPicker.setDisplayedValues(displayedValuesFreq);
 	    
 	    valuesPicker.setMaxValue(2);
 	    valuesPicker.setMinValue(0);
 	    valuesPicker.setWrapSelectorWheel(false);
 	    valuesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
 	    // The picker is not restored from the saved view state; its value comes from
 	    // "graph_values" read from the provider further down.
 	    valuesPicker.setSaveFromParentEnabled(false);
 	    String[] displayedValuesVal;
 	    // Labels are set only when none are present yet.
 	    if(valuesPicker.getDisplayedValues() == null) {
	 	    displayedValuesVal = new String[]{"last 20 values", "last week", "last month"};  
	 	    valuesPicker.setDisplayedValues(displayedValuesVal);
 	    }
 	    
    	// The toggle and seek bar listeners are attached before the stored values are applied, so
    	// setChecked below runs these handlers; the seek bar listeners come after setProgress, so
    	// those calls do not relabel.
    	toggleHiProbe1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked) {
		            seekHiProbe1.setEnabled(true);
		        } else {
		            seekHiProbe1.setEnabled(false);
		        }
		    }
		});
    	
    	toggleLoProbe1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked) {
		            seekLoProbe1.setEnabled(true);
		        } else {
		            seekLoProbe1.setEnabled(false);
		        }
		    }
		});
    	
    	toggleHiProbe2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked) {
		            seekHiProbe2.setEnabled(true);
		        } else {
		            seekHiProbe2.setEnabled(false);
		        }
		    }
		});
    	
    	toggleLoProbe2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked) {
		            seekLoProbe2.setEnabled(true);
		        } else {
		            seekLoProbe2.setEnabled(false);
		        }
		    }
		});
    	
    	// Validates the limits, shows the progress overlay and sends every setting in one request;
    	// the stored row is written later by SetPrefs, not here.
    	saveSettingsThermButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	String freq = null;
	            // Turns the picker index into minutes, e.g. index 2 ("1 hour") gives "60";
	            // SetPrefsFromCloud maps minutes back to the index.
	            switch(frequencyPicker.getValue()) {
	            case 0: freq = "240";
	                    break;
	            case 1: freq = "120";
	                    break;
	            case 2: freq = "60";
	                    break;
	            case 3: freq = "30";
	                    break;
	            case 4: freq = "15";
	                    break;
	            }
	            // The high limit must be above the low limit when both are enabled; hi 20 and lo
	            // 25, or both 22, show the error toast and nothing is sent.
	            if(((seekHiProbe1.getProgress() <= seekLoProbe1.getProgress()) && (toggleHiProbe1.isChecked()) && (toggleLoProbe1.isChecked()))) {
	            	Toast.makeText(getActivity(), R.string.WronglimitFirst, Toast.LENGTH_LONG).show();
	            }
	            else if(((seekHiProbe2.getProgress() <= seekLoProbe2.getProgress())) && (toggleHiProbe2.isChecked()) && (toggleLoProbe2.isChecked()) && checkTherm.isChecked()) {
	            	Toast.makeText(getActivity(), R.string.WronglimitSecond, Toast.LENGTH_LONG).show();
	            }
	            else {
	                // Greys the scroll view behind the progress layout; SetPrefs or
	                // SetPrefsFromCloud restore its alpha and background.
	                progresbBarLay.setVisibility(View.VISIBLE);
	                scroll.setBackgroundColor(Color.LTGRAY);
	                scroll.setAlpha(0.8f);
	            	Https consetTherm = new Https(getActivity());
	            	Cursor curss = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, new String[] { "serial" }, "_id=?", new String[]   { String.valueOf(FragmentSensorList.selectedId)}, null);
	            	curss.moveToFirst();
	            	// send settings to cloud
            		consetTherm.HttpsSendThermSettings("setDevice", curss.getString(curss.getColumnIndex("serial")), Installation.id(getActivity()),	 checkTherm.isChecked() ? "1" : "0", String.valueOf(seekHiProbe1.getProgress()), String.valueOf(seekLoProbe1.getProgress()), 
                            (String.valueOf(seekHiProbe2.getProgress()-30)), (String.valueOf(seekLoProbe2.getProgress()-30)), toggleHiProbe1.isChecked() ? "1" : "0", toggleLoProbe1.isChecked() ? "1" : "0", toggleHiProbe2.isChecked() ? "1" : "0", toggleLoProbe2.isChecked() ? "1" : "0", freq, (switchfc.isChecked() ? "3" : "2"));
            		curss.close();            		
	            }
            }
        });
    	
    	Cursor cc;
	
		// Reads the stored settings row for the selected id; every column read below must hold a
		// value for the parsing to succeed.
		cc = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_THERM_SETTINGS, new String[] { 
				"hilim_enable",
				"lowlim_enable", 
				"hilim_sec_enable", 
				"lowlim_sec_enable", 
				"hi_limit",
		        "low_limit",
		        "hi_limit_sec",
		        "low_limit_sec",
		        "hi_limit",
		        "graph_points",
		        "freq",
		        "graph_values",
		        "fc_switch"
		        }, "_id=?", new String[] 
				{ 
					String.valueOf(FragmentSensorList.selectedId)
				}, null);
		
		// The row found for this id is used; with none there, the reads below fail.
		cc.moveToFirst();
		
		// Boolean.valueOf gives true only for the text "true" in any case; any other text, or
		// null, leaves the toggle off.
		toggleHiProbe1.setChecked(Boolean.valueOf(cc.getString(cc.getColumnIndex("hilim_enable"))));
		toggleLoProbe1.setChecked(Boolean.valueOf(cc.getString(cc.getColumnIndex("lowlim_enable"))));
		toggleHiProbe2.setChecked(Boolean.valueOf(cc.getString(cc.getColumnIndex("hilim_sec_enable"))));
		toggleLoProbe2.setChecked(Boolean.valueOf(cc.getString(cc.getColumnIndex("lowlim_sec_enable"))));
		
        // Sets each bar's enabled state from its toggle once more, matching the toggle listeners'
        // result.
        seekHiProbe1.setEnabled(toggleHiProbe1.isChecked());
        seekLoProbe1.setEnabled(toggleLoProbe1.isChecked());
        seekHiProbe2.setEnabled(toggleHiProbe2.isChecked());
        seekLoProbe2.setEnabled(toggleLoProbe2.isChecked());
        
		// Integer.valueOf throws NumberFormatException when the stored text is null or not a whole
		// number, so these columns must hold digits.
		seekHiProbe1.setProgress(Integer.valueOf(cc.getString(cc.getColumnIndex("hi_limit"))));
		seekLoProbe1.setProgress(Integer.valueOf(cc.getString(cc.getColumnIndex("low_limit"))));
		// Stored second probe values already carry the 30 offset, so they go straight into the
		// bars.
		seekHiProbe2.setProgress(Integer.valueOf(cc.getString(cc.getColumnIndex("hi_limit_sec"))));
		seekLoProbe2.setProgress(Integer.valueOf(cc.getString(cc.getColumnIndex("low_limit_sec"))));
		
		// Only the exact text "true" turns the °F switch on; this is the form SetPrefs writes.
		switchfc.setChecked((cc.getString(cc.getColumnIndex("fc_switch"))).equals("true"));
		
		checkPointValues.setChecked(Boolean.valueOf(cc.getString(cc.getColumnIndex("graph_points"))));
		
		// "freq" holds the picker index written by SetPrefs or SetPrefsFromCloud, not the minutes
		// sent to the cloud.
		frequencyPicker.setValue(Integer.valueOf(cc.getString(cc.getColumnIndex("freq"))));
		
		valuesPicker.setValue(Integer.valueOf(cc.getString(cc.getColumnIndex("graph_values"))));
		cc.close();
		
		seekBarProbe1HiLimitValue = (TextView) v.findViewById(R.id.firstHiValueText);
		seekBarProbe1LoLimitValue = (TextView) v.findViewById(R.id.firstLoValueText);
		
		seekBarProbe2HiLimitValue = (TextView) v.findViewById(R.id.secondHiValueText);
		seekBarProbe2LoLimitValue = (TextView) v.findViewById(R.id.secondLoValueText);
		
		// Relabels the first probe's high limit on each move; in °F mode 32.5 is added so that
		// flooring rounds, e.g. progress 21 gives 21*1.8+32.5 = 70.3, shown as 70.
		seekHiProbe1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
	         @Override
	         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	             if(switchfc.isChecked()) {
	            	 // C holds the °F value here even though it is named C.
	            	 double C = (progress * 1.8) + 32.50;
		             seekBarProbe1HiLimitValue.setText(String.format("%d", (int) Math.floor(C)));
	             } else {
	            	 seekBarProbe1HiLimitValue.setText(String.valueOf(progress));
	             }
	         }

	         @Override
	         public void onStartTrackingTouch(SeekBar seekBar) {
	         }

	         @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	         }
		});
		
		seekLoProbe1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
	         @Override
	         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	 if(switchfc.isChecked()) {
		             double C = (progress * 1.8) + 32.50;
		             seekBarProbe1LoLimitValue.setText(String.format("%d", (int) Math.floor(C)));
	             } else { 
	            	 seekBarProbe1LoLimitValue.setText(String.valueOf(progress));
	             }
	         }

	         @Override
	         public void onStartTrackingTouch(SeekBar seekBar) {
	         }

	         @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	         }
		});
		
		seekHiProbe2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
	         @Override
	         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	 // The 30 offset is taken off before converting, e.g. progress 20 is -10 °C, and
	        	 // -10*1.8+32.5 = 14.5 shows as 14.
	        	 if(switchfc.isChecked()) {
		             double C = ((progress-30) * 1.8) + 32.50;
		             seekBarProbe2HiLimitValue.setText(String.format("%d", (int) Math.floor(C)));
	             } else {
	            	 // In °C mode the label is progress minus 30, so progress 0 shows -30.
	            	 seekBarProbe2HiLimitValue.setText(String.valueOf(progress-30));
	             }
	         }

	         @Override
	         public void onStartTrackingTouch(SeekBar seekBar) {
	         }

	         @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	         }
		});
		
		seekLoProbe2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
	         @Override
	         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	 if(switchfc.isChecked()) {
		             double C = ((progress-30) * 1.8) + 32.50;
		             seekBarProbe2LoLimitValue.setText(String.format("%d", (int) Math.floor(C)));
	             } else {
	            	 seekBarProbe2LoLimitValue.setText(String.valueOf(progress-30));
	             }
	         }

	         @Override
	         public void onStartTrackingTouch(SeekBar seekBar) {
	         }

	         @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	         }
		});
		
		// Relabels all four limits at once when the unit switch flips, using the same formulas as
		// the seek bar listeners; the bar positions stay the same and only the text changes.
		switchfc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(switchfc.isChecked()) {
		        	double C = (seekHiProbe1.getProgress() * 1.8) + 32.50;
		            seekBarProbe1HiLimitValue.setText(String.format("%d", (int) Math.floor(C)));
		            C = (seekLoProbe1.getProgress() * 1.8) + 32.50;
		            seekBarProbe1LoLimitValue.setText(String.format("%d", (int) Math.floor(C)));
		            C = ((seekHiProbe2.getProgress()-30) * 1.8) + 32.50;
		            seekBarProbe2HiLimitValue.setText(String.format("%d", (int) Math.floor(C)));
		            C = ((seekLoProbe2.getProgress()-30) * 1.8) + 32.50;
		            seekBarProbe2LoLimitValue.setText(String.format("%d", (int) Math.floor(C)));
		        } else {
		        	// Progress is already an int, so the floor and cast leave it unchanged; the
		        	// second probe labels still drop the 30 offset.
		        	seekBarProbe1HiLimitValue.setText(String.format("%d", (int) Math.floor(seekHiProbe1.getProgress())));
		        	seekBarProbe1LoLimitValue.setText(String.format("%d", (int) Math.floor(seekLoProbe1.getProgress())));
		        	seekBarProbe2HiLimitValue.setText(String.format("%d", (int) Math.floor(seekHiProbe2.getProgress()-30)));
		        	seekBarProbe2LoLimitValue.setText(String.format("%d", (int) Math.floor(seekLoProbe2.getProgress()-30)));
		        }
		    }
		});
				
		// Assigned here, after the save listener is set up, but before any click can run it, so
		// the save check on checkTherm has a value to read.
		checkTherm = (CheckBox)v.findViewById(R.id.checkBoxSecondaryProbeTherm);
		// Shows or hides the second probe limits, tells the cloud when the probe is turned on or
		// off, and stores the new state as sec_probe.
		checkTherm.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Reads the names, serial and stored sec_probe flag before the new state is
	        	// written at the end of this handler, so probeFromDb is still the previous value.
	        	Cursor cc = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, new String[] { "serial", "title",  "sec_probe", "sec_title" }, "_id=?", new String[]   { String.valueOf(FragmentSensorList.selectedId)}, null);
	    		cc.moveToFirst();
	        	String nameFromDb = cc.getString(cc.getColumnIndex("title"));
	    		String serialFromDb = cc.getString(cc.getColumnIndex("serial"));
	    		String probeFromDb = cc.getString(cc.getColumnIndex("sec_probe"));
	    		String secNameFromDb = cc.getString(cc.getColumnIndex("sec_title"));
	    		cc.close();
	    		
	        	if(isChecked) {
		        	secondSeekHiLayout.setVisibility(View.VISIBLE);
		        	secondSeekLoLayout.setVisibility(View.VISIBLE);
		        	secLimitsHeadlineTextView.setVisibility(View.VISIBLE);
	        	} else {
	        		secondSeekHiLayout.setVisibility(View.GONE);
		        	secondSeekLoLayout.setVisibility(View.GONE);
		        	secLimitsHeadlineTextView.setVisibility(View.GONE);
	        	}
	        	// With no second probe name stored yet, ticking the box opens the dialog that adds
	        	// the probe, and no update is sent; unticking does nothing more here.
	        	if(secNameFromDb == null){
					if(isChecked) {
						SecondAddDialog dialog = new SecondAddDialog();
					    Bundle args = new Bundle();
					    args.putString("nameFromDb", nameFromDb);
					    args.putString("serialFromDb", serialFromDb);
					    args.putString("number", InputType.secobndaryProbeWLD);
					    dialog.setArguments(args);
					    dialog.show(getFragmentManager(), null);
					}
	        	} else {
	        		String modeToSend;
	        		if(isChecked) {
						modeToSend = "1";
					} else {
						modeToSend = "0";
					}
		        	// Ticking when the stored flag is already true, as happens when the loader
		        	// sets the box from the stored value, sends no update; every other case sends
		        	// the new mode.
		        	if (isChecked && Boolean.valueOf(probeFromDb)) {
		        		//Do Nothing
		        	} else {
		        		// Send the probe update to the cloud
						Https conProbe = new Https(getActivity(), InputType.secobndaryProbeWLD);
						conProbe.HttpsSend("update", Installation.id(getActivity()), serialFromDb, nameFromDb, MainActivity.regId, serialFromDb, "noUser", modeToSend, secNameFromDb);
	        		}
	        	}
	        	// The flag is written in every case, including right after the add dialog opens,
	        	// and the loader watching sec_probe then sets the checkbox again.
	        	ContentValues val = new ContentValues();
				val.put("sec_probe", String.valueOf(isChecked));
				getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, val, "_id="+String.valueOf(FragmentSensorList.selectedId), null);
	        }
	    });
		
		// Stores the point display option as soon as it changes, keyed by sensor_id; SetPrefs does
		// not write this column.
		checkPointValues.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	ContentValues val = new ContentValues();
				val.put("graph_points", String.valueOf(isChecked));
				getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_THERM_SETTINGS, val, "sensor_id=?", new String[]{Long.toString(FragmentSensorList.selectedId)});
	        }
	    });
		
		valuesPicker.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String valString = null;
                // Each index maps to the same digit as text, so "graph_values" holds "0", "1" or
                // "2".
                switch(valuesPicker.getValue()) {
                case 0: valString = "0";
                        break;
                case 1: valString = "1";
                        break;
                case 2: valString = "2";
                        break;
                }
    			ContentValues val = new ContentValues();
    			val.put("graph_values", valString);
    			getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_THERM_SETTINGS, val, "sensor_id=?", new String[]{Long.toString(FragmentSensorList.selectedId)});
    			// The same choice goes into shared preferences under "valuesNumer", which other
    			// code can read without the provider.
    			getActivity().getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE).edit().putString("valuesNumer", valString).commit();
     		}
		});
		
		// Warns about consumption only once scrolling comes to rest, so passing 30 or 15 min
		// during a fling shows no toast.
		frequencyPicker.setOnScrollListener(new OnScrollListener(){
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch(scrollState) 
                {
                case OnScrollListener.SCROLL_STATE_FLING:
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;

                case OnScrollListener.SCROLL_STATE_IDLE:
                    switch(frequencyPicker.getValue()) {
                    // Indices 3 and 4 are the 30 min and 15 min intervals.
                    case 3:
                    case 4: Toast.makeText(getActivity(), R.string.ConsumptionWarn, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                }
            }
		});
    	return v;
    } 
    
    /**
     * Stores the on-screen settings for the selected sensor once a save is acknowledged, hides the
     * progress overlay and converts the selected list row's readings to the unit the switch shows.
     * Needs onCreateView to have filled the static widgets and FragmentSensorList's list to be
     * live.
     */
    public static void SetPrefs(Context cont) { 
		
		ContentValues val2 = new ContentValues();
		
		val2.put("hilim_enable", Boolean.toString(toggleHiProbe1.isChecked()));
		val2.put("lowlim_enable", Boolean.toString(toggleLoProbe1.isChecked()));
		val2.put("hilim_sec_enable", Boolean.toString(toggleHiProbe2.isChecked()));
		val2.put("lowlim_sec_enable", Boolean.toString(toggleLoProbe2.isChecked()));
		// Second probe limits are stored with their 30 offset, as read back in onCreateView.
		val2.put("hi_limit", Integer.toString(seekHiProbe1.getProgress()));
		val2.put("low_limit", Integer.toString(seekLoProbe1.getProgress()));
		val2.put("hi_limit_sec", Integer.toString(seekHiProbe2.getProgress()));
		val2.put("low_limit_sec", Integer.toString(seekLoProbe2.getProgress()));
		val2.put("fc_switch", switchfc.isChecked() ? "true" : "false");
		// The unit choice also goes into shared preferences as a boolean, next to the
		// "true"/"false" text kept in the row.
		cont.getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE).edit().putBoolean("switchCelsFar", switchfc.isChecked()).commit();
		val2.put("freq", Integer.toString(frequencyPicker.getValue()));
		val2.put("sensor_id", String.valueOf(FragmentSensorList.selectedId));
		
		// Insert a new row only when no existing row was updated
		if (cont.getContentResolver().update(MyContentProvider.CONTENT_URI_THERM_SETTINGS, val2, "sensor_id="+String.valueOf(FragmentSensorList.selectedId), null) <= 0) {
			cont.getContentResolver().insert(MyContentProvider.CONTENT_URI_THERM_SETTINGS, val2);
		}
		
		// Sets each bar's enabled state from its toggle again so the screen matches what was
		// stored.
		seekHiProbe1.setEnabled(toggleHiProbe1.isChecked());
        seekLoProbe1.setEnabled(toggleLoProbe1.isChecked());
        seekHiProbe2.setEnabled(toggleHiProbe2.isChecked());
        seekLoProbe2.setEnabled(toggleLoProbe2.isChecked());
        
        progresbBarLay.setVisibility(View.INVISIBLE);
    	scroll.setAlpha(1.0f);
    	scroll.setVisibility(ScrollView.VISIBLE);
    	scroll.setBackgroundColor(Color.TRANSPARENT);
    	
    	// Convert the temp view on screen
		View v = FragmentSensorList.listView.getChildAt(FragmentSensorList.selectedPosition - FragmentSensorList.listView.getFirstVisiblePosition());
		TextView currentTemp = (TextView) v.findViewById(R.id.actTemp);
		TextView currentTempSec = (TextView) v.findViewById(R.id.actTempSec);
		// Both readings go through the same conversion; an empty text is left as it is.
		showInSwitchUnit(currentTemp);
		showInSwitchUnit(currentTempSec);
	}

	/**
	 * Shows a list row's reading in the unit the switch now selects. The decimal comma is turned
	 * into a dot so Double.valueOf can parse it. The text must be "number unit" with a space
	 * between them, or splitVal[1] throws ArrayIndexOutOfBoundsException.
	 */
	private static void showInSwitchUnit(TextView reading) {
		// Example: "20,0 °C" becomes "20.0 °C", which splits into "20.0" and "°C".
		String t = reading.getText().toString().replace(",", ".");
		if(!t.equals("")) {
			String[] splitVal = t.split(" ");
			// The reading is converted only when its unit differs from the one the switch now
			// selects. For example, 20.0 °C gives 20*1.8+32 = 68.0 °F, and 68.0 °F gives
			// (68-32)/1.8 = 20.0 °C.
			if (switchfc.isChecked() && splitVal[1].equals("\u00b0C")){
				// String.format uses the default locale, which may print a comma, so it is turned
				// back into a dot to keep the text parseable next time.
				splitVal[0] = String.format("%.1f", ((Double.valueOf(splitVal[0]) * 1.80) + 32)).replace(",", ".");
			} else if (!switchfc.isChecked() && splitVal[1].equals("\u00b0F")) {
				splitVal[0] = String.format("%.1f", ((Double.valueOf(splitVal[0]) - 32.00)  / 1.80)).replace(",", ".");
			} 
			// Swaps the unit letter to match the switch; a unit that already matches has no letter
			// to replace and stays as it is.
			splitVal[1] = splitVal[1].replace(switchfc.isChecked() ? "C" : "F", switchfc.isChecked() ? "F" : "C");
			t = splitVal[0].replace(",", ".") + " " + splitVal[1];
			reading.setText(t);
		}
	}
    
    /**
     * Stores limits and frequency received from the cloud for the selected sensor, then moves the
     * widgets and labels to match. An enable flag of "1" is stored as "true" and checks its toggle;
     * the second probe's limits are stored with the 30 offset, as SetPrefs stores them.
     */
    public static void SetPrefsFromCloud(Context cont, String hi1enable, String lo1enable, String hi2enable, String lo2enable, String hi1, String lo1, String hi2, String lo2, String freq) {

		ContentValues val2 = new ContentValues();
		
		// First probe limits and enable flags are stored as received, with "1" turned into "true"
		// and anything else into "false".
		val2.put("hi_limit", hi1);
		val2.put("low_limit", lo1);
		val2.put("hilim_sec_enable", Boolean.toString(hi2enable.equals("1")));
		val2.put("lowlim_sec_enable", Boolean.toString(lo2enable.equals("1")));
		val2.put("hilim_enable", Boolean.toString(hi1enable.equals("1")));
		val2.put("lowlim_enable", Boolean.toString(lo1enable.equals("1")));		
		// Cloud values for the second probe lack the offset, so 30 is added, e.g. "-5" is stored
		// as "25"; Integer.valueOf throws on text that is not a whole number.
		val2.put("hi_limit_sec", String.valueOf(Integer.valueOf(hi2)+30));
		val2.put("low_limit_sec", String.valueOf(Integer.valueOf(lo2)+30));
		
		val2.put("sensor_id", String.valueOf(FragmentSensorList.selectedId));		
		
		// Map the frequency in minutes to the picker index
		switch(Integer.valueOf(freq)) {
        case 240: freq = "0";
                break;
        case 120: freq = "1";
                break;
        case 60: freq = "2";
                break;
        case 30: freq = "3";
                break;
        case 15: freq = "4";
                break;
        }
		
		val2.put("freq", freq);
		
		// Insert a new row only when no existing row was updated
		if (cont.getContentResolver().update(MyContentProvider.CONTENT_URI_THERM_SETTINGS, val2, "sensor_id="+String.valueOf(FragmentSensorList.selectedId), null) <= 0) {
			cont.getContentResolver().insert(MyContentProvider.CONTENT_URI_THERM_SETTINGS, val2);
		}
		
		// Runs before the toggles below are set; the toggle listeners then set each bar's enabled
		// state again to match the new flags.
		seekHiProbe1.setEnabled(toggleHiProbe1.isChecked());
        seekLoProbe1.setEnabled(toggleLoProbe1.isChecked());
        seekHiProbe2.setEnabled(toggleHiProbe2.isChecked());
        seekLoProbe2.setEnabled(toggleLoProbe2.isChecked());
        
        toggleHiProbe1.setChecked(hi1enable.equals("1") ? true : false);
        toggleLoProbe1.setChecked(lo1enable.equals("1") ? true : false);
        toggleHiProbe2.setChecked(hi2enable.equals("1") ? true : false);
    	toggleLoProbe2.setChecked(lo2enable.equals("1") ? true : false);
    	
    	// Setting values in code runs no scroll listener, so the consumption warning is not shown.
    	frequencyPicker.setValue(Integer.valueOf(freq));
    	
    	seekHiProbe1.setProgress(Integer.valueOf(hi1));
    	seekLoProbe1.setProgress(Integer.valueOf(lo1));
    	// The offset is added again here so the bars line up with the stored row.
    	seekHiProbe2.setProgress(Integer.valueOf(hi2)+30);
    	seekLoProbe2.setProgress(Integer.valueOf(lo2)+30);
        
        // The seek bar listeners relabel on each setProgress, and this block then writes all four
        // labels in the unit the switch shows.
        if(switchfc.isChecked()) {
        	double C = (seekHiProbe1.getProgress() * 1.8) + 32.50;
            seekBarProbe1HiLimitValue.setText(String.format("%d", (int) Math.floor(C)));
            C = (seekLoProbe1.getProgress() * 1.8) + 32.50;
            seekBarProbe1LoLimitValue.setText(String.format("%d", (int) Math.floor(C)));
            C = ((seekHiProbe2.getProgress()-30) * 1.8) + 32.50;
            seekBarProbe2HiLimitValue.setText(String.format("%d", (int) Math.floor(C)));
            C = ((seekLoProbe2.getProgress()-30) * 1.8) + 32.50;
            seekBarProbe2LoLimitValue.setText(String.format("%d", (int) Math.floor(C)));
        } else {
        	seekBarProbe1HiLimitValue.setText(String.format("%d", (int) Math.floor(seekHiProbe1.getProgress())));
        	seekBarProbe1LoLimitValue.setText(String.format("%d", (int) Math.floor(seekLoProbe1.getProgress())));
        	seekBarProbe2HiLimitValue.setText(String.format("%d", (int) Math.floor(seekHiProbe2.getProgress()-30)));
        	seekBarProbe2LoLimitValue.setText(String.format("%d", (int) Math.floor(seekLoProbe2.getProgress()-30)));
        }
        
        // Hides the progress overlay shown by the save click and restores the scroll view.
        progresbBarLay.setVisibility(View.INVISIBLE);
    	scroll.setAlpha(1.0f);
    	scroll.setVisibility(ScrollView.VISIBLE);
    	scroll.setBackgroundColor(Color.TRANSPARENT);
	}
    
    @Override
    public void onResume() {
    	super.onResume();  
    	
        // Applies the second probe visibility from the checkbox as it stands, before the loader
        // sets it from the stored flag.
        if(checkTherm.isChecked()) {
    		secondSeekHiLayout.setVisibility(View.VISIBLE);
    		secondSeekLoLayout.setVisibility(View.VISIBLE);
        	secLimitsHeadlineTextView.setVisibility(View.VISIBLE);
    	} else {
    		secondSeekHiLayout.setVisibility(View.GONE);
    		secondSeekLoLayout.setVisibility(View.GONE);
        	secLimitsHeadlineTextView.setVisibility(View.GONE);
    	}
        // Restarting rather than just starting the loader rereads sec_probe on every resume.
        getLoaderManager().restartLoader(0, null, this);
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Define a projection that specifies the columns from the table we care about.
    	String[] projection = {
    			"sec_probe"
    	        };
    	// The inputs URI joins SensorsMain, so this reads the sec_probe column that the checkTherm
    	// listener writes through the WLDS URI.
    	CursorLoader cursorL = new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_INPUTS, projection, "_id=?", new String[] {String.valueOf(FragmentSensorList.selectedId)}, null);
		return cursorL;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Looked up through the fragment's root view rather than checkTherm; both are found by the
		// same id.
		CheckBox checkboxSecProbe = (CheckBox)v.findViewById(R.id.checkBoxSecondaryProbeTherm);
		// Reads the first row; with none there the column read below fails.
		data.moveToFirst();
		
		// Any text other than "true", or null, gives false, which unticks the box.
		Boolean probeBool = Boolean.valueOf(data.getString(data.getColumnIndex("sec_probe")));
		
		try {
			// setChecked runs the checkTherm listener whenever the state changes, so this can show
			// the second probe rows, open the add dialog or send an update.
			checkboxSecProbe.setChecked(probeBool);
		} catch (Exception e) {
			Log.e("ERROR", "ERROR IN CODE: " + e.toString());  
	    }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	   
    @Override
    public void onPause() {
    	super.onPause();
    }
    
	/**
	 * Copies the app's database file to the root of external storage as TheHouse.db when that
	 * storage is writable and the file exists; any exception is logged and the copy is given up.
	 */
	public static void GetDB(){
	    try {
	        File sd = Environment.getExternalStorageDirectory();
	        File data = Environment.getDataDirectory();

	        if (sd.canWrite()) {
	        	
	            // The path is resolved under the system data directory; the doubled slashes still
	            // name the app's databases folder.
	            String currentDBPath = "//data//spel.as.smart4house//databases//TheHouse.db";
	            String backupDBPath = "TheHouse.db";
	            File currentDB = new File(data, currentDBPath);
	            File backupDB = new File(sd, backupDBPath);

	            if (currentDB.exists()) {
	                FileChannel src = new FileInputStream(currentDB).getChannel();
	                FileChannel dst = new FileOutputStream(backupDB).getChannel();
	                // Copies the whole source, from position 0 for its full size, into the backup,
	                // which is overwritten if it was already there.
	                dst.transferFrom(src, 0, src.size());
	                src.close();
	                dst.close();
	            }
	        }
	    } catch (Exception e) {
	    	Log.e("ERROR", "ERROR IN CODE: " + e.toString());    
	    }
	}
	
}
