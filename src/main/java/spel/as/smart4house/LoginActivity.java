/*
 * Shows a login screen with two buttons. The login button rejects a badly shaped email with a
 * toast, then an empty password with another toast, and otherwise creates an HttpsEmail for this
 * activity. The forgot button also creates an HttpsEmail, then shows either the address toast or
 * an info dialog about a new password with Cancel and Ok.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final EditText editMail = (EditText) findViewById(R.id.editPutMail);
        final EditText editPass = (EditText) findViewById(R.id.editPutPass);
        Button butLog=(Button) findViewById(R.id.login);

        butLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The address is checked before the password, so only the first failing rule is
                // reported.
                if(wrongAddress(editMail.getText().toString()))
                {
                    Toast.makeText(LoginActivity.this,"Email address is incorrect", Toast.LENGTH_LONG).show();
                }else{
                    if(editPass.getText().toString().length() == 0)
                    {
                        Toast.makeText(LoginActivity.this,"Pass must has at least 1 character", Toast.LENGTH_LONG).show();
                    }else{
                        new HttpsEmail(LoginActivity.this);
                    }
                }
            }
        });


        Button butForg=(Button) findViewById(R.id.buttonForget);
        butForg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new HttpsEmail(LoginActivity.this);

                if(wrongAddress(editMail.getText().toString()))
                {
                    Toast.makeText(LoginActivity.this,"Email address is incorrect", Toast.LENGTH_LONG).show();
                }else{

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("Info");
                    builder.setMessage("Your new password will be emailed to you.");
                    // Cancel's null listener just dismisses the dialog, and Ok's listener is
                    // empty, so both only close it.
                    builder.setNegativeButton("Cancel", null);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });


    }

    /**
     * The address check of both buttons here, the email screen and registration. Only a few shape
     * rules are applied: non-empty, has "@" not at 0 and ".", and the first "." is not at 0, not
     * right after "@" and not last. Since only the first "." counts, "j.d@host" passes and "a@.com"
     * fails.
     */
    static boolean wrongAddress(String mail) {
        int atSignPosition=mail.indexOf("@");
        int dotPosition=mail.indexOf(".");
        int emailStringLength=mail.length();

        return (emailStringLength < 1) ||
                (atSignPosition == -1) ||
                (atSignPosition == 0)  ||
                (dotPosition == -1) ||
                (dotPosition == 0) ||
                (atSignPosition + 1 == dotPosition) ||
                (dotPosition + 1 == emailStringLength);
    }
}
