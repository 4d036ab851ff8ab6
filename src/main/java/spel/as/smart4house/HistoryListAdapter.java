/*
 * Fills a list view with history rows: each row shows a HistoryPost's state, time, input number
 * and, for thermometers, a value in °C or °F chosen by a shared preference. How a row looks
 * depends on the static MainActivity.selectedType and on flag strings held by the two history
 * fragments. When newHistoryValues is raised, drawing row 0 also fills the fragment's detail
 * header, including a battery icon picked from Https.bat, and the flag is then cleared. setData
 * swaps the rows and forces a redraw.
 */
package spel.as.smart4house;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter {
    private List<HistoryPost> historyRows = new ArrayList<HistoryPost>();
    private LayoutInflater inflater;
    /**
     * Set elsewhere and cleared after every row in getView, so the header update runs only if row
     * 0 is the first row drawn after the flag is raised.
     */
    public static Boolean newHistoryValues;
    SharedPreferences sharedPrefs;
    String valueTemp,unit;
    public HistoryListAdapter(Context context, List<HistoryPost> historyPosts) {

        // The caller's list object itself is kept, so setData's clear and addAll act on that same
        // list.
        this.historyRows = historyPosts;
        inflater = LayoutInflater.from(context);
        sharedPrefs = context.getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the rows with historyList's contents; null gives an empty list. Passing the list
     * already held leaves it empty, because clear runs before addAll.
     */
    public void setData(List<HistoryPost> historyList) {
        if (historyRows != null)
            historyRows.clear();
        else
            historyRows = new ArrayList<HistoryPost>();
        if (historyList != null) {

            historyRows.addAll(historyList);
        }
        notifyDataSetChanged(); // Invalidate view.

    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        HistoryPost entry = (HistoryPost) getItem(i);


        if (view == null) {
            // Rows are recycled: a non-null view keeps the visibility, icon and margin its last
            // row left, so each step below sets what it needs.
            view = inflater.inflate(R.layout.custom_row_view_h, null);
        }
        TextView sensor_state = (TextView) view.findViewById(R.id.sensorStateHist);
        sensor_state.setText(entry.state);

        TextView txtTime = (TextView) view.findViewById(R.id.stateTimeHist);
        txtTime.setText(entry.time);

        ImageView img = (ImageView) view.findViewById(R.id.stateImg);

        TextView sensorNumberHist = (TextView) view.findViewById(R.id.sensorNumberHist);
        sensorNumberHist.setText(entry.number+": ");

        TextView sensorValueHist = (TextView) view.findViewById(R.id.sensorValueHist);
        // Thermometer rows show the value unless the state is CHECK DEVICE; every other row hides
        // it, and INVISIBLE keeps its space in the layout.
        if(MainActivity.selectedType.equals(DeviceType.Thermometer) && !entry.state.equals("CHECK DEVICE"))
        {
            sensorValueHist.setVisibility(View.VISIBLE);
            // With switchCelsFar on, the value is parsed and converted, e.g. "20.5" gives 20.5 ×
            // 1.8 + 32 = 68.9, shown as "68.9 °F"; the replace turns a locale comma such as "68,9"
            // into a dot. With it off, the stored text is shown unchanged with °C.
            if(sharedPrefs.getBoolean("switchCelsFar", false)){unit=" °F"; valueTemp= String.format("%.1f",Double.valueOf(entry.value)*1.8+32).replace(",", ".");}
            else{unit=" °C";valueTemp= entry.value;}
            sensorValueHist.setText(valueTemp+unit);
        } else sensorValueHist.setVisibility(View.INVISIBLE);



        // A recycled row may have hidden these; only an unmatched state below hides them.
        img.setVisibility(View.VISIBLE);
        sensor_state.setVisibility(View.VISIBLE);

        // These states give the value a 20 px left margin.
        if (entry.state.equals("PROBE DISCONNECTED") || entry.state.equals("TEMP LO") || entry.state.equals("TEMP OK") || entry.state.equals("TEMP HI") || entry.state.equals("CHECK DEVICE")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sensorValueHist.getLayoutParams();
            params.leftMargin = 20;
            sensorValueHist.setLayoutParams(params);
        }

        // The first matching test picks the icon, so the relay test on value "1" wins over the
        // relay ON and OFF tests, while WATER, NO WATER and the other untyped states match for any
        // device type.
        if (entry.state.equals("WATER")) img.setImageResource(R.drawable.water_mini);
        else if (entry.state.equals("NO WATER")) img.setImageResource(R.drawable.ok_mini);
        else if (entry.state.equals("PROBE DISCONNECTED")) img.setImageResource(R.drawable.disconnected_mini);
        else if (entry.state.equals("LOW BATTERIES")) img.setImageResource(R.drawable.low_battery_mini);
        else if (entry.state.equals("CHECK DEVICE")) img.setImageResource(R.drawable.check_device_mini);
        else if (entry.state.equals("ON") && MainActivity.selectedType.equals(DeviceType.DigitalInputs))
            img.setImageResource(R.drawable.green_mini);
        else if (entry.state.equals("OFF") && MainActivity.selectedType.equals(DeviceType.DigitalInputs))
            img.setImageResource(R.drawable.red_mini);
        else if (entry.value.equals("1") && MainActivity.selectedType.equals(DeviceType.Relay)) {
            img.setImageResource(R.drawable.pulse_m);
            // This rewrites the entry itself; the state text was already set above, so PULSE
            // appears the next time this row is drawn.
            entry.state="PULSE";
        }
        else if (entry.state.equals("OFF") && MainActivity.selectedType.equals(DeviceType.Relay))
            img.setImageResource(R.drawable.off_rel_mini);
        else if (entry.state.equals("ON") && MainActivity.selectedType.equals(DeviceType.Relay))
            img.setImageResource(R.drawable.on_rel_mini);
        else if (entry.state.equals("TEMP LO")) img.setImageResource(R.drawable.low_button);
        else if (entry.state.equals("TEMP OK")) img.setImageResource(R.drawable.ok_button);
        else if (entry.state.equals("TEMP HI")) img.setImageResource(R.drawable.hi_button);
        else {
            // Unknown states show only the number and value, with the value pulled in to a 5 px
            // margin.
            img.setVisibility(View.GONE);
            sensor_state.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sensorValueHist.getLayoutParams();
            params.leftMargin = 5;
            sensorValueHist.setLayoutParams(params);
        }


        // Input numbers appear only when a flag string equals "true": the relay fragment's probe
        // for relays, and for any other type one of three flags of the other fragment.
        if (MainActivity.selectedType.equals(DeviceType.Relay)) {
            if (FragmentHistoryRelay.probe.equals("true")) sensorNumberHist.setVisibility(View.VISIBLE);
            else sensorNumberHist.setVisibility(View.GONE);
        } else {
            if (FragmentHistoryWld.probe.equals("true") || FragmentHistoryWld.thirdInputFromDb.equals("true") || FragmentHistoryWld.fourthInputFromDb.equals("true"))
                sensorNumberHist.setVisibility(View.VISIBLE);
            else sensorNumberHist.setVisibility(View.GONE);
        }

        if (!MainActivity.selectedType.equals(DeviceType.Relay)) {

            if (i == 0 && newHistoryValues) {
                FragmentHistoryWld.setDetailVisible();
                FragmentHistoryWld.SetBatPercentText(Https.bat + "%");
                // Battery buckets: above 80 shows the full icon, 61–80, 41–60 and 21–40 step down,
                // 1–20 shows the lowest, and 0 shows a plug and hides the percent text; for
                // example 55 gives battery60. A negative value matches no branch and leaves the
                // image as it was.
                int batInt = Integer.parseInt(Https.bat);
                if (batInt > 80) FragmentHistoryWld.SetBatImg(R.drawable.battery100);
                else if (batInt <= 80 && batInt > 60) FragmentHistoryWld.SetBatImg(R.drawable.battery80);
                else if (batInt <= 60 && batInt > 40) FragmentHistoryWld.SetBatImg(R.drawable.battery60);
                else if (batInt <= 40 && batInt > 20) FragmentHistoryWld.SetBatImg(R.drawable.battery40);
                else if (batInt <= 21 && batInt > 0) FragmentHistoryWld.SetBatImg(R.drawable.battery20);
                else if (batInt == 0) {
                    FragmentHistoryWld.SetBatImg(R.drawable.power_plug);
                    FragmentHistoryWld.HideBatPercentText();
                }
            }

        } else if (i == 0 && newHistoryValues) FragmentHistoryRelay.setDetailVisible();

        newHistoryValues = false;

        return view;
    }


    @Override
    public int getCount() {
        // A null list counts as empty.
        return historyRows == null ? 0 : historyRows.size();
    }

    @Override
    public Object getItem(int i) {
        return historyRows.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

}
