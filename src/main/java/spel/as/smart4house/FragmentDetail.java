/*
 * Builds the tabbed detail screen for the device type in MainActivity.selectedType and puts a new
 * child fragment into a tab's placeholder each time that tab is chosen. onCreateView adds the tabs
 * and loads the first ones, and onActivityCreated then registers this class as the tab listener.
 * onResume selects the static mCurrentTab, which fires onTabChanged when it differs from the tab
 * shown. onTabChanged maps the tag to a placeholder and index and calls updateTab, which creates
 * the fragment and, for the three-tab types, removes the other tabs' fragments.
 */
package spel.as.smart4house;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

public class FragmentDetail extends Fragment implements TabHost.OnTabChangeListener
{

	private TabHost			mTabHost;
	private long id;
	/**
	 * onCreateView passes these both as tab tags and as the tabId of its first updateTab call,
	 * whose == checks match only the TAB_ constant objects below themselves.
	 */
	public static String	TAB_HIST_LAY	= null;
	public static String	TAB_SETT_LAY	= null;
	public static String	TAB_GRAPH_LAY = null;
	public static String	TAB_CONTROL_LAY = null;

	public FragmentDetail()
	{
	}
	
	public FragmentDetail(long id)
			{this.id=id;
		// Kept in the arguments too, so a fragment the system restores gets the same id.
		Bundle args = new Bundle();
		args.putLong("id", id);
		setArguments(args);
	}

	/**
	 * The tags onTabChanged and updateTab recognise; both ignore any other tag.
	 */
	public static final String			TAB_H_INPUTS	= "HistoryInputs";
	public static final String			TAB_S_INPUTS	= "SettingsInputs";
	public static final String			TAB_H_WLD	= "HistoryWld";
	public static final String			TAB_S_WLD	= "SettingsWld";
	public static final String			TAB_H_THE	= "HistoryTherm";
	public static final String			TAB_G_THE = "GraphTherm";
	public static final String			TAB_S_THE	= "SettingsTherm";
	public static final String			TAB_S_REL	= "SettingsRelay";
	public static final String			TAB_C_REL	= "ControlRelay";
	public static final String			TAB_H_REL	= "HistoryRelay";

	private static final String		TAG		= "FragmentTabs";

	/**
	 * Each holds the last fragment created for its tab, or null before that tab was first shown,
	 * so updateTab can remove it when another tab is chosen.
	 */
	public Fragment						fragmentHistoryWld											= null;
	public Fragment						fragmentSettingsWld											= null;

	public Fragment						fragmentHistoryTherm											= null;
	public Fragment						fragmentSettingsTherm											= null;
	public Fragment						fragmentGraphTherm 											= null;
	
	public Fragment						fragmentSettingsInputs											= null;

	public Fragment						fragmentControlRelay											= null;
	public Fragment						fragmentSettingsRelay											= null;
	public Fragment						fragmentHistoryRelay											= null;


