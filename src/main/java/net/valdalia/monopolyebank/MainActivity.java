/*
 * Inflates the layout, then registers the activity as the click listener on both buttons. onClick
 * dispatches on the clicked view's id to start either the setup activity or the preference
 * activity.
 */
package net.valdalia.monopolyebank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Launcher screen: starts a new game or opens the preferences.
 */
public class MainActivity extends Activity implements View.OnClickListener{
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    ((Button)findViewById(R.id.button1)).setOnClickListener(this);
	    ((Button)findViewById(R.id.button2)).setOnClickListener(this);
	}

	public void onClick(View v) {
		// A click from any other view passes both branches and starts nothing.
		if(v.getId() == R.id.button1){
			startActivity(new Intent(this, PreparePlayActivity.class));
		}else if(v.getId() == R.id.button2){
			startActivity(new Intent(this, AppPreferenceActivity.class));
		}
	}

}
