/*
 * Shows the access-point-mode screen; pressing Next moves on to the configuration-complete step.
 * When the host activity is S4HConnectionActivity, it starts ConfCompleteActivity. When the host
 * is MainActivity, it swaps FragmentConfComplete into the viewer container instead.
 */
package spel.as.smart4house;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class FragmentS4hConnection  extends Fragment{
	
	

  @Override     
   public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                            Bundle savedInstanceState) {
	  
	   View v = inflater.inflate(
	       R.layout.apmode, null);
	   
	   	Button but=(Button)v.findViewById(R.id.buttonNext);
		but.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// getLocalClassName gives the class name without the app package, so only these
				// two exact names match. With any other host, the click does nothing.
				String act= getActivity().getLocalClassName();
				
				if(act.equals("S4HConnectionActivity")){
					
					Intent intent=new Intent(getActivity(),ConfCompleteActivity.class);
					startActivity(intent);
				}
				else if(act.equals("MainActivity")){
					
					FragmentConfComplete fConfComplete = new FragmentConfComplete();
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.viewer,fConfComplete).commit();	
				}
			}
		});
	   return v;
  }
  
 
}
