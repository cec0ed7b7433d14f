/*
 * Shows the advanced rows held in the static list Main.data and lets the user pick one of six
 * request types, 0 to 5, kept in Main.requestAdvancedType. A button click records its type, points
 * Main.data at a new empty list, tells the adapter to redraw and repaints the buttons so the
 * chosen one stands out. The activity itself only ever empties Main.data. A self-reposting task
 * redraws the list every 50 ms so it shows whatever Main.data holds at that moment.
 * Main.requestAdvanced is raised in onCreate and lowered again in onDestroy.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class AdvancedListActivity extends Activity {

	AdvancedListArrayAdapter adapter;
	ListView list;
	Button btnAdvancedParametres, btnAdvancedBateries, btnAdvancedRectificador;
	Button btnAdvancedOndulador, btnAdvancedBypass, btnAdvancedSortida;
	/**
	 * Created in onCreate and used both to schedule the 50 ms refresh and to cancel it in
	 * onDestroy.
	 */
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Marks that this screen is alive; onDestroy lowers the flag again.
		Main.requestAdvanced = true;

		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.advanced_list);

		// Company logo
        ImageView imgLogoBrilezo = (ImageView) findViewById(R.id.imgLogoBrilezo);
        imgLogoBrilezo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Opens the vendor site in whichever app handles ACTION_VIEW for an http URI.
	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				startActivity(browserIntent);
			}
		});
        
        // Logo SLC CUBE3
        ImageView imgLogoCube3 = (ImageView) findViewById(R.id.imgSLCCube3);
        imgLogoCube3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://catalog.vendor.example/en-professional/ups/slc-cube3"));
				startActivity(browserIntent);
			}
		});
        
		// Creamos la lista
		list = (ListView) findViewById(R.id.advanced_list);
		// The adapter reads Main.data directly instead of keeping its own copy, so
		// notifyDataSetChanged is how the ListView learns that Main.data changed or was replaced.
		adapter = new AdvancedListArrayAdapter(getApplicationContext(), this);
		list.setAdapter(adapter);

		// Botons de control
		btnAdvancedParametres = (Button) findViewById(R.id.btnAdvancedParametres);
		btnAdvancedBateries = (Button) findViewById(R.id.btnAdvancedBateries);
		btnAdvancedRectificador = (Button) findViewById(R.id.btnAdvancedRectificador);
		btnAdvancedOndulador = (Button) findViewById(R.id.btnAdvancedOndulador);
		btnAdvancedBypass = (Button) findViewById(R.id.btnAdvancedBypass);
		btnAdvancedSortida = (Button) findViewById(R.id.btnAdvancedSortida);
		
		// Primer peticio: parametres
		changeColor();

		// Accion boto parametres
		btnAdvancedParametres.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Canviem el tipus de peticio que fem
				Main.requestAdvancedType = 0;
				// Vaciem la llista
				Main.data = new ArrayList<AdvancedData>(12);
				// Main.data now refers to a new empty list, and 12 is only its initial capacity.
				// getCount therefore returns 0, and the old rows disappear on this redraw.
				adapter.notifyDataSetChanged();
				// Recolor only after the type is set, so changeColor reads the new value and turns
				// this button red.
				changeColor();

			}
		});

		// Accion boto bateries
		btnAdvancedBateries.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Verbose log with an empty tag, marking only that the click happened.
				Log.v("", "****click bateries");
				// Canviem el tipus de peticio que fem
				Main.requestAdvancedType = 1;
				// Vaciem la llista
				Main.data = new ArrayList<AdvancedData>(9);
				// Same order as the parameters button: set the type, swap in an empty list (9 is
				// only its capacity), redraw, then recolor.
				adapter.notifyDataSetChanged();
				changeColor();
			}
		});

		// Accion boto rectificador
		btnAdvancedRectificador.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Canviem el tipus de peticio que fem
				Main.requestAdvancedType = 2;
				// Vaciem la llista
				Main.data = new ArrayList<AdvancedData>(26);
				adapter.notifyDataSetChanged();
				changeColor();
			}
		});

		// Accion boto ondulador
		btnAdvancedOndulador.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Canviem el tipus de peticio que fem
				Main.requestAdvancedType = 3;
				// Vaciem la llista
				Main.data = new ArrayList<AdvancedData>(5);
				adapter.notifyDataSetChanged();
				changeColor();
			}

		});

		// Accion boto bypass
		btnAdvancedBypass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Canviem el tipus de peticio que fem
				Main.requestAdvancedType = 4;
				// Vaciem la llista
				Main.data = new ArrayList<AdvancedData>(7);
				adapter.notifyDataSetChanged();
				changeColor();
			}
		});

		// Accion boto sortida
		btnAdvancedSortida.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Canviem el tipus de peticio que fem
				Main.requestAdvancedType = 5;
				// Vaciem la llista
				Main.data = new ArrayList<AdvancedData>(25);
				// Last of the six handlers; each differs only in the type it stores and the
				// initial capacity of the empty list.
				adapter.notifyDataSetChanged();
				changeColor();
			}
		});

		// Refresh the list every 50 ms
		handler = new Handler();
		// Reposts itself through this every 50 ms, about 20 redraws per second on the main thread,
		// so any change in Main.data shows up. It keeps running until onDestroy removes all
		// pending callbacks.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				handler.postDelayed(this, 50);
			}
		}, 50);
	}

	/**
	 * Makes six separate checks on Main.requestAdvancedType. The matching one paints its button
	 * with R.color.vermell and the other five grey; for example, type 3 leaves only Ondulador red.
	 * A value outside 0 to 5 matches none and leaves every color as it was.
	 */
	public void changeColor() {
		if (Main.requestAdvancedType == 0) {
			btnAdvancedParametres.setBackgroundColor(getResources().getColor(
					R.color.vermell));
			btnAdvancedBateries.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedRectificador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedOndulador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBypass.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedSortida.setBackgroundColor(getResources().getColor(
					R.color.grey));
		}

		if (Main.requestAdvancedType == 1) {
			btnAdvancedParametres.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBateries.setBackgroundColor(getResources().getColor(
					R.color.vermell));
			btnAdvancedRectificador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedOndulador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBypass.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedSortida.setBackgroundColor(getResources().getColor(
					R.color.grey));
		}
		if (Main.requestAdvancedType == 2) {
			btnAdvancedParametres.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBateries.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedRectificador.setBackgroundColor(getResources().getColor(
					R.color.vermell));
			btnAdvancedOndulador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBypass.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedSortida.setBackgroundColor(getResources().getColor(
					R.color.grey));
		}
		if (Main.requestAdvancedType == 3) {
			btnAdvancedParametres.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBateries.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedRectificador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedOndulador.setBackgroundColor(getResources().getColor(
					R.color.vermell));
			btnAdvancedBypass.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedSortida.setBackgroundColor(getResources().getColor(
					R.color.grey));
		}
		if (Main.requestAdvancedType == 4) {
			btnAdvancedParametres.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBateries.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedRectificador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedOndulador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBypass.setBackgroundColor(getResources().getColor(
					R.color.vermell));
			btnAdvancedSortida.setBackgroundColor(getResources().getColor(
					R.color.grey));
		}
		if (Main.requestAdvancedType == 5) {
			btnAdvancedParametres.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBateries.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedRectificador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedOndulador.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedBypass.setBackgroundColor(getResources().getColor(
					R.color.grey));
			btnAdvancedSortida.setBackgroundColor(getResources().getColor(
					R.color.vermell));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the refresh that onCreate started.
		handler.removeCallbacksAndMessages(null);
		// Lowers the flag raised at the top of onCreate, after the refresh has been cancelled.
		Main.requestAdvanced = false;
	}

}
