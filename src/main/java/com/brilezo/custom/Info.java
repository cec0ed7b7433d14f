/*
 * Shows four device details (serial number, software, nickname and MCU software) taken from string
 * extras of the starting intent under the keys serialnumber, software, nickname and mcu.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class Info extends Activity{
	TextView Serialnumber;
	TextView Software;
	TextView Nickname;
	TextView MCUsoftware;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.info);
		
		Serialnumber = (TextView) findViewById(R.id.serialnumber);
		Software = (TextView) findViewById(R.id.Software);
		Nickname = (TextView) findViewById(R.id.nickname);
		MCUsoftware = (TextView) findViewById(R.id.mcu);
		
		// Expects the intent to carry extras; getExtras returns null when none were added.
		Bundle extras = getIntent().getExtras();
		Serialnumber.setTextKeepState(extras.getString("serialnumber"));
		Software.setTextKeepState(extras.getString("software"));
		Nickname.setTextKeepState(extras.getString("nickname"));
		MCUsoftware.setTextKeepState(extras.getString("mcu"));
		// The caller always gets RESULT_CANCELED, since no other result is set.
		setResult(RESULT_CANCELED);	
	}
}
