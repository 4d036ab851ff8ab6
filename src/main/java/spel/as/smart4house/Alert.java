/*
 * Builds and shows an about box from the about layout. Its single Close button has an empty
 * handler, so a click only triggers the dialog's default dismissal.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Alert {
	
	public static void ShowAboutAlert(Activity act,Context context){ 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.about, (ViewGroup) act.findViewById(R.id.abLay));
		builder.setView(view);

		builder.setPositiveButton(context.getString(R.string.ButtonClose), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){}
		});

		final AlertDialog alertDialog = builder.create();			
		alertDialog.show();
	}
}
