/*
 * Screen for email notification settings. onCreate fills the address, the checkbox and the
 * choose-devices button from the stored Email row. sendingEnabled ("1" or "0") follows the
 * checkbox and is sent with the address through HttpsEmail. onResume asks the server about the
 * stored address, and the static methods let other code update this screen's views with the
 * answer.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class EmailMainActivity extends Activity {

	Button buttonChooseDevices;
	String emailFromDb;
	Cursor c;
	/**
	 * Static so the static methods below can reach them; they refer to the views of the instance
	 * created last and are null until onCreate has run.
	 */
	static CheckBox checkSeding;
	static EditText editTextMail;
String sendingEnabled = "0";

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.email_main);
	checkSeding = (CheckBox) findViewById(R.id.checkBoxEmailMessaging);
	buttonChooseDevices = (Button) findViewById(R.id.buttonEmailChooseDevices);
	 editTextMail = (EditText) findViewById(R.id.editTextEmail);
	

	// "noEmail" stands for "no stored address" in the requests sent to the server.
	emailFromDb = "noEmail";
	MyDatabaseHelper dbHelper = new MyDatabaseHelper(this);
	SQLiteDatabase db2 = dbHelper.getReadableDatabase();
	c = db2.query("Email", new String[] { "email", "email_mess" },
			null, null, null, null, null);
	c.moveToFirst();
	
	// Only exactly one Email row counts as stored settings. With zero or several rows the fields
	// keep their layout defaults and emailFromDb stays "noEmail".
	if (c.getCount() == 1) {
		// parseBoolean gives true only for "true" (any case), and false for null.
		boolean checkedFromDb = Boolean.parseBoolean(c.getString(c
				.getColumnIndex("email_mess")));

		if(checkedFromDb){
			buttonChooseDevices.setVisibility(View.VISIBLE);
		}else{
			buttonChooseDevices.setVisibility(View.INVISIBLE);
		}


		emailFromDb = c.getString(c.getColumnIndex("email"));
		editTextMail.setText(emailFromDb);
		checkSeding.setChecked(checkedFromDb);
		// This setChecked runs before the listener is attached, so restoring the saved state does
		// not trigger the address checks.
		sendingEnabled = checkedFromDb ? "1" : "0";
		checkSeding.setVisibility(View.VISIBLE);
	

	} else  {
		emailFromDb = "noEmail";
	} 
	
	c.close();

	

	
	Button butLog = (Button) findViewById(R.id.login);

	butLog.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		if(editTextMail.getText().toString().length() == 0 ) {
			Toast.makeText(EmailMainActivity.this ,"Please enter the email address", Toast.LENGTH_LONG).show();
		
		}
		 // The request is sent only when LoginActivity.wrongAddress accepts the typed address.
		 if(LoginActivity.wrongAddress(editTextMail.getText().toString())){
			Toast.makeText(EmailMainActivity.this ,"Email address is incorrect", Toast.LENGTH_LONG).show();
		}
		else{
			// The stored address is read again at click time so the request carries the current
			// stored value as the old address. It is "noEmail" for an empty table, and the earlier
			// value when there are several rows.
			MyDatabaseHelper dbHelper = new MyDatabaseHelper(EmailMainActivity.this);
			SQLiteDatabase db33 = dbHelper.getReadableDatabase();
			Cursor c3 = db33.query("Email", new String[] { "email" },
					null, null, null, null, null);
			c3.moveToFirst();

			if (c3.getCount() == 1) {
				emailFromDb = c3.getString(c3.getColumnIndex("email"));

			} else if(c3.getCount() == 0 ) {
				emailFromDb = "noEmail";
			} 
			c3.close();
			db33.close();
			HttpsEmail log = new HttpsEmail(EmailMainActivity.this);
			// Arguments are the action, the new address, the old address and the "1"/"0" enabled
			// flag.
			log.HttpsSend("emailNotification", editTextMail.getText().toString(),emailFromDb,sendingEnabled);
		}
		
		}
	});
	
	Button buttonRemove = (Button) findViewById(R.id.buttonRemoveEmail);
	
	try {
		buttonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EmailMainActivity.this,
						EmailRemoveActivity.class);
				startActivity(intent);
				
			}
			
			});
	} catch (Exception e) {
		Log.e("ERROR", e.toString());
	}
	
	
	
	
	// Checking requires a valid, non-empty address. A rejection calls setChecked(false), which
	// fires this listener again with false, so sendingEnabled resets to "0" and the button is
	// hidden.
	checkSeding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				if(!LoginActivity.wrongAddress(editTextMail.getText().toString())){
					if(editTextMail.getText().toString().length() ==0){
						Toast.makeText(EmailMainActivity.this ,"Email address must has at least 1 character", Toast.LENGTH_LONG).show();
						checkSeding.setChecked(false);
					}
					else{
						sendingEnabled = "1";
						buttonChooseDevices.setVisibility(View.VISIBLE);
					}
					
				}
				else{
					Toast.makeText(EmailMainActivity.this ,"Email address is incorrect", Toast.LENGTH_LONG).show();
					checkSeding.setChecked(false);
				}

				
			}else{
				sendingEnabled = "0";
				buttonChooseDevices.setVisibility(View.INVISIBLE);

			}
		}
	});
	
	buttonChooseDevices.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(EmailMainActivity.this,
					EmailChooseActivity.class);
			startActivity(intent);
			
		}
	});


	
	// The database is closed only after the listeners are set up; the cursor was already closed
	// above.
	db2.close();

}

@Override
protected void onResume(){
	super.onResume();
	HttpsEmail checkCon = new HttpsEmail(this);
	// Runs after onCreate and on each return to this screen, for example after EmailRemoveActivity
	// or EmailChooseActivity.
	checkCon.HttpsSend("checkEmail", emailFromDb,null,null);
	
}

/**
 * Unchecking fires the listener only if the box was checked, which then sets sendingEnabled to "0"
 * and hides the choose button.
 */
public static void cleanWhenEmailNotInDb(){
	editTextMail.setText("");
	checkSeding.setChecked(false);

}public static void setMailFromCloud(String mail, String emailNotBool){
	editTextMail.setText(mail);
	checkSeding.setChecked(Boolean.parseBoolean(emailNotBool));

}


	
}
