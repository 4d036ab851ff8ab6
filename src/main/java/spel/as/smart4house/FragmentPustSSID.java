/*
 * Asks for a Wi-Fi SSID and password, prefilling the SSID from the Wi-Fi network the device is on.
 * Pressing Next stores both values, trimmed, in static fields and moves on to the connection step.
 * That step is a new S4HConnectionActivity under PutSSIDActivity, or a FragmentS4hConnection
 * placed in R.id.viewer under MainActivity.
 */
package spel.as.smart4house;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class FragmentPustSSID extends Fragment {

	EditText editPass, editSSID;
	/**
	 * Static, so the entered values outlive this fragment and are shared by all its instances.
	 */
	static String SSID, Password;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.put_ssid_pass, null);

		
		editPass = (EditText) v.findViewById(R.id.editPass);
		editSSID = (EditText) v.findViewById(R.id.editSSID);
		String ssidNameText = getCurrentSsid(getActivity().getBaseContext()); 
		if(ssidNameText != null){
			// strip the surrounding quotes Android adds to the SSID
			if(ssidNameText.startsWith("\"")){
				// This also drops the last character, assuming a closing quote: "\"Home\"" becomes
				// "Home".
				ssidNameText = ssidNameText.substring(1, ssidNameText.length()-1);
			}
			editSSID.setText(ssidNameText);
			// Places the cursor after the prefilled name.
			editSSID.setSelection(editSSID.getText().length());
		}
		
		Button but = (Button) v.findViewById(R.id.buttonNext);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSID = editSSID.getText().toString().trim();
				Password = editPass.getText().toString().trim();
				// getLocalClassName returns the activity's name relative to the app package, so
				// plain class names can be compared. Any other host activity makes the button do
				// nothing.
				String act = getActivity().getLocalClassName();
				if(act.equals("PutSSIDActivity")){
					Intent intent = new Intent (getActivity(), S4HConnectionActivity.class);
					startActivity(intent);
				}
				else if(act.equals("MainActivity")){
					FragmentS4hConnection fCon = new FragmentS4hConnection();
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.viewer, fCon).commit();
				}
			}
		});

		return v;
	}

	/**
	 * Returns null unless Wi-Fi is connected and reports a non-empty SSID; the name is returned as
	 * reported, quotes included.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = connectionInfo.getSSID();
			}
		}
		return ssid;
	}
}
