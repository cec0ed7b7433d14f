/*
 * Shows the settings screen. Two logo images open vendor web pages in a browser, and the sync
 * button closes the screen with RESULT_OK, so the activity that started it for a result receives
 * that code.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class ConfigActivity extends Activity {

	Button btnSync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.config);

		// Company logo
		ImageView imgLogoBrilezo = (ImageView) findViewById(R.id.imgLogoBrilezo);
		imgLogoBrilezo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.vendor.example"));
				startActivity(browserIntent);
			}
		});

		// Logo SLC CUBE3
		ImageView imgLogoCube3 = (ImageView) findViewById(R.id.imgSLCCube3);
		imgLogoCube3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://catalog.vendor.example/en-professional/ups/slc-cube3"));
				startActivity(browserIntent);
			}
		});

		// boto sinc data y hora
		btnSync = (Button) findViewById(R.id.btnSyncDateTime);
		btnSync.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The intent carries no extras, so only the RESULT_OK code tells the caller that
				// sync was pressed.
				Intent dataIntent = new Intent(ConfigActivity.this,
						ConfigActivity.class);
				// setResult must come before finish, since the result is delivered to the caller
				// when this activity finishes.
				ConfigActivity.this.setResult(Activity.RESULT_OK, dataIntent);
				finish();
			}
		});

	}
}
