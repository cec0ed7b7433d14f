/*
 * Shows a landscape splash layout, then opens Main after a fixed delay and finishes itself, so
 * Back from Main does not return to the splash.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

public class SplashCube extends Activity
{
	private final int DURACIO_SPLASH = 1500; // 1,5 segundos

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{			       
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.splashcube);		

		// The Handler is bound to the main thread's looper, so the Runnable runs on the UI thread
		// once DURACIO_SPLASH milliseconds have passed.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				Intent intent = new Intent(SplashCube.this, Main.class);
				startActivity(intent);
				SplashCube.this.finish();				
			};
		}, DURACIO_SPLASH);		
	}     
}
