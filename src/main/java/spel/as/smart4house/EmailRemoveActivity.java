/*
 * Each tap on the remove button sends the typed address as entered, with no local checks, to the
 * server through HttpsEmail with action "emailDeleteReset" and two null arguments.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EmailRemoveActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remove_email);

		
		final EditText mailToRemoveEditText = (EditText) findViewById(R.id.editTextEmailToRemove);
		Button removeBut = (Button) findViewById(R.id.buttonRemove);


		removeBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HttpsEmail conRemoveEmail = new HttpsEmail(EmailRemoveActivity.this);
				conRemoveEmail.HttpsSend("emailDeleteReset", mailToRemoveEditText.getText().toString(), null, null);

			} });
	}
}