	/**
	 * Static, so every instance shares the selected tab index and it outlives each instance;
	 * onResume selects it.
	 */
	static int						mCurrentTab;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) id = getArguments().getLong("id");
		
		// A new detail screen starts on the first tab only when hosted by MainActivity; other
		// hosts keep the last index.
		if(getActivity().getClass().getSimpleName().equals("MainActivity"))
		{
			mCurrentTab = 0;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View mRoot = inflater.inflate(R.layout.test2, null);

		/*
		 * Get The Tab Host
		 */
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		// Thermometer loads its history only when tab 0 will be shown; otherwise onResume's
		// setCurrentTab changes the tab and that change loads the right fragment through
		// onTabChanged.
		if(MainActivity.selectedType.equals(DeviceType.Thermometer))
		{
			
			setupTabs(TAB_HIST_LAY,TAB_GRAPH_LAY,TAB_SETT_LAY);
			if(mCurrentTab==0)
			{
			updateTab(TAB_HIST_LAY, R.id.tab_1);
		
			}
			}
		else if(MainActivity.selectedType.equals(DeviceType.WaterLeakDetector) || MainActivity.selectedType.equals(DeviceType.DigitalInputs))
		{
			// Both fragments load at once because they sit in separate placeholders and updateTab
			// never removes them for these types.
			setupTabs(TAB_HIST_LAY,TAB_SETT_LAY,null);
			updateTab(TAB_HIST_LAY, R.id.tab_1);
			updateTab(TAB_SETT_LAY, R.id.tab_2);
		}
		else if(MainActivity.selectedType.equals(DeviceType.Relay))
		{
				setupTabs(TAB_CONTROL_LAY,TAB_HIST_LAY,TAB_SETT_LAY);
				updateTab(TAB_CONTROL_LAY, R.id.tab_1);
		}
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Keeps this fragment instance when the activity is recreated for a configuration change.
		setRetainInstance(true);

		// Registered only after onCreateView added the tabs, so the listener sees only later
		// selections, starting with onResume.
		mTabHost.setOnTabChangedListener(this);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// TabHost fires onTabChanged only when the index differs from the current one, so staying
		// on tab 0 relies on the fragment onCreateView loaded.
		mTabHost.setCurrentTab(mCurrentTab);
	}

	/**
	 * setup must run before addTab because this TabHost was found with findViewById. The order
	 * sets each index: Relay gets control, history and settings in tab_1 to tab_3, Thermometer
	 * gets history, graph and settings, and other types get history and settings, leaving tab3
	 * unused.
	 */
	public void setupTabs(String tab1, String tab2, String tab3)
	{
		mTabHost.setup();
		if(MainActivity.selectedType.equals(DeviceType.Relay))
		{
			mTabHost.addTab(newTab(tab1, R.string.RelayControl, R.id.tab_1));
			mTabHost.addTab(newTab(tab2, R.string.History, R.id.tab_2));
			mTabHost.addTab(newTab(tab3, R.string.Settings, R.id.tab_3));
		}
		else
		{
			mTabHost.addTab(newTab(tab1, R.string.History, R.id.tab_1));
		if(MainActivity.selectedType.equals(DeviceType.Thermometer))
		{
			mTabHost.addTab(newTab(tab2, R.string.Graph, R.id.tab_2));
			mTabHost.addTab(newTab(tab3, R.string.Settings, R.id.tab_3));	
		}
		else
		{
			mTabHost.addTab(newTab(tab2, R.string.Settings, R.id.tab_2));
		}
		}
	}

	/**
	 * The label comes from a string resource, and the content is an existing placeholder view that
	 * updateTab fills.
	 */
	private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId)
	{
		Log.d(TAG, "buildTab(): tag=" + tag);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(getString(labelId));
	    tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	@Override
	public void onTabChanged(String tabId)
	{

		Log.d(TAG, "onTabChanged(): tabId=" + tabId);
		if(MainActivity.selectedType.equals(DeviceType.WaterLeakDetector))
		{
		if (TAB_H_WLD.equals(tabId))
		{
			
				updateTab(tabId, R.id.tab_1);
				mCurrentTab = 0;
			
		}
		else if (TAB_S_WLD.equals(tabId))
		{
			
				updateTab(tabId, R.id.tab_2);
				mCurrentTab = 1;

			}
		}
		else if(MainActivity.selectedType.equals(DeviceType.DigitalInputs))
		{
			if (TAB_H_INPUTS.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_1);
					mCurrentTab = 0;
				
			}
			else if (TAB_S_INPUTS.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_2);
					mCurrentTab = 1;

				}
			
		}
		else if (MainActivity.selectedType.equals(DeviceType.Thermometer))
		{
			if (TAB_H_THE.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_1);
					mCurrentTab = 0;
				
			}
			else if (TAB_S_THE.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_3);
					mCurrentTab = 2;

				
			}
			else if (TAB_G_THE.equals(tabId))
			{

				updateTab(tabId, R.id.tab_2);
				mCurrentTab = 1;

			
		    }
		
		}
		else if(MainActivity.selectedType.equals(DeviceType.Relay))
		{

			if (TAB_C_REL.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_1);
					mCurrentTab = 0;
				
			}
			else if (TAB_H_REL.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_2);
					mCurrentTab = 1;
				
			}
			else if (TAB_S_REL.equals(tabId))
			{
				
					updateTab(tabId, R.id.tab_3);
					mCurrentTab = 2;

				
			}
		}
	}

	/**
	 * Each call creates a fresh fragment, so a tab keeps no state across switches. replace clears
	 * only the given placeholder, so for Thermometer and Relay, whose tabs use three placeholders,
	 * the other two tabs' fragments are removed first; otherwise they would stay in their
	 * placeholders beside the new one.
	 */
	private void updateTab(String tabId, int placeholder)
	{
		// The tab fragments are this fragment's children, so they go and come back with it.
		FragmentManager fm = getChildFragmentManager();
		if(MainActivity.selectedType.equals(DeviceType.WaterLeakDetector))
		{
		if (tabId == TAB_H_WLD)
		{
			
			
				fragmentHistoryWld = new FragmentHistoryWld(id);
				fm.beginTransaction().replace(placeholder, fragmentHistoryWld, tabId).commit();
			
		}
		else if (tabId == TAB_S_WLD)
		{
			
				fragmentSettingsWld = new FragmentSettingsWld();
				fm.beginTransaction().replace(placeholder, fragmentSettingsWld, tabId).commit();

			
		}
		}
		else if(MainActivity.selectedType.equals(DeviceType.DigitalInputs))
		{
			if (tabId == TAB_H_INPUTS)
			{
				
					// Digital inputs and Thermometer both reuse the water leak history fragment
					// and its field, and only history fragments receive the device id.
					fragmentHistoryWld = new FragmentHistoryWld(id);
					fm.beginTransaction().replace(placeholder, fragmentHistoryWld, tabId).commit();
				
			}
			else if (tabId == TAB_S_INPUTS)
			{
					fragmentSettingsInputs = new FragmentSettingsInputs();
					fm.beginTransaction().replace(placeholder, fragmentSettingsInputs, tabId).commit();
			}
			
		}
		else if (MainActivity.selectedType.equals(DeviceType.Thermometer))
		{
			if (tabId == TAB_H_THE)
			{
				
					if(fragmentGraphTherm != null)
					fm.beginTransaction().remove(fragmentGraphTherm).commit();
					if(fragmentSettingsTherm != null)
					fm.beginTransaction().remove(fragmentSettingsTherm).commit();
					
					fragmentHistoryWld = new FragmentHistoryWld(id);
					fm.beginTransaction().replace(placeholder, fragmentHistoryWld, tabId).commit();
				
			}
			else if (tabId == TAB_S_THE)
			{
				
					if(fragmentGraphTherm != null)
					fm.beginTransaction().remove(fragmentGraphTherm).commit();
					if(fragmentHistoryWld != null)
					fm.beginTransaction().remove(fragmentHistoryWld).commit();

					fragmentSettingsTherm = new FragmentSettingsTherm();
					fm.beginTransaction().replace(placeholder, fragmentSettingsTherm, tabId).commit();

				
			}
			else if (tabId == TAB_G_THE)
			{

				if(fragmentHistoryWld != null)
					fm.beginTransaction().remove(fragmentHistoryWld).commit();
				if(fragmentSettingsTherm != null)
					fm.beginTransaction().remove(fragmentSettingsTherm).commit();
					fragmentGraphTherm = new FragmentGraphTHerm();
					fm.beginTransaction().replace(placeholder, fragmentGraphTherm, tabId).commit();

			
		    }
		
		}
		else if(MainActivity.selectedType.equals(DeviceType.Relay))
		{

			if (tabId == TAB_C_REL)
			{

							if(fragmentHistoryRelay != null)
								fm.beginTransaction().remove(fragmentHistoryRelay).commit();
							if(fragmentSettingsRelay != null)
								fm.beginTransaction().remove(fragmentSettingsRelay).commit();
							
								// FragmentControlRelay finds its row through
								// FragmentSensorList.selectedId, not through this id.
								fragmentControlRelay = new FragmentControlRelay();
								fm.beginTransaction().replace(placeholder, fragmentControlRelay, tabId).commit();
		
				
			}
			else if (tabId == TAB_H_REL)
			{

							if(fragmentControlRelay != null)
								fm.beginTransaction().remove(fragmentControlRelay).commit();
							if(fragmentSettingsRelay != null)
								fm.beginTransaction().remove(fragmentSettingsRelay).commit();
							
								fragmentHistoryRelay = new FragmentHistoryRelay(id);
								fm.beginTransaction().replace(placeholder, fragmentHistoryRelay, tabId).commit();
								
				
			}
			else if (tabId == TAB_S_REL)
			{

							if(fragmentHistoryRelay != null)
								fm.beginTransaction().remove(fragmentHistoryRelay).commit();
							if(fragmentControlRelay != null)
								fm.beginTransaction().remove(fragmentControlRelay).commit();
							
								fragmentSettingsRelay = new FragmentSettingsRelay();
								fm.beginTransaction().replace(placeholder, fragmentSettingsRelay, tabId).commit();

				
			}
		
		}

	}

	
	@Override
	public void onPause()
	{
		super.onPause();

	}
	
}
