/*
 * Lets a user, after a password prompt, keep a list of hex request frames in SharedPreferences and
 * build value-write frames from them. The add dialog turns a 1-based address and a register count
 * into a frame starting with 0103, appends it to the static customAdress list, saves it and
 * rebuilds Main.data through fillData. Tapping a row opens the edit dialog, which either builds a
 * one-register frame starting with 0110 and stores it in Main.presetCustomTrama with
 * Main.bCustomPreset raised, or deletes the entry. customAdress, Main.data and Main.dataCustomShow
 * are shared static state that each change keeps in step, and a handler refreshes the adapter
 * every 200 ms until onDestroy.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;

public class CustomListActivity  extends Activity {
	/**
	 * Stored request frames; element i is saved under the key customAdress_i, and after fillData
	 * it is also row i of Main.data.
	 */
	public static ArrayList<String> customAdress = new ArrayList<String>();
	customListArrayAdapter adapter;
	/**
	 * Application context held statically so the static saveArray() and showToast can use it; it
	 * is only assigned in onCreate.
	 */
	static Context context;
	ListView list;
	/**
	 * Marks which of the two edit fields is the source while text changes, so the other field's
	 * watcher ignores the text written into it and the two watchers don't keep feeding each other.
	 */
	boolean bChangeHex = false;
	boolean bChangeInt = false;
	Handler handler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom_list);
		context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		prefs.edit().clear();
		prefs.edit().commit();
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Nothing is loaded until the prompt is answered: input matching the fixed string calls
		// fillData, and anything else, Cancel, or backing out finishes the activity. The clicks
		// arrive after onCreate returns, so adapter is already set when fillData uses it.
		final AlertDialog passwordDialog = new AlertDialog.Builder(this)
			.setTitle("Custom")
			.setMessage(context.getString(R.string.enterPassword))
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					if(value.equals("YOUR_SERVICE_PASSWORD") ){
						fillData();
						//Build custom list
					}else{
						finish();
					}
				}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Backing out of the prompt leaves the screen, as Cancel does.
					public void onCancel(DialogInterface dialog) {
						finish();
					}
			}).show();
		// Tapping outside the prompt doesn't dismiss it, so the list can't be reached without
		// answering.
		passwordDialog.setCanceledOnTouchOutside(false);
		adapter = new customListArrayAdapter(getApplicationContext(), CustomListActivity.this);

		handler = new Handler();
		// Redraws the list every 200 ms. The runnable re-posts itself, so it keeps running until
		// onDestroy clears its handler's queue.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        
		    	adapter.notifyDataSetChanged();
		        handler.postDelayed(this, 200);
		    }
		}, 200);
		
		list = (ListView) findViewById(R.id.custom_list);
		list.setAdapter(adapter);
		// position is a row of Main.dataCustomShow; the edit dialog uses it to find the parent
		// entry and its offset.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	          showEditDialog(position);
	        }
		});
		final Button btnCustomAdd = (Button) findViewById(R.id.btnCustomAdd);
		btnCustomAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddDialog();
			}
		});
		final Button btnCustomRemoveAll = (Button) findViewById(R.id.btnCustomRemoveAll);
		btnCustomRemoveAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears all three lists and persists a size of 0; older customAdress_i keys stay
				// in preferences, but loadArray never reads past the stored size.
				customAdress.clear();
				Main.data.clear();
				Main.dataCustomShow.clear();
				saveArray();
			}
		});
		
	}
	private void showEditDialog(final int position) {
		final Dialog dialog = new Dialog(CustomListActivity.this);
		dialog.setContentView(R.layout.custom_edit);
		dialog.setTitle("Edit");
		final Button btnEdit = (Button) dialog.findViewById(R.id.btnCustomEditValue);
		final EditText hexValue =  (EditText) dialog.findViewById(R.id.editTextCustomEditValue);
		final EditText intValue =  (EditText) dialog.findViewById(R.id.editTextCustomEditValueInt);
		hexValue.requestFocus();
	    // The hex field starts with focus, so it also starts as the source field.
	    bChangeHex = true;
		btnEdit.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String value = hexValue.getText().toString();
				// Left-pads the hex value to four characters with zeros, e.g. "1a" becomes "  1a"
				// and then "001a"; input longer than four characters is kept whole.
				String valuePadding = String.format("%4s", value);
				String valueFormatted = String.format("%4s", valuePadding.replace(' ', '0'));
		    	
				int posPare = Main.dataCustomShow.get(position).peticioPare;
				int offset = Main.dataCustomShow.get(position).offset;
				// Characters 4 to 7 of the parent frame hold its start address, e.g. "0063" from
				// "010300630001".
				String adress = Main.data.get(posPare).title.substring(4, 8);
			    
				
				// Adds the row's offset and re-pads to four hex digits: 0x63 + 2 = 101 gives "65",
				// then "000065", then "0065".
				String adressToPreset = Integer.toString(Integer.decode("0x" + adress) + offset, 16);
				adressToPreset = ("0000" + adressToPreset).substring(adressToPreset.length());
		    	String numberRegisters = "0001";
				String numBytes = "02";
				// With value "001a" this gives "01100065000102001a": one register carried in two
				// data bytes.
				String trama = "0110" +adressToPreset +numberRegisters +numBytes + valueFormatted;
			    // The frame is only stored here with Main.bCustomPreset raised; this activity
			    // doesn't send it.
			    Main.bCustomPreset = true;
		    	Main.presetCustomTrama = trama;
		    	dialog.dismiss();
		    }
		});
		
		final Button btnDelete = (Button) dialog.findViewById(R.id.btnCustomEditDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// peticioPare is the index of the parent entry, so the same index is removed from
				// customAdress and Main.data to keep them aligned; dataCustomShow is cleared
				// rather than trimmed.
				customAdress.remove(Main.dataCustomShow.get(position).peticioPare);
				Main.data.remove(Main.dataCustomShow.get(position).peticioPare);
				Main.dataCustomShow.clear();
				saveArray();
				dialog.dismiss();
			}
		});
		final Button btnClose = (Button) dialog.findViewById(R.id.btnCustomEditDismiss);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		hexValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					bChangeHex = true;
					bChangeInt = false;
				}else{
					bChangeHex = false;
					bChangeInt = true;
				}
			}
		});
		hexValue.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count){
				int integerAdress = 0;
		    	if(bChangeHex){
		    		try{
		    			// Empty or non-hex text decodes as 0, so clearing the hex field shows "0"
		    			// in the other field, while "ff" shows "255".
		    			integerAdress = Integer.decode("0x" + hexValue.getText().toString());
		    		}catch (NumberFormatException e) {
		    			integerAdress = 0;
		    		}
		    		Log.e("","i:" + integerAdress);
		    		String strIntValue = Integer.toString(integerAdress, 10);
		    		intValue.setText(strIntValue);
		    		
		    	}
		    }	
		});
		intValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					bChangeHex = false;
					bChangeInt = true;
				}else{
					bChangeHex = true;
					bChangeInt = false;
				}
			}
		});
		intValue.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count){
		    	int integerAdress = 0;
		    	if(bChangeInt){
		    		try{
		    			// Integer.decode also reads a "0x" prefix as hex and a leading 0 as octal,
		    			// so "010" gives 8 and the hex field shows "8", while "255" gives "ff".
		    			integerAdress = Integer.decode(intValue.getText().toString());
		    		}catch (NumberFormatException e) {
		    			integerAdress = 0;
		    		} 
		    		Log.e("","i:" + integerAdress);
		    		String strIntValue = Integer.toString(integerAdress, 16);
		    		hexValue.setText(strIntValue);
		    		
		    	}
		    }
		});
		dialog.show();
	}
	private void showAddDialog() {
		final Dialog dialog = new Dialog(CustomListActivity.this);
		dialog.setContentView(R.layout.custom_add);
		dialog.setTitle("Add");
		final Button btnAdd = (Button) dialog.findViewById(R.id.btnCustomAddOk);
		final EditText editAdress =  (EditText) dialog.findViewById(R.id.editTextCustomAddAdress);
		final EditText editNumRegisters =  (EditText) dialog.findViewById(R.id.editTextCustomAddNumRegisters);
		// Defaults to reading a single register.
		editNumRegisters.setText("0001");
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String adress = editAdress.getText().toString();
		    	String numRegisters = editNumRegisters.getText().toString();
				
				// Input is 1-based. Entries from 1 to 65536 are accepted; 100 is sent as 99, which
				// is "0063". Empty or non-numeric input counts as a bad address or as no registers.
				int adresaInteger;
				int numRegistersInteger;
				try{
					adresaInteger = Integer.parseInt(adress)-1;
				}catch (NumberFormatException e) {
					adresaInteger = -1;
				}
				try{
					numRegistersInteger = Integer.parseInt(numRegisters);
				}catch (NumberFormatException e) {
					numRegistersInteger = 0;
				}
				// The checks run in order, so a bad address is reported before any count problem;
				// counts above 64 and below 1 share one message.
				if((adresaInteger<0)||(adresaInteger>65535)){
					Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.badAdress), Toast.LENGTH_LONG).show();
				}else if(numRegistersInteger>64){
					Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.tooManyRegisters), Toast.LENGTH_LONG).show();
				}else if(numRegistersInteger<1){
					Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.tooManyRegisters), Toast.LENGTH_LONG).show();
				}else{
					//Convert to hex
					String adressToSend = Integer.toString(adresaInteger,16);
					
					String valuePadding = String.format("%4s", adressToSend);
					String valueFormatted = String.format("%4s", valuePadding.replace(' ', '0'));
					// Parsing again cannot fail here, since the count already passed the range
					// checks; 1 gives "0001" and 64 gives "0040".
					String numRegistersHex = Integer.toString(Integer.parseInt(numRegisters),16);
					String numRegistersHexPadding = String.format("%4s", numRegistersHex);
					String numRegistersHexFormatted = String.format("%4s", numRegistersHexPadding.replace(' ', '0'));
					Log.e("","num hex:" + numRegistersHexFormatted);
					
					// Address 100 with one register gives "010300630001".
					String trama = "0103" + valueFormatted + numRegistersHexFormatted;
					customAdress.add(trama);
					// Saving must come before fillData, because fillData reloads customAdress from
					// preferences and replaces the in-memory list.
					saveArray(customAdress ,"customAdress", context);
			    	fillData();
			    	
					dialog.dismiss();
				}
		    }
		});
		final Button btnClose = (Button) dialog.findViewById(R.id.btnCustomAddCancel);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public static  boolean saveArray(ArrayList<String> array, String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes the size plus one key per element; keys above a new, smaller size are left behind
		// but are never read by loadArray.
		editor.putInt(arrayName +"_size", array.size());
		for(int i=0;i<array.size();i++)
			editor.putString(arrayName + "_" + i, array.get(i));
		return editor.commit();
	}
	
	/**
	 * Saves customAdress under its usual name through the static context.
	 */
	public static  boolean saveArray() {

		return saveArray(customAdress, "customAdress", context);
	}

	public  ArrayList<String> loadArray(String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		int size = prefs.getInt(arrayName + "_size", 0);
		ArrayList<String> array = new ArrayList<String>();
		for(int i=0;i<size;i++)
			array.add(prefs.getString(arrayName + "_" + i, null));
		return array;
	}
	
	public void fillData(){
		// Rebuilds Main.data from scratch with one row per stored frame: the title holds the frame
		// and the value is a placeholder.
		Main.data = new ArrayList<AdvancedData>(50);
		//Caarregar arrayList customAdress
		customAdress = loadArray("customAdress", getApplicationContext());
		for (int i = 0; i < customAdress.size(); ++i) {
			AdvancedData singleData = new AdvancedData();
			singleData.title = customAdress.get(i);
			singleData.value = "value";
			Main.data.add(singleData);
		}
		// Raised here and lowered again in onDestroy.
		Main.bCustomList = true;
		adapter.notifyDataSetChanged();
	}
	/**
	 * Maps the checked display-format radio button to a code from 0 to 4 in Main.showCustomType;
	 * an unchecked button leaves the code unchanged.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.radioHexadecimal:
	            if (checked)
	            	Main.showCustomType = 0;
	            break;
	        case R.id.radioBinary:
	            if (checked)
	            	Main.showCustomType = 1;
	            break;
	        case R.id.radioDecimal:
	            if (checked)
	            	Main.showCustomType = 2;
	            break;
	        case R.id.radioAscii:
	            if (checked)
	            	Main.showCustomType = 3;
	            break;
	        case R.id.radioSigned:
	        	if (checked)
	            	Main.showCustomType = 4;
	            break;
	    }
	}
	/**
	 * Uses the static application context, which is set only in onCreate.
	 */
	public static void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending refresh, so the self-posting runnable stops.
		handler.removeCallbacksAndMessages(null);
		Main.bCustomList = false;
	}
}
