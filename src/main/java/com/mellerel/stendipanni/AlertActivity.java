/*
 * Lets the user set Config.endWatch a chosen number of hours ahead, or clear it, then saves
 * Config, starts MyService and shows the remaining time. The fragment reads endCurrent, endWatch
 * and raining from the Config singleton to decide what to show. The activity sets Config.fromAlert
 * on every resume and stamps backAlertTime on pause; MainActivity.onPostResume reads both to
 * decide whether to reload when the user comes back.
 */
package com.mellerel.stendipanni;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);
		// Only on first creation; after a restart the fragment manager restores the existing
		// fragment, so adding another would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alert, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();
		Config.getInstance().fromAlert = true;
	}

	@Override 
	public void onPause() {
		super.onPause();
		Config.getInstance().backAlertTime = System.currentTimeMillis();
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}
		
		TextView tv1,tv2;
		Button b1,b2;
		EditText et;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_alert, container, false);
			tv1 = (TextView)rootView.findViewById(R.id.alertState);
			tv2 = (TextView)rootView.findViewById(R.id.tvAvviso);
			et = (EditText)rootView.findViewById(R.id.editText1);
			b1 = (Button)rootView.findViewById(R.id.button1);
			b2 = (Button)rootView.findViewById(R.id.button2);
			
		    // Whole hours left until endCurrent, truncated: 3.5 h left is 12600 s, so 3. The
		    // input, its button and the warning appear only from 3 hours up, while the cancel
		    // button in both branches shows only while endWatch is still in the future.
		    int ore = (int)(((Config.getInstance().endCurrent - System.currentTimeMillis())/1000)/3600);
		    if (ore>2) {
		    	tv2.setVisibility(View.VISIBLE);
				et.setVisibility(View.VISIBLE);
				b1.setVisibility(View.VISIBLE);
				b2.setVisibility(Config.getInstance().endWatch < System.currentTimeMillis() ? View.INVISIBLE : View.VISIBLE);
				tv2.setText(String.format(getString(Config.getInstance().raining ? R.string.avviso2 : R.string.avviso1 ), ore));
		    }
			else {
				tv2.setVisibility(View.INVISIBLE);
				et.setVisibility(View.INVISIBLE);
				b1.setVisibility(View.INVISIBLE);
				b2.setVisibility(Config.getInstance().endWatch < System.currentTimeMillis() ? View.INVISIBLE : View.VISIBLE);
			}
		    
		    setStatoNotifiche();

			// Built with the bounds 1 and ore as strings; when ore is 2 or less the field is
			// hidden anyway.
			et.setFilters(new InputFilter[]{ new InputFilterMinMax("1", ""+ore) });

			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try
					{
						// An empty or non-numeric entry makes parseInt throw; the empty catch
						// ignores it, so nothing is saved and the screen stays open. An entry of 2
						// sets endWatch to now plus 7,200,000 ms.
						int ore = Integer.parseInt(et.getEditableText().toString());
						Config.getInstance().endWatch = System.currentTimeMillis() + ore*3600000;
						Config.getInstance().save();
						Intent i = new Intent(getActivity(), MyService.class);
						getActivity().startService(i);
						Toast.makeText(getActivity(), String.format(getString(R.string.notifica), ore), Toast.LENGTH_LONG).show();
						getActivity().finish();
					} catch (Exception x) {}
				}
			});

			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Zero is always in the past, so endWatch reads as off; MyService is started
					// after the save, and the label and cancel button are refreshed in place
					// without closing the screen.
					Config.getInstance().endWatch = 0;
					Config.getInstance().save();
					Intent i = new Intent(getActivity(), MyService.class);
					getActivity().startService(i);
					setStatoNotifiche();
				}
			});

			return rootView;
		}


		public void setStatoNotifiche()
		{
			// Minutes left until endWatch, split into hours and minutes: 135 minutes shows as 2
			// and 15. Once endWatch has passed, the nonotifica text is shown instead of the
			// negative values and the cancel button is hidden.
			int min = (int)(((Config.getInstance().endWatch - System.currentTimeMillis())/1000)/60);
			int h = min/60;
			int m = min%60;
			String t = Config.getInstance().endWatch < System.currentTimeMillis() ? 
					getString(R.string.nonotifica) : String.format(getString(R.string.sinotifica), h, m);
			tv1.setText(t);
			b2.setVisibility(Config.getInstance().endWatch < System.currentTimeMillis() ? View.INVISIBLE : View.VISIBLE);
		}
	}

}
