/*
 * Checks a registration form and sends it through HttpsEmail only when the email, password and
 * confirmation all pass.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class RegistrationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		final EditText editMail = (EditText) findViewById(R.id.editPutMail);
		final EditText editPass = (EditText) findViewById(R.id.editPutPass);
		final EditText editConfirmPass = (EditText) findViewById(R.id.editConfirmPass);

		Button butReg = (Button) findViewById(R.id.register);
		butReg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The checks run in order, and only the first failure is shown as a toast: first
				// the email format via LoginActivity.wrongAddress, then an empty password, then a
				// mismatched confirmation.
				if (LoginActivity.wrongAddress(editMail.getText().toString())) {
					Toast.makeText(RegistrationActivity.this,
							"Email adress is incorrect", Toast.LENGTH_LONG)
							.show();
				} else if (editPass.getText().toString().length() == 0) {
					// Only length zero fails here, so a password of a single space passes.
					Toast.makeText(RegistrationActivity.this,
							"Pass must has at least 1 character",
							Toast.LENGTH_LONG).show();
				} else if (!editPass
						.getText()
						.toString()
						.equals(editConfirmPass.getText()
								.toString())) {
					Toast.makeText(RegistrationActivity.this,
							"Pass and confirmative pass must be the same ",
							Toast.LENGTH_LONG).show();
				} else {
					// The object is created for what its constructor starts, and no reference to
					// it is kept.
					new HttpsEmail(RegistrationActivity.this);
				}
			}
		});
	}
}
