/*
 * A yes/no confirmation screen: each button sets a result code and finishes, so an activity that
 * started it for a result learns the choice from that code. Both buttons return an Intent without
 * extras, so the code alone carries the answer.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class confSwitchOn extends Activity {
	Button yesButton;
	Button noButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView adds content, so this call
		// must stay above the next line.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.confirmacio_switch_on);

		yesButton = (Button) findViewById(R.id.yes2);
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent resultIntent = new Intent(confSwitchOn.this,	confSwitchOn.class);
				confSwitchOn.this.setResult(Activity.RESULT_OK, resultIntent);				
				confSwitchOn.this.finish();
			}
		});
		
		noButton = (Button) findViewById(R.id.no2);
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent(confSwitchOn.this,	confSwitchOn.class);
				confSwitchOn.this.setResult(Activity.RESULT_CANCELED, resultIntent);				
				confSwitchOn.this.finish();
			}
		});
	}

}
