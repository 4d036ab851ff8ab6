/*
 * Shows and edits the relay settings of the sensor picked in FragmentSensorList. The stored flags
 * are loaded from the content provider into a check box and toggle buttons, and the second-relay
 * box shows or hides the second relay's pulse widgets. Saving sends all five flags through Https
 * and covers the screen with a progress layout. The static SetControlElements later stores the
 * returned flags in RelaySettings, refreshes the widgets and removes the overlay; hideProgress
 * only removes the overlay. Because the views are kept in static fields, these static methods act
 * on the most recently created screen and need onCreateView to have run first.
 */
package spel.as.smart4house;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class FragmentSettingsRelay extends Fragment {
    /**
     * Static so that the static SetControlElements, hideProgress and setLayout can reach the
     * views; each onCreateView replaces them with the new screen's views.
     */
    static View v;
    static ToggleButton firstSetPulseButton;
    static ToggleButton secondSetPulseButton;
    static CheckBox checkKeepStatus;
    static CheckBox checkReconnectNot;
    /**
     * While this is null, no screen has been built yet, and SetControlElements then stores and
     * shows nothing.
     */
    static LinearLayout progresbBarLay;
    static ScrollView scroll;
    static CheckBox checkSecRelay;
    static LinearLayout secRelayPulseSwitchLay;
    static TextView firstPulseText;
    /**
     * The sec_probe value read in onCreateView and kept by the box's listener. SetControlElements
     * applies it again later.
     */
    static boolean secRelay;
    /**
     * Relay states read from "state" and "sec_state" once, when the screen is built. A pulse
     * button may be turned on only while its relay's state is not "ON".
     */
    String stateFirst;
    String stateSecond;

    private static final String OFF = "OFF";
    private static final String ON = "ON";
    private static final String PULSE = "1";
    private static final String NORMAL = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.relay_settings, container, false);

        checkSecRelay = (CheckBox) v.findViewById(R.id.checkBoxSecondaryProbeRelay);
        secRelayPulseSwitchLay = (LinearLayout) v.findViewById(R.id.secondRelayPulseSwitchLayout);
        progresbBarLay = (LinearLayout) v.findViewById(R.id.prog_lay);
        scroll = (ScrollView) v.findViewById(R.id.relaySettingsScroll);
        firstPulseText = (TextView) v.findViewById(R.id.textFirstRelay);
        Button saveSettingsButton = (Button) v.findViewById(R.id.saveSettingsButton);
        firstSetPulseButton = (ToggleButton) v.findViewById(R.id.switchModeFirstRelayButton);
        secondSetPulseButton = (ToggleButton) v.findViewById(R.id.switchModeSecondRelayButton);
        checkKeepStatus = (CheckBox) v.findViewById(R.id.checkBoxKeepStat);
        checkReconnectNot = (CheckBox) v.findViewById(R.id.checkBoxREconnectNot);

        // Reads the row whose _id is the selected sensor; the getString calls below expect that
        // row to exist.
        Cursor curss = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_RELAY_SETTINGS,new String[]{"sec_probe", "sec_state", "state",
                                    "pulse_mode_first", "pulse_mode_second", "keep_status",
                                    "reconnect_not"}, "_id=?", new String[]{String.valueOf
                (FragmentSensorList.selectedId)}, null);
        curss.moveToFirst();

        // sec_probe is stored as "true"/"false"; Boolean.valueOf gives false for null. The relay
        // flags are stored as "1"/"0", as the control screen reads them.
        secRelay = Boolean.valueOf(curss.getString(curss.getColumnIndex("sec_probe")));
        checkSecRelay.setChecked(secRelay);

        // A pulse button is on only when its column holds exactly "1"; "0" or null leave it off.
        // These setChecked calls run before any listener is attached, so loading never shows the
        // toast and never sends or stores anything.
        firstSetPulseButton.setChecked(PULSE.equals(curss.getString(curss.getColumnIndex("pulse_mode_first"))));

        secondSetPulseButton.setChecked(PULSE.equals(curss.getString(curss.getColumnIndex("pulse_mode_second"))));

        checkKeepStatus.setChecked("1".equals(curss.getString(curss.getColumnIndex("keep_status"))));

        checkReconnectNot.setChecked("1".equals(curss.getString(curss.getColumnIndex("reconnect_not"))));

        stateFirst = curss.getString(curss.getColumnIndex("state"));
        stateSecond = curss.getString(curss.getColumnIndex("sec_state"));
        curss.close();

        // Reached only by changes made after loading. It reads the sensor's row, shows or hides
        // the second relay widgets, then either asks for a name or sends the new probe state, and
        // finally stores sec_probe locally.
        checkSecRelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                try {
                    Cursor cc = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, new String[]{"serial", "title", "sec_probe", "sec_title"},
                            "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
                    cc.moveToFirst();
                    cc.close();
                } catch (Exception e) { Log.e("error", e.toString()); }

                // The sec_probe read here is the value from before this change, because the new
                // value is written only at the end of the listener.
                Cursor cc = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS, new String[]{"serial", "title", "sec_probe", "sec_title"},
                        "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
                cc.moveToFirst();

                String nameFromDb = cc.getString(cc.getColumnIndex("title"));
                String serialFromDb = cc.getString(cc.getColumnIndex("serial"));
                String probeFromDb = cc.getString(cc.getColumnIndex("sec_probe"));
                String secNameFromDb = cc.getString(cc.getColumnIndex("sec_title"));

                cc.close();
                secRelay = isChecked;
				// setLayout sets the box to the value it already has; CompoundButton notifies
				// listeners only on a real change, so this does not call the listener again.
				setLayout(isChecked);

                // With no second title yet, checking the box opens SecondAddDialog with the name,
                // serial and probe number instead of sending anything; unchecking only changes the
                // layout and the stored flag.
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

                    // A request is sent when the box is turned off, or turned on while the stored
                    // sec_probe is not "true". Example: stored "true" and checked sends nothing;
                    // stored "false" and checked sends "update" with probe "1".
                    if (!isChecked || !Boolean.valueOf(probeFromDb)) {
                        Https conProbe = new Https(getActivity(), InputType.secobndaryProbeWLD);
                        conProbe.HttpsSend("update", Installation.id(getActivity()),
                                serialFromDb, nameFromDb, MainActivity.regId, serialFromDb, "noUser", probe, secNameFromDb);
                    }

                }

                // Runs on every branch, including the one that opened the dialog without sending
                // anything.
                ContentValues val = new ContentValues();
                val.put("sec_probe", String.valueOf(isChecked));
                getActivity().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, val, "_id=" + String.valueOf(FragmentSensorList.selectedId), null);
            }
        });


        saveSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor curss = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS,new String[]{"serial"},
                        "_id=?", new String[]{String.valueOf(FragmentSensorList.selectedId)}, null);
                curss.moveToFirst();

                // Greys and dims the scroll view behind the visible progress layout. Only
                // SetControlElements or hideProgress restore it.
                progresbBarLay.setVisibility(View.VISIBLE);
                scroll.setBackgroundColor(Color.LTGRAY);
                scroll.setAlpha(0.8F);

                Https saveSettingsconnection = new Https(getActivity());
                saveSettingsconnection.HttpsSendSetRele("setRele", curss.getString(curss.getColumnIndex("serial")), checkSecRelay.isChecked() ? "1" : "0",
                        firstSetPulseButton.isChecked() ? "1" : "0", secondSetPulseButton.isChecked() ? "1" : "0", checkKeepStatus.isChecked() ? "1" : "0",
                        checkReconnectNot.isChecked() ? "1" : "0", Installation.id(getActivity()));

				curss.close();
            }
        });

        // Turning pulse mode on while the first relay is "ON" is refused with a toast and the
        // button is set back off. That reset calls this listener again with false, which does
        // nothing. Turning pulse mode off is always allowed.
        firstSetPulseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && stateFirst.equals(ON)) {
                    Toast.makeText(getActivity(), R.string.FirstHaveToOff, Toast.LENGTH_LONG).show();
                    firstSetPulseButton.setChecked(false);
                }
            }
        });

        // The same rule for the second relay, checked against sec_state, and shown with the same
        // message.
        secondSetPulseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && stateSecond.equals(ON)) {
                    Toast.makeText(getActivity(), R.string.FirstHaveToOff, Toast.LENGTH_LONG).show();
                    secondSetPulseButton.setChecked(false);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume, sends a "getReleValues" request with the selected sensor's serial.
        Cursor curss = getActivity().getContentResolver().query(MyContentProvider.CONTENT_URI_WLDS,new String[]{"serial", "sec_probe"}, "_id=?", new String[]{String.valueOf
                (FragmentSensorList.selectedId)}, null);
        curss.moveToFirst();


        Https saveSettingsconnection = new Https(getActivity());
        saveSettingsconnection.HttpsSend("getReleValues", curss.getString(curss.getColumnIndex("serial")), null, null, Installation.id(getActivity()));

        curss.close();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Stores four relay flags and refreshes the widgets, removing the progress overlay first. The
     * flags go into RelaySettings as "1"/"0" for the selected sensor. When no row matches, the
     * sensor's _id is looked up in SensorsMain by serial and a new row is inserted. Example:
     * sensor 5 with no settings row inserts one row with the four flags and sensor_id "5".
     */
    public static void SetControlElements(Context cont, boolean checkKeepStat, boolean checkREconn, boolean pulseModeFirst, boolean pulseModeSecond, String serial) {

        if (progresbBarLay != null) {
            progresbBarLay.setVisibility(View.INVISIBLE);
            scroll.setAlpha(1F);
            scroll.setVisibility(View.VISIBLE);
            scroll.setBackgroundColor(Color.TRANSPARENT);

            MyDatabaseHelper dbHelper = new MyDatabaseHelper(cont);
            SQLiteDatabase db2 = dbHelper.getReadableDatabase();

            ContentValues val = new ContentValues();
            val.put("pulse_mode_first", pulseModeFirst ? "1" : "0");
            val.put("pulse_mode_second", pulseModeSecond ? "1" : "0");
            val.put("keep_status", checkKeepStat ? "1" : "0");
            val.put("reconnect_not", checkREconn ? "1" : "0");
            // update returns the number of changed rows; 0 means this sensor has no settings row
            // yet.
            int numAffectedRows = db2.update("RelaySettings", val, "sensor_id=" + String.valueOf(FragmentSensorList.selectedId), null);
            if (numAffectedRows == 0) {
                // The serial is expected to have a SensorsMain row; val still holds the four
                // flags, so the inserted row carries them plus sensor_id.
                Cursor c = db2.query("SensorsMain", new String[]{"_id"}, "serial= ?", new String[]{serial}, null, null, null);
                c.moveToFirst();
                val.put("sensor_id", c.getString(c.getColumnIndex("_id")));
                db2.insert("RelaySettings", null, val);
                c.close();
            }

            // Closing the helper also closes db2.
            dbHelper.close();

            checkKeepStatus.setChecked(checkKeepStat);
            checkReconnectNot.setChecked(checkREconn);
            // Setting the pulse buttons runs their listeners, so a pulse flag for a relay whose
            // loaded state is "ON" is switched back off with a toast.
            firstSetPulseButton.setChecked(pulseModeFirst);
            secondSetPulseButton.setChecked(pulseModeSecond);

            // Applies the box's current sec_probe value, so the listener does not run again.
            setLayout(secRelay);
        }
    }

    /**
     * Sets the second relay box to the given value. The first relay's label and the second relay's
     * pulse switch are shown only for true; GONE removes them from the layout, so they take no
     * space.
     */
    private static void setLayout(boolean checked) {
        if (checked) {
            checkSecRelay.setChecked(true);
            firstPulseText.setVisibility(View.VISIBLE);
            secRelayPulseSwitchLay.setVisibility(View.VISIBLE);
        } else {
			checkSecRelay.setChecked(false);
            firstPulseText.setVisibility(View.GONE);
            secRelayPulseSwitchLay.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the overlay set by the save button without storing anything; it uses the static
     * views directly, so onCreateView must have run first.
     */
    public static void hideProgress() {
        progresbBarLay.setVisibility(View.INVISIBLE);
        scroll.setAlpha(1F);
        scroll.setVisibility(View.VISIBLE);
        scroll.setBackgroundColor(Color.TRANSPARENT);
    }
}
