package spel.as.smart4house;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the home Wi-Fi name and password to the device in set-up mode, off the UI thread. The
 * device's address is the setting device.url.
 */
public class Http {
	private final String DEVICE_ADD = System.getProperty("device.url", "http://192.168.1.1/");

	public void HttpSend(String ssid, String password) {
		new MyAsyncTask().execute(ssid, password);
	}

	private class MyAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(DEVICE_ADD).openConnection();
				con.setConnectTimeout(6000);
				con.setReadTimeout(10000);
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(("ssid=" + URLEncoder.encode(params[0], "UTF-8") + "&password="
						+ URLEncoder.encode(params[1], "UTF-8")).getBytes("UTF-8"));
				out.close();
				int code = con.getResponseCode();
				con.disconnect();
				return code;
			} catch (Exception e) {
				Log.e("ERROR", "ERROR IN CODE: " + e.toString());
				return 0;
			}
		}
	}
}
