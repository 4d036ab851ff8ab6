/*
 * Shows the selected sensor's second-probe setting as a single check box. onCreateView reads the
 * sensor's name, serial and second title. Each onResume restarts a loader whose result sets the
 * box and refreshes the title. A user change either opens SecondAddDialog or sends an "update"
 * request, then stores sec_probe locally. secondProbeChangedByUser is lowered around every change
 * made in code, so only user changes reach the server and the database.
 */
package spel.as.smart4house;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class FragmentSettingsWld extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	View v;
	// false while the check box is set from code, so the listener skips the update
	static boolean secondProbeChangedByUser = true;
	/**
	 * Static so that setSecondProbeCheckBox can reach the box of the most recently created screen.
	 */
	static CheckBox checkWld;
	// Read again by the loader, so a name added through SecondAddDialog is seen by the listener.
	String secNameFromDb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.wld_settings, container, false);

		checkWld = (CheckBox) v.findViewById(R.id.checkBoxSecondaryProbeWld);
		Cursor c1 = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, null,
				"_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
		c1.moveToFirst();
		c1.close();

		Cursor cc = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, null,
				"_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
		cc.moveToFirst();
		// Name and serial are read once and captured by the listener; the row for the selected _id
		// is expected to exist.
		final String nameFromDb = cc.getString(cc.getColumnIndex("title"));
		final String serialFromDb = cc.getString(cc.getColumnIndex("serial"));
		secNameFromDb = cc.getString(cc.getColumnIndex("sec_title"));

		cc.close();

		// Once a second title exists, every user change sends "update" with probe "1" for checked
		// or "0" for unchecked. With no title, checking opens SecondAddDialog and unchecking sends
		// nothing. In both cases sec_probe is then stored as "true"/"false".
		checkWld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(secondProbeChangedByUser){
				if (secNameFromDb == null) {
					if (isChecked) {
						SecondAddDialog dialog = new SecondAddDialog();
						Bundle args = new Bundle();
						args.putString("nameFromDb", nameFromDb);
						args.putString("serialFromDb", serialFromDb);
						args.putString("number", InputType.secobndaryProbeWLD);
						dialog.setArguments(args);
						dialog.show(getFragmentManager(), null);
					}
				} else {
					String probe;
					if (isChecked) probe = "1";
					else probe = "0";


						Https conProbe = new Https(getActivity(), InputType.secobndaryProbeWLD);
						conProbe.HttpsSend("update", Installation.id(getActivity()),
								serialFromDb, nameFromDb, MainActivity.regId, serialFromDb, "noUser", probe, secNameFromDb);


				}

					ContentValues val = new ContentValues();
					val.put("sec_probe", String.valueOf(isChecked));
					getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, val, "_id=" + String.valueOf(FragmentSensorList.selectedId), null);
				}
				// Reset on every call, so the flag never stays false after a change made in code.
				secondProbeChangedByUser = true;

			}
		});


		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// restartLoader discards any earlier load with id 0, so the box and title are read again
		// on each resume.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {"sec_probe", "sec_title"};

		// Fetches only sec_probe and sec_title of the row whose _id is the selected sensor.
		CursorLoader cursorL = new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_INPUTS, projection,
				"_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
		return cursorL;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		CheckBox checkboxSecProbe = (CheckBox) v.findViewById(R.id.checkBoxSecondaryProbeWld);
		Boolean probeBool;
		data.moveToFirst();
		// Boolean.valueOf gives true only for "true", ignoring case; null or any other text leaves
		// the box unchecked.
		probeBool = Boolean.valueOf(data.getString(data.getColumnIndex("sec_probe")));
		secNameFromDb = data.getString(data.getColumnIndex("sec_title"));
		try {
			// The stored value is shown without sending it back or storing it again.
			secondProbeChangedByUser = false;
			checkboxSecProbe.setChecked(probeBool);
			secondProbeChangedByUser = true;
		} catch (Exception e) { Log.e("ERROR","ERROR IN CODE: "+e.toString());}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onPause() {
		super.onPause();
	};

	/**
	 * Changes the box in code while skipping the listener's dialog, request and store; checkWld
	 * must already have been set by onCreateView.
	 */
	static void setSecondProbeCheckBox(String checked){
		secondProbeChangedByUser = false;
		checkWld.setChecked(!checked.equals("1"));
		secondProbeChangedByUser = true;
	};

}
