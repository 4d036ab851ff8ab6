/*
 * Placeholder screen that only inflates the "no_selection" layout and holds no state.
 */
package spel.as.smart4house;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentNoSelection extends Fragment{
	
	@Override
	public View onCreateView(
		      LayoutInflater inflater,
		      ViewGroup container,
		      Bundle savedInstanceState) {
		return inflater.inflate(R.layout.no_selection, container, false);
	}
}
