/*
 * Final step of device setup. On tap, it checks that the phone's current Wi-Fi SSID is Smart4house
 * and otherwise shows a dialog. When connected, it sends the SSID and password held statically in
 * FragmentPustSSID through Http. It then opens MainActivity if hosted by ConfCompleteActivity, or
 * puts MainActivity.lastVieweddetail back into R.id.viewer if hosted by MainActivity.
 */
package spel.as.smart4house;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class FragmentConfComplete extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.conf_complete, null);
		
		
		Button but = (Button) v.findViewById(R.id.buttonComplete);
		but.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {

				
				// getLocalClassName gives the name relative to the package, so these plain names
				// match only activities directly in that package.
				String act = getActivity().getLocalClassName();
				
				WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	
	        	        
		        String ssid = wifiInfo.getSSID();
		        // The SSID may be reported with or without surrounding quotes
		        if (!ssid.equals("Smart4house")&& !ssid.equals("\"Smart4house\"") )
	        	{
		        	
		        	AlertDialog.Builder alertD = new AlertDialog.Builder(
							getActivity());
					alertD.setTitle("Bad Network");
		        	        // The dialog is not cancelable, so only the Close button ends it; the
		        	        // empty handler relies on AlertDialog closing itself after a button
		        	        // click.
		        	        alertD.setMessage("You are not connect to Smart4house")
		        
		        	       .setCancelable(false)
		        	       .setPositiveButton(getString(R.string.ButtonClose),
	                   new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               
	               }
	           });
		        	AlertDialog alertDialog = alertD.create();

			alertDialog.show();
			
	        	}
		        else 
		        {
		        
			Http conConf = new Http();
			// The credentials come from static fields of FragmentPustSSID, so that step must have
			// filled them first.
			conConf.HttpSend(FragmentPustSSID.SSID,FragmentPustSSID.Password);
			
			if (act.equals("ConfCompleteActivity"))
			{
					Intent intent = new Intent(getActivity(),
						MainActivity.class);
					startActivity(intent);	
				

			}
			
			else{

				// Hosted by any other activity, nothing happens after the send.
				if (act.equals("MainActivity"))
				{
					Fragment f= MainActivity.lastVieweddetail;
						getFragmentManager().beginTransaction()
						.replace(R.id.viewer, f).commit();
		
					
					
				}
				
			}}
			

			}
		});

		
		return v;

	}
}
