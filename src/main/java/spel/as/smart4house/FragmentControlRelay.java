/*
 * Shows and switches the one or two relays of the device row selected in FragmentSensorList.
 * onCreateView reads that row from the content provider, draws each button and pulse icon, and
 * sends a getReleValues request through Https. A tap locks both buttons, encrypts a
 * SwitchRequestMessage and sends it with connectTask, which runs TCPClient off the UI thread. Its
 * onPostExecute takes the states from the decrypted reply, redraws and unlocks the buttons and
 * writes the states back. Only onCreateView sets the static views, so the static helpers must not
 * run before it.
 */
package spel.as.smart4house;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;

public class FragmentControlRelay extends Fragment
{
	private RelativeLayout	firstButLayout, secondButLayout, paddLayout;

	/**
	 * Each holds ON or OFF; state2 keeps its default 0 when the row has no second relay, and
	 * SetButtonStates then leaves that image alone.
	 */
	private byte		state1, state2;
	private String serial, switchMode1, switchMode2;
	
	
	/**
	 * Byte codes sent in the request and compared with the reply; a stored "ON" maps to ON and any
	 * other text to OFF.
	 */
	private static final byte	ON = 12, OFF = 13;

	/**
	 * Set by the TCPClient callback and read in onPostExecute once the background run has ended.
	 */
	private SwitchResponseMessage	messResp;
	private TCPClient mTcpClient;
	private connectTask	conTask;
	/**
	 * Static so the static helpers can reach the views; each onCreateView overwrites them with the
	 * newest instance's views.
	 */
	static LinearLayout							button_layout;
	static ImageView button_switch_first, button_switch_second, pulseImFirst, pulseImSecond;
	static View v;
	static ProgressBar														progress_bar;
	static Resources															res;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.relay_control, container, false);

                
		button_switch_first = (ImageView) v.findViewById(R.id.switchButtonFirst);
		// doOnButtonTouch reads this tag back as a Byte to say which relay was touched.
		button_switch_first.setTag(SwitchRequestMessage.SWITCHED_FIRST);
		button_switch_second = (ImageView) v.findViewById(R.id.switchButtonSecond);
		button_switch_second.setTag(SwitchRequestMessage.SWITCHED_SECOND);
		button_layout = (LinearLayout) v.findViewById(R.id.layoutDetailRelay);
		progress_bar = (ProgressBar) v.findViewById(R.id.progressBar1);
		secondButLayout = (RelativeLayout) v.findViewById(R.id.switchButtonSecondLay);
		firstButLayout = (RelativeLayout) v.findViewById(R.id.switchButtonFirstLay);
		paddLayout = (RelativeLayout)v.findViewById(R.id.paddLayout);
		pulseImFirst = (ImageView)v.findViewById(R.id.pulseImageFirst);
		pulseImSecond = (ImageView)v.findViewById(R.id.pulseImageSecond);
		TextView switchLabelFirst, switchLabelSecond;
		switchLabelFirst = (TextView)v.findViewById(R.id.switchButLabelFirst);
		switchLabelSecond = (TextView)v.findViewById(R.id.switchButLabelSecond);

		MyDatabaseHelper myDbHelper = new MyDatabaseHelper(getActivity());
		myDbHelper.getReadableDatabase();

		 // Reads the one row whose _id is FragmentSensorList.selectedId; the result of moveToFirst
		 // is not checked, so that row must exist.
		 Cursor curss2=getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_RELAY_SETTINGS,
                 new String[]{"serial", "state", "sec_state", "sec_probe", "pulse_mode_first", "pulse_mode_second","title", "sec_title"},
                 "_id=?",
                 new String[] { String.valueOf(FragmentSensorList.selectedId)}
                 , null);

		 curss2.moveToFirst();
		switchLabelFirst.setText(curss2.getString(curss2.getColumnIndex("title")));
		switchLabelSecond.setText(curss2.getString(curss2.getColumnIndex("sec_title")));
		
		
		switchMode1 = curss2.getString(curss2.getColumnIndex("pulse_mode_first"));
		switchMode2 = curss2.getString(curss2.getColumnIndex("pulse_mode_second"));

		// A null state column throws here.
		state1 = curss2.getString(curss2.getColumnIndex("state")).equals("ON") ? ON : OFF;
		serial = curss2.getString(curss2.getColumnIndex("serial"));

		// Boolean.valueOf gives true only for the text "true" in any letter case; null or any
		// other value hides the second relay.
		Boolean secRelay = Boolean.valueOf(curss2.getString(curss2.getColumnIndex("sec_probe")));
		if (secRelay)
		{
			secondButLayout.setVisibility(View.VISIBLE);
			paddLayout.setVisibility(View.VISIBLE);
			switchLabelSecond.setVisibility(View.VISIBLE);
			state2 = curss2.getString(curss2.getColumnIndex("sec_state")).equals("ON") ? ON : OFF;

		}
		else
		{
			// INVISIBLE keeps the second button's space, while the padding layout is dropped with
			// GONE.
			secondButLayout.setVisibility(View.INVISIBLE);
			paddLayout.setVisibility(View.GONE);
			switchLabelSecond.setVisibility(View.INVISIBLE);
			
		}

		// Runs after the branch above so state2 has been read when a second relay exists.
		SetButtonStates(state1, state2);

		SetSwitchModes(switchMode1, switchMode2);
		
		

		Https conGetRelVal = new Https(getActivity());
		// Sends the serial together with this installation's id; what the request does with its
		// reply lies inside Https.
		conGetRelVal.HttpsSend("getReleValues",serial, null, null, Installation.id(getActivity()));
		
		curss2.close();
		myDbHelper.close();

		
		// Both buttons share doOnButtonTouch; the tag set in onCreateView tells them apart.
		button_switch_first.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				doOnButtonTouch((ImageView) v);

			}
			
		});

		button_switch_second.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				doOnButtonTouch((ImageView) v);
			}
		});

		return v;

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void onDestroy()
	{
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so a destroyed fragment shows no dialog and
		// writes nothing. A screen that is only left and shown again gets its reply.
		if (conTask != null && conTask.getStatus() == AsyncTask.Status.RUNNING)
			conTask.cancel(true);
	}

	/**
	 * Re-enables both buttons, undoing the lock taken in doOnButtonTouch. Green means ON and white
	 * means OFF; any other value, such as 0, leaves the current image, so a blink animation stays
	 * until a known state arrives.
	 */
	public static void SetButtonStates(int state_first, int state_second)
	{
		button_switch_first.setClickable(true);
		button_switch_second.setClickable(true);

		if (state_first == ON)
		{
			button_switch_first.setImageResource(R.drawable.green_button_small);
		}
		else if (state_first == OFF)
		{
			button_switch_first.setImageResource(R.drawable.white_button_small);
		}
		if (state_second == ON)
		{
			button_switch_second.setImageResource(R.drawable.green_button_small);
		}
		else if (state_second == OFF)
		{
			button_switch_second.setImageResource(R.drawable.white_button_small);
		}
		
	}
	
	/**
	 * Shows the button area and removes the progress bar; it relies on the static views, so it
	 * works only after onCreateView.
	 */
	public static void HideProgressBar()
	{
		button_layout.setVisibility(View.VISIBLE);
		progress_bar.setVisibility(View.GONE);
	}
	
	/**
	 * A value that parses to 1 shows the pulse icon and any other number hides it. Null leaves the
	 * icon unchanged, and text that is not a number throws NumberFormatException.
	 */
	public static void SetSwitchModes (String pulseModeFirst, String pulseModeSecond)
	{
		if (pulseModeFirst != null)
		{
			if (Integer.parseInt(pulseModeFirst) == 1)
				pulseImFirst.setVisibility(View.VISIBLE);
			else
				pulseImFirst.setVisibility(View.GONE);
		}
		if (pulseModeSecond != null)
		{
			if (Integer.parseInt(pulseModeSecond) == 1)
				pulseImSecond.setVisibility(View.VISIBLE);
			else
				pulseImSecond.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Turns each pair of hex digits into one byte, high digit first: "1A2F" has length 4 and gives
	 * the two bytes 0x1A and 0x2F. With an odd length the last charAt(i + 1) throws, and a non-hex
	 * character adds Character.digit's -1 to the sum.
	 */
	private static  byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	/**
	 * Modal error dialog with one Ok button; setCancelable(false) keeps back from dismissing it.
	 */
	private void myAlertDialog(String msg)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Error").setMessage(msg).setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Both buttons stay disabled until SetButtonStates runs in onPostExecute, so a second tap
	 * cannot start a parallel request. The request carries the serial as bytes, both current
	 * states and the touched button's tag, and it is encrypted before getMessage is read.
	 */
	private void doOnButtonTouch(ImageView touchedButton)
	{

		button_switch_first.setClickable(false);
		button_switch_second.setClickable(false);
		
		SwitchRequestMessage messReq = new SwitchRequestMessage();
		messReq.setData(hexStringToByteArray(serial), state1, state2, (Byte)touchedButton.getTag());
		messReq.encrypt();
		

		conTask = new connectTask();
		conTask.execute(messReq.getMessage());


		
		// The blink drawable must be an AnimationDrawable for the cast below; SetButtonStates
		// later swaps it for a still image.
		touchedButton.setImageResource(R.drawable.relay_button_blink);
		AnimationDrawable switchButtonAnim = (AnimationDrawable)touchedButton.getDrawable();
		switchButtonAnim.start();

	}
	
	/**
	 * Runs the TCP exchange on a background thread and passes any failure to onPostExecute as its
	 * result instead of throwing it.
	 */
	public class connectTask extends AsyncTask<byte[], String, Exception>
	{

		@Override
		protected Exception doInBackground(byte[]... message)
		{
			Exception ex = null;
			
			// The callback keeps the reply and decrypts it in place, and onPostExecute reads both
			// states from it.
			mTcpClient = new TCPClient(new TCPClient.OnMessageReceived()
				{
					@Override
					public void messageReceived(SwitchResponseMessage message)
					{

						messResp = message;
						messResp.decrypt();
						
					}
				}, message[0]);
			try
			{
				mTcpClient.run();
			}
			catch (Exception e)
			{
				ex = e;
			}
			return ex;
		}

		@Override
		protected void onPostExecute(Exception result)
		{
			super.onPostExecute(result);
			if (!isCancelled())
			{

				
				// Only a run without an exception takes new states from the reply; after an error,
				// the states sent with the request stay.
				if(result == null)
				{
				state1 = messResp.getState1();
				
				state2 = messResp.getState2();
				}
				else
				{
					if(result instanceof SocketTimeoutException)
					{
						// A timeout without a message and a timeout with one get different
						// dialogs.
						if(result.getMessage() == null)
							myAlertDialog("Relay -> cloud connection is not valid");
						else
							myAlertDialog("Connection to server is not available. \nCheck your internet connection");
					}
					else if(!(result instanceof Exception))
					{
						switch (messResp.getMessageType())
						{
						case SwitchResponseMessage.ANOTHER_REQUEST:
							myAlertDialog("Another request in progress, please try it later");
							break;
						case SwitchResponseMessage.CONNECTION_LOST:
							myAlertDialog("Connection to relay has been lost, please try it later");
							break;
						case SwitchResponseMessage.CONNECTION_NOT_VALID:
							myAlertDialog("Relay -> cloud connection is not valid");
							break;
						}
					}
				}
					// Runs after success and error alike: it unlocks the buttons and stores both
					// states as "ON" or "OFF" in the row of FragmentSensorList.selectedId.
					SetButtonStates(state1, state2);
					ContentValues values = new ContentValues();
					values.put("state", (state1 == ON) ? "ON" : "OFF");
					Log.e("STATE1", String.valueOf(state1));
					values.put("sec_state", (state2 == ON) ? "ON" : "OFF");
					Log.e("STATE2", String.valueOf(state2));
					getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "_id=" + FragmentSensorList.selectedId, null);
					Log.e("SERIAL", serial);
			}
		}
	}
	static final boolean decrypt = true;
	static final boolean crypt = false;

	
	
	// Copies the app database to external storage
	public static void GetDB()
	{
		// Nothing is copied when external storage can't be written or the database file is
		// missing. An existing TheHouse.db at the storage root is overwritten, and any failure is
		// only logged.
		try
		{
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite())
			{
				String currentDBPath = "//data//spel.as.smart4house//databases//TheHouse.db";
				String backupDBPath = "TheHouse.db";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists())
				{
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ERROR", "ERROR IN CODE: " + e.toString());
		}
	}

}
