/*
 * Fills the rows of a sensor list from a cursor. Each row shows a title, one or more probe states
 * with icons, an optional temperature reading and a low-battery marker. newView and
 * getItemViewType both sort rows by the "type" column, so a recycled view always has the layout
 * bindView expects. bindView sets every probe block visible or gone on each call, because a
 * recycled view keeps whatever the previous row left. getStateImage turns a state string and
 * device type into an icon, and the selected row is highlighted by comparing its position with
 * FragmentSensorList.selectedPosition.
 */
package spel.as.smart4house;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyCursorAdapter extends CursorAdapter {
	LayoutInflater mInflater;

	/**
	 * Thermometer states, read by index in bindView and getStateImage. Reordering them changes
	 * behavior: index 3 ("NOT CONFIGURED") and index 4 ("CHECK DEVICE") hide the reading, while
	 * index 5 ("PROBE DISCONNECTED") hides the main state text and icon.
	 */
	private String[] stateTypesTemp = { "TEMP HI", "TEMP LO", "TEMP OK",
			"NOT CONFIGURED", "CHECK DEVICE", "PROBE DISCONNECTED" };
	/**
	 * Water-detector states. Index 4 ("NOT CONFIGURED") is checked for every device type in
	 * bindView, and index 2 ("LOW BATTERIES") also picks the thermometer's low-battery icon in
	 * getStateImage.
	 */
	private String[] stateTypesWld = { "WATER", "NO WATER", "LOW BATTERIES",
			"PROBE DISCONNECTED", "NOT CONFIGURED", "CHECK DEVICE" };
	/**
	 * Inputs and relays use the same three strings, and getStateImage maps each index to its own
	 * icon.
	 */
	private String[] stateTypesIn = { "ON", "OFF", "CHECK DEVICE" };
	private String[] stateTypesRel = { "ON", "OFF", "CHECK DEVICE" };

	private int mSelectedPosition;
	/**
	 * These fields are overwritten on each bindView call with the row's text flags, so they only
	 * hold meaning during the bind that set them.
	 */
	private String secProbe;
	private String thirdProbe;
	private String fourthProbe;
	String type;
	ViewGroup vg;

	/**
	 * Flags of 0 turn on neither auto-requery nor a content observer, so changed data reaches the
	 * list only when a new cursor is supplied.
	 */
	public MyCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Read before the inputs branch, because that branch also uses it to decide whether the
		// first probe number shows.
		secProbe = cursor.getString(cursor.getColumnIndex("sec_probe"));

		type = cursor.getString(cursor.getColumnIndex("type"));

		String batValue = cursor.getString(cursor.getColumnIndex("battery"));

		TextView secState = (TextView) view.findViewById(R.id.sensorStateSec);
		TextView secTitle = (TextView) view.findViewById(R.id.sensorTitleSec);
		TextView thirdState = (TextView) view
				.findViewById(R.id.sensorStateThird);
		TextView thirdTitle = (TextView) view
				.findViewById(R.id.sensorTitleThird);
		TextView fourthState = (TextView) view
				.findViewById(R.id.sensorStateFour);
		TextView fourthTitle = (TextView) view
				.findViewById(R.id.sensorTitleSFour);

		TextView name = (TextView) view.findViewById(R.id.sensorTitle);
		name.setText(cursor.getString(cursor.getColumnIndex("title")));

		TextView state = (TextView) view.findViewById(R.id.sensorState);

		// Used with equals further down, so a null "state" column throws instead of showing an
		// empty row.
		String stateStr = cursor.getString(cursor.getColumnIndex("state"));

		state.setText(stateStr);

		ImageView imState = (ImageView) view.findViewById(R.id.stateImg);
		ImageView imStateSec = (ImageView) view.findViewById(R.id.stateImgSec);
		ImageView imStateThird = (ImageView) view
				.findViewById(R.id.stateImgThird);
		ImageView imStateFourth = (ImageView) view
				.findViewById(R.id.stateImgFour);

		ImageView imType = (ImageView) view.findViewById(R.id.typeImg);
		TextView currentTemp = (TextView) view.findViewById(R.id.actTemp);
		TextView currentTempSec = (TextView) view.findViewById(R.id.actTempSec);

		ImageView bat = (ImageView) view.findViewById(R.id.imgBatList);

		TextView probeNum = (TextView) view.findViewById(R.id.sensorNumber);

		TextView probeNumSec = (TextView) view
				.findViewById(R.id.sensorNumberSec);

		LinearLayout horizontalListRow = (LinearLayout) view
				.findViewById(R.id.horizontalListRow);

		// Only digital-input rows have third and fourth probe blocks. A null "type" column throws
		// here.
		if (type.equals(DeviceType.DigitalInputs)) {
			// initialization
			TextView probeNumThird = (TextView) view
					.findViewById(R.id.sensorNumberThird);
			TextView probeNumFourth = (TextView) view
					.findViewById(R.id.sensorNumberFour);

			// check if third probe exists
			thirdProbe = cursor.getString(cursor.getColumnIndex("third_probe"));

			// check if fourth probe exists
			fourthProbe = cursor.getString(cursor
					.getColumnIndex("four_probe"));

			// parseBoolean is true only for the text "true" in any letter case, so null or any
			// other value hides the third block.
			if (Boolean.parseBoolean(thirdProbe)) {
				// set third title
				thirdTitle.setText(cursor.getString(cursor
						.getColumnIndex("third_title")));
				// set third state
				String thirdStateString = cursor.getString(cursor
						.getColumnIndex("third_state"));
				thirdState.setText(thirdStateString);
				// set third image
				getStateImage(thirdStateString, type, context, imStateThird,
						state);
				// make all third stuff visible
				probeNumThird.setVisibility(View.VISIBLE);
				thirdState.setVisibility(View.VISIBLE);
				thirdTitle.setVisibility(View.VISIBLE);
				imStateThird.setVisibility(View.VISIBLE);
			} else {
				// make all third stuff invisible
				probeNumThird.setVisibility(View.GONE);
				thirdState.setVisibility(View.GONE);
				thirdTitle.setVisibility(View.GONE);
				imStateThird.setVisibility(View.GONE);
			}

			// The fourth block follows the same rule as the third and reads the "four_title" and
			// "four_state" columns.
			if (Boolean.parseBoolean(fourthProbe)) {
				// set fourth title
				fourthTitle.setText(cursor.getString(cursor
						.getColumnIndex("four_title")));
				// set fourth state
				String fourthStateString = cursor.getString(cursor
						.getColumnIndex("four_state"));
				fourthState.setText(fourthStateString);
				// set fourth image
				getStateImage(fourthStateString, type, context, imStateFourth,
						state);
				// make all fourth stuff visible
				probeNumFourth.setVisibility(View.VISIBLE);
				fourthState.setVisibility(View.VISIBLE);
				fourthTitle.setVisibility(View.VISIBLE);
				imStateFourth.setVisibility(View.VISIBLE);

			} else {
				// make all fourth stuff invisible
				probeNumFourth.setVisibility(View.GONE);
				fourthState.setVisibility(View.GONE);
				fourthTitle.setVisibility(View.GONE);
				imStateFourth.setVisibility(View.GONE);
			}

			// set number '1' if more than one probe detected
			if (Boolean.parseBoolean(secProbe) || Boolean.parseBoolean(thirdProbe)|| Boolean.parseBoolean(fourthProbe)) {
				probeNum.setVisibility(View.VISIBLE);
			} else {
				// if not, the number should not be seen
				probeNum.setVisibility(View.GONE);
			}

		}

		// A recycled thermometer row may have hidden these; the thermometer branch hides them
		// again where needed.
		imState.setVisibility(View.VISIBLE);
		state.setVisibility(View.VISIBLE);

		// "NOT CONFIGURED" wins for every device type. It blanks the type icon, hides the reading
		// and the whole second-probe block, and shows the not-configured icon without calling
		// getStateImage. Any third or fourth blocks set above stay as they were.
		if (stateStr.equals(stateTypesWld[4])) {
			imType.setImageResource(R.drawable.clear);
			currentTemp.setVisibility(View.GONE);
			currentTempSec.setVisibility(View.GONE);
			secState.setVisibility(View.GONE);
			secTitle.setVisibility(View.GONE);
			imStateSec.setVisibility(View.GONE);
			probeNum.setVisibility(View.GONE);
			probeNumSec.setVisibility(View.GONE);
			imState.setImageResource(R.drawable.not_configured_mini);
		} else {
			// Sets the main icon. An unknown state leaves whatever drawable the recycled view
			// already had.
			getStateImage(stateStr, type, context, imState, state);

			if (type.equals(DeviceType.WaterLeakDetector)) {
				imType.setImageResource(R.drawable.water_leak);
				currentTemp.setVisibility(View.GONE);
				currentTempSec.setVisibility(View.GONE);
			} else if (type.equals(DeviceType.Thermometer)) {
				// Because "NOT CONFIGURED" is caught at the first branch, in practice only "CHECK
				// DEVICE" hides the main reading here.
				if (stateStr.equals(stateTypesTemp[4])
						|| stateStr.equals(stateTypesTemp[3]))
					currentTemp.setVisibility(View.GONE);
				else
					currentTemp.setVisibility(View.VISIBLE);

				// Only the five listed states keep the main text and icon. For example, "PROBE
				// DISCONNECTED" (index 5) hides both.
				if (stateStr.equals(stateTypesTemp[0])
						|| stateStr.equals(stateTypesTemp[1])
						|| stateStr.equals(stateTypesTemp[2])
						|| stateStr.equals(stateTypesTemp[3])
						|| stateStr.equals(stateTypesTemp[4])) {
					imState.setVisibility(View.VISIBLE);
					state.setVisibility(View.VISIBLE);
				} else {
					imState.setVisibility(View.GONE);
					state.setVisibility(View.GONE);
				}

				// Rounds the stored value to one decimal, e.g. "21.46" becomes "21.5". The comma
				// is replaced because a locale may format it as "21,5", which Double.valueOf below
				// could not parse. A non-numeric value throws NumberFormatException.
				String convertTemp = String.format("%.1f",
						Double.valueOf(cursor.getString(cursor
								.getColumnIndex("value")))).replace(",", ".");

				// The "switchCelsFar" flag in this preferences file picks Fahrenheit when true.
				// When the flag is absent it defaults to Celsius.
				SharedPreferences sharedPrefs = context.getSharedPreferences(
						"spel.as.smart4house", Context.MODE_PRIVATE);
				// Converts the already rounded Celsius text: 21.5 * 1.8 + 32 = 70.7. The result
				// may again contain a comma, so it is replaced again when the text is set.
				if (sharedPrefs.getBoolean("switchCelsFar", false))
					convertTemp = String.format(
							"%.1f",
							Double.valueOf((Double.valueOf(convertTemp) * 1.8) + 32));

				currentTemp
						.setText(convertTemp.replace(",", ".")
								+ (sharedPrefs
										.getBoolean("switchCelsFar", false) ? " \u00b0F"
										: " \u00b0C"));
				imType.setImageResource(R.drawable.thermometer);
			} else if (type.equals(DeviceType.DigitalInputs)) {
				imType.setImageResource(R.drawable.inputs);
				currentTemp.setVisibility(View.GONE);
				currentTempSec.setVisibility(View.GONE);
			} else if (type.equals(DeviceType.Relay)) {
				imType.setImageResource(R.drawable.rele);
				currentTemp.setVisibility(View.GONE);
				currentTempSec.setVisibility(View.GONE);
			}

			// A null "sec_probe" throws here. A value other than "true" or "false" leaves the
			// second-probe views as the recycled row had them.
			if (secProbe.equals("true")) {

				secTitle.setText(cursor.getString(cursor
						.getColumnIndex("sec_title")));

				String secStateStr = cursor.getString(cursor
						.getColumnIndex("sec_state"));
				secState.setText(secStateStr);
				// Showing both probe numbers marks the row as having more than one probe.
				probeNum.setVisibility(View.VISIBLE);
				probeNumSec.setVisibility(View.VISIBLE);

				getStateImage(secStateStr, type, context, imStateSec, state);

				secTitle.setVisibility(View.VISIBLE);

				// For these types the second state always shows. For thermometers the second state
				// decides its own visibility in the block below.
				if (type.equals(DeviceType.WaterLeakDetector)
						|| type.equals(DeviceType.DigitalInputs)
						|| type.equals(DeviceType.Relay)) {
					secState.setVisibility(View.VISIBLE);
					imStateSec.setVisibility(View.VISIBLE);
					secTitle.setVisibility(View.VISIBLE);
				}

				if (type.equals(DeviceType.Thermometer)
						&& secStateStr != null) {

					// The second reading hides for "CHECK DEVICE", "NOT CONFIGURED" and "PROBE
					// DISCONNECTED".
					if (secStateStr.equals(stateTypesTemp[4])
							|| secStateStr.equals(stateTypesTemp[3])
							|| secStateStr.equals(stateTypesTemp[5]))
						currentTempSec.setVisibility(View.GONE);
					else
						currentTempSec.setVisibility(View.VISIBLE);

					SharedPreferences sharedPrefs = context
							.getSharedPreferences("spel.as.smart4house",
									Context.MODE_PRIVATE);

					// Unlike the main probe, the second thermometer probe also keeps its text and
					// icon for "LOW BATTERIES".
					if (secStateStr.equals("TEMP OK")
							|| secStateStr.equals("TEMP LO")
							|| secStateStr.equals("TEMP HI")
							|| secStateStr.equals("CHECK DEVICE")
							|| secStateStr.equals("PROBE DISCONNECTED")
							|| secStateStr.equals("LOW BATTERIES")) {
						secState.setVisibility(View.VISIBLE);
						imStateSec.setVisibility(View.VISIBLE);
					} else {
						secState.setVisibility(View.GONE);
						imStateSec.setVisibility(View.GONE);
					}

					// In Celsius the stored text is shown unrounded, e.g. "21.46 °C". Only the
					// Fahrenheit path rounds: 21.46 * 1.8 + 32 gives "70.6 °F". A null "sec_value"
					// throws.
					String convertTempSec = cursor.getString(cursor
							.getColumnIndex("sec_value")).replace(",", ".");

					if (sharedPrefs.getBoolean("switchCelsFar", false))
						convertTempSec = String
								.format("%.1f",
										Double.valueOf((Double
												.valueOf(convertTempSec) * 1.8) + 32))
								.replace(",", ".");

					currentTempSec.setText(convertTempSec
							+ (sharedPrefs
									.getBoolean("switchCelsFar", false) ? " \u00b0F"
									: " \u00b0C"));
				}
			} else if (secProbe.equals("false")) {
				secState.setVisibility(View.GONE);
				secTitle.setVisibility(View.GONE);
				imStateSec.setVisibility(View.GONE);
				probeNumSec.setVisibility(View.GONE);

				if (type.equals(DeviceType.Thermometer)) {

					currentTempSec.setVisibility(View.GONE);
					probeNum.setVisibility(View.GONE);

				} else if (type.equals(DeviceType.WaterLeakDetector)
						|| type.equals(DeviceType.Relay)) {
					probeNum.setVisibility(View.GONE);
				}
			}
		}

		// The highlight follows a static position held by FragmentSensorList, so it must be
		// updated there and the list redrawn for the change to show.
		if (cursor.getPosition() == FragmentSensorList.selectedPosition) {
			view.setBackgroundResource(R.drawable.selector_pressed);

		} else {
			view.setBackgroundResource(R.drawable.selector_no_selection);
		}

		// The marker shows for 1 to 20 inclusive, e.g. "15". A value of "0" or "21" hides it. The
		// wider right margin of 20, against 4, leaves room for the icon. A null or non-integer
		// battery value throws NumberFormatException.
		if (Integer.parseInt(batValue) <= 20 && Integer.parseInt(batValue) > 0) {
			bat.setVisibility(View.VISIBLE);
			// The cast requires the row's parent in both layouts to be a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) horizontalListRow
					.getLayoutParams();
			lp.setMargins(20, 0, 20, 10);
			horizontalListRow.setLayoutParams(lp);
		} else {
			bat.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) horizontalListRow
					.getLayoutParams();
			lp.setMargins(20, 0, 4, 10);
			horizontalListRow.setLayoutParams(lp);
		}
	}

	/**
	 * Returns 0 for rows using the common layout, 1 for digital inputs and 2 for any other type.
	 * It must stay in step with newView and with the count of 3 returned below.
	 */
	private int getItemViewType(Cursor cursor) {
		String type = cursor.getString(cursor.getColumnIndex("type"));
		if (type.equals(DeviceType.WaterLeakDetector)
				|| type.equals(DeviceType.Relay)
				|| type.equals(DeviceType.Thermometer)
				|| type.equals(DeviceType.Undefined))
			return 0;
		if (type.equals(DeviceType.DigitalInputs))
			return 1;
		else
			return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter's getItem returns the shared cursor moved to that position, so the type is
		// read from that row.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public int getViewTypeCount() {
		// Types 0 and 2 both use the common layout, but they are recycled in separate pools.
		return 3;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = null;
		// Uses the same grouping as getItemViewType. If the two drift apart, bindView would look
		// up ids in the wrong layout.
		if (cursor.getString(cursor.getColumnIndex("type")).equals(
				DeviceType.WaterLeakDetector)
				|| cursor.getString(cursor.getColumnIndex("type")).equals(
						DeviceType.Relay)
				|| cursor.getString(cursor.getColumnIndex("type")).equals(
						DeviceType.Thermometer)
				|| cursor.getString(cursor.getColumnIndex("type")).equals(
						DeviceType.Undefined))

			v = mInflater
					.inflate(R.layout.custom_row_view_temp_sec, parent, false);

		else if (cursor.getString(cursor.getColumnIndex("type")).equals(
				DeviceType.DigitalInputs))

			v = mInflater.inflate(R.layout.custom_row_view_inputs, parent,
					false);
		else
			// Any other type gets the common row, which bindView fills like the others.
			v = mInflater
					.inflate(R.layout.custom_row_view_temp_sec, parent, false);

		return v;
	}

	/**
	 * Sets the icon for one probe. A null state leaves the image untouched, and a state with no
	 * match keeps the previous drawable. No branch handles "NOT CONFIGURED", which bindView sets
	 * itself.
	 */
	private void getStateImage(String state, String type, Context context,
			ImageView im, TextView stateTextView) {
		if (state != null) {
			if (type.equals(DeviceType.WaterLeakDetector)) {
				// Clearing first stops a blink left over from a recycled "WATER" row before
				// another state is drawn.
				im.clearAnimation();
				if (state.equals(stateTypesWld[0])) {
					im.setImageResource(R.drawable.water_mini);
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(
							context, R.anim.blink);
					im.startAnimation(myFadeInAnimation);
				} else if (state.equals(stateTypesWld[1])) {
					im.setImageResource(R.drawable.ok_mini);
				} else if (state.equals(stateTypesWld[2])) {
					im.setImageResource(R.drawable.low_battery_mini);
				} else if (state.equals(stateTypesWld[3])) {
					im.setImageResource(R.drawable.disconnected_mini);
				} else if (state.equals(stateTypesWld[5])) {
					im.setImageResource(R.drawable.check_device_mini);
				}
			} else if (type.equals(DeviceType.Thermometer)) {
				if (state.equals(stateTypesTemp[0])) {
					im.setImageResource(R.drawable.hi_button);
				} else if (state.equals(stateTypesTemp[1])) {
					im.setImageResource(R.drawable.low_button);
				} else if (state.equals(stateTypesTemp[2])) {
					im.setImageResource(R.drawable.ok_button);
				} else if (state.equals(stateTypesTemp[4])) {
					im.setImageResource(R.drawable.check_device_mini);
				} else if (state.equals(stateTypesTemp[5])) {
					im.setImageResource(R.drawable.disconnected_mini);
				} else if (state.equals(stateTypesWld[2])) {
					im.setImageResource(R.drawable.low_battery_mini);
				}
			} else if (type.equals(DeviceType.DigitalInputs)) {
				if (state.equals(stateTypesIn[0])) {
					im.setImageResource(R.drawable.green_mini);

				} else if (state.equals(stateTypesIn[1])) {
					im.setImageResource(R.drawable.red_mini);
				} else if (state.equals(stateTypesIn[2])) {
					im.setImageResource(R.drawable.check_device_mini);
				}
			} else if (type.equals(DeviceType.Relay)) {
				if (state.equals(stateTypesRel[0])) {
					im.setImageResource(R.drawable.on_rel_mini);
				} else if (state.equals(stateTypesRel[1])) {
					im.setImageResource(R.drawable.off_rel_mini);
				} else if (state.equals(stateTypesRel[2])) {
					im.setImageResource(R.drawable.check_device_mini);
				}
			}
		}
	}
}
