/*
 * Collects a network SSID and password from two fields. On Next it stores them in static fields,
 * then acts according to the hosting activity's local class name.
 */
package spel.as.smart4house;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class PustSSIDFragment extends Fragment {
	EditText editPass;
	EditText editSSID;
	/**
	 * Static, so other classes can read the last values entered after this fragment is gone. Each
	 * Next click overwrites them.
	 */
	static String SSID;
	static String Password;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.put_ssid_pass, null);
		
		editPass = (EditText)v.findViewById(R.id.editPass);
		editSSID = (EditText)v.findViewById(R.id.editSSID);
		Button but = (Button)v.findViewById(R.id.buttonNext);
		
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				SSID = editSSID.getText().toString();
				Password = editPass.getText().toString();
				
				// getLocalClassName gives the activity class name relative to the application
				// package.
				String act = getActivity().getLocalClassName();
				
				
				// Only a host named "PutSSID" starts S4HConnection; a "MainActivity" host does
				// nothing further.
				if (act.equals("PutSSID")){
					Intent intent = new Intent(getActivity(), S4HConnection.class);
					startActivity(intent);
				}
				else if (act.equals("MainActivity")){
					//stub
				}
			}
		});
		return v;
	}
}
