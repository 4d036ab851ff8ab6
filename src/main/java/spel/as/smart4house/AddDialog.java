/*
 * Shows a dialog that collects a device name and serial, checks them against the local database,
 * and passes a valid pair to Https as a "join" request. onCreateDialog builds the AlertDialog and,
 * once it is shown, takes over the Save button's clicks so that a failed check keeps the dialog
 * open. The click handler opens the database into the db field before calling IsSerialInserted,
 * which reads that field. inputMistake briefly flashes an error background on the bad field.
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
import android.widget.TextView;
import android.widget.Toast;

public class AddDialog extends DialogFragment {
	
	MyDatabaseHelper dbHelper;
	SQLiteDatabase db;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View view = inflater.inflate(R.layout.add_edit_wld, null);
	    
	    // Both buttons get null listeners here. Their real handlers are attached in onShow,
	    // because AlertDialog buttons exist only after the dialog is shown. A handler set on the
	    // button itself replaces the default one, which always dismisses.
	    final AlertDialog builder = new AlertDialog.Builder(getActivity())
        .setView(view)
        .setTitle(R.string.Add)
        .setPositiveButton(R.string.ButtonSave, null)
        .setNegativeButton(R.string.ButtonCancel, null)
        .create();
	    
	    final EditText name = (EditText) view.findViewById(R.id.editTextName);
	    final EditText serial = (EditText) view.findViewById(R.id.editTextSerial);
	    final EditText nameSec = (EditText) view.findViewById(R.id.editTextNameSecondary);
	    final TextView titleSec = (TextView) view.findViewById(R.id.textViewSecondary);
	    
	    // The layout's secondary name field and its label are hidden, so this dialog asks only for
	    // a name and a serial.
	    nameSec.setVisibility(View.GONE);
	    titleSec.setVisibility(View.GONE); 
	    
	    builder.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(DialogInterface dialog) {

	            Button but = builder.getButton(AlertDialog.BUTTON_POSITIVE);
	            		
	            but.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View view) {

	                	//db
	                	dbHelper = new MyDatabaseHelper(getActivity());
	                	db = dbHelper.getReadableDatabase();
	                	
	                	// Checks run in order and stop at the first failure: a non-empty name,
	                	// exactly 12 serial characters, the fixed first six characters, then no
	                	// existing SensorsMain row. Each failure flashes the field, focuses it and
	                	// shows a toast, leaving the dialog open.
	                	if (name.getText().toString().length() == 0){
	                		
	                		inputMistake(name);
	                		name.requestFocus();
	                		Toast.makeText(getActivity(), "Name must has at least 1 character", Toast.LENGTH_LONG).show();
	                		
	                	}
	                	else {
	                		
	                		if (serial.getText().toString().length() != 12){
	                			
	                			inputMistake(serial);
	                			serial.requestFocus();
	                			Toast.makeText(getActivity(), "Serial must has 12 characters", Toast.LENGTH_LONG).show();
	                			
	                		}
	                		else {
	                			
	                			// The length check above guarantees twelve characters, so
	                			// substring cannot throw. Upper-casing makes the comparison ignore
	                			// letter case.
	                			if (!(serial.getText().toString().substring(0, 6).toUpperCase().equals("000780"))) {
	                				
	                				inputMistake(serial);
	                    			serial.requestFocus();
	                    			Toast.makeText(getActivity(), "Device MAC must starts by 000780", Toast.LENGTH_LONG).show();
	                    			
	                			}
	                			
	                			else {
	                				
		                			// The duplicate check uses the upper-cased serial, so
		                			// "000780abcdef" is looked up as "000780ABCDEF".
		                			if (IsSerialInserted(serial.getText().toString().toUpperCase())) {
		            					
		            					inputMistake(serial);
		            	        		serial.requestFocus();
		            	        		Toast.makeText(getActivity(), "Serial is already inserted", Toast.LENGTH_LONG).show();
		            	        		
		            				}
		            				else {
		            					
		            					Cursor c = db.query("SensorsMain", new String[] { "_id"}, "serial= ?", new String[] {serial.getText().toString()}, null , null, null);
		            	        		c.moveToFirst();
		            	        		
		            	        		//get email
		            	        		MyDatabaseHelper dbHelper = new MyDatabaseHelper(getActivity());
		            	            	SQLiteDatabase db = dbHelper.getReadableDatabase();
		            	            	String email;
		            	            	
		            	            	Cursor c1 = db.query("Email", new String[] { "email" }, null , null, null, null, null);
		            	                c1.moveToFirst();
		            	                
		            	                // The stored email is used only when the Email table holds
		            	                // exactly one row. Zero or several rows send "noEmail".
		            	                if (c1.getCount() == 1) {
		            	                	
		            	                	Cursor c2 = db.query("Email", new String[] { "email" }, null , null, null, null, null);
		            		                c2.moveToFirst();
		            		                
		            		                email = c2.getString(c2.getColumnIndex("email"));
		            		                c2.close();
		            		                
		            	                }
		            	                else {
		            	                	
		            	                	email = "noEmail";
		            	                	
		            	                }
		            	                
		            	                //send to server
		            	        		Https conJoin = new Https(getActivity());
		            		        	// Sends "join" with this installation's id, the
		            		        	// upper-cased serial, the name, MainActivity.regId, "old"
		            		        	// and the chosen email. The dialog closes only after this
		            		        	// call.
		            		        	conJoin.HttpsSend("join", Installation.id(getActivity()), serial.getText().toString().toUpperCase(), name.getText().toString(), MainActivity.regId, "old", email, null, null);
		            		        	
		            		        	builder.dismiss();
		            		        	c.close();
		            		        	c1.close();
		            	    	        
		            				}
		                			
		                			
	                			}
	                			
	                		}
	                		
	                	}
	                    
	                    
	                    
	                }
	            });
	            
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
	 * Sets the error background and restores the normal one 650 ms later. The Handler is created
	 * on the calling thread, the UI thread when called from a click, so the reset also runs there.
	 */
	void inputMistake(final EditText edt) {
		//input error
    	edt.setBackgroundResource(R.drawable.selector_err);
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
         public void run() {
            edt.setBackgroundResource(R.drawable.selector_ok);
            }
    	}, 650);
    
	}
	
	/**
	 * Returns true when SensorsMain has at least one row with this exact serial. It reads the db
	 * field, so it must run after a Save click has opened the database.
	 */
	boolean IsSerialInserted(String ser){
				
		Cursor c = db.query("SensorsMain", new String[] { "_id"}, "serial= ?", new String[] {ser}, null , null, null);
		
		if (c.getCount() == 0) {
			
			c.close();
			return false;
			
		} else {
			
			c.close();
			return true;
			
		}

	}
	
}
