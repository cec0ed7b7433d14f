/*
 * Polls a UPS over a Bluetooth serial link with Modbus RTU frames to slave 1 and shows the decoded
 * registers on the main screen, in an alarm list and in the advanced and custom lists. enviaBytes
 * appends the CRC and writes a frame through BluetoothCommandService. Each reply comes back as
 * MESSAGE_READ to mHandlerBT, which checks the CRC, decodes the registers chosen by numpeticio and
 * posts runnable to send the next frame kMilisegons later. numpeticio, bSequencialOrder and
 * actualitzaDades are the shared state between the two: a reply may redirect numpeticio to the
 * alarm frame or to an advanced group, and presetRegister pauses the cycle to send a single write
 * frame. onActivityResult turns the answers of the launched activities into a connect, a write
 * frame or a date and time sync.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The Class Main.
 */
public class Main extends Activity {
	
	/** The Constant MESSAGE_STATE_CHANGE. */
	public static final int MESSAGE_STATE_CHANGE = 1;
    
    /** The Constant MESSAGE_READ. */
    public static final int MESSAGE_READ = 2;
    
    /** The Constant MESSAGE_DEVICE_NAME. */
    public static final int MESSAGE_DEVICE_NAME = 4;
    
    /** The Constant MESSAGE_TOAST. */
    public static final int MESSAGE_TOAST = 5;
    
    /** The Constant NO_MESSAGE. */
    public static final int NO_MESSAGE = 7;
    
    /** The Constant DEVICE_NAME. */
    public static final String DEVICE_NAME = "device_name";
    
    /** The Constant TOAST. */
    public static final String TOAST = "toast";
    
    /** The Constant REQUEST_CONNECT_DEVICE. */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    
    /** The Constant REQUEST_ENABLE_BT. */
    private static final int REQUEST_ENABLE_BT = 2;
    
    /** The Constant REQUEST_SWITCH_ON. */
    private static final int REQUEST_SWITCH_ON = 10;
    
    /** The Constant REQUEST_SWITCH_OFF. */
    private static final int REQUEST_SWITCH_OFF = 11;
    
    /** The Constant REQUEST_INFO. */
    private static final int REQUEST_INFO = 12;
    
    /** The Constant REQUEST_DATE_TIME_SYNC. */
    private static final int REQUEST_DATE_TIME_SYNC = 13;
    
    /** The preset frame requested from the custom list. */
    public static String presetCustomTrama;
    
    /** The number of milisegons it takes between each Modbus sending. */
    private static int kMilisegons = 300;
    
    /** The numpeticio. */
    public static int numpeticio=0;
    
    /** The bluetooth service. */
    public static BluetoothCommandService mSerialService = null;
    
    /** The boolean that is enabled when the customlistView is chosen. */
    public static boolean bCustomList = false;
    
    /** The showed custom type. */
    public static int showCustomType=0;
    
    /** The boolean that is enabled when a custom preset has to be sent. */
    public static boolean bCustomPreset=false;		
    
    /** The values read in advanced or custom mode. */
    public static List<AdvancedData> data = new ArrayList<AdvancedData>();
    /**
     * Register values of custom mode as shown: one entry per register of each reply, written at
     * index customCount, so a reply of three registers fills three consecutive places. It is
     * cleared when the slave rejects a custom address with an exception reply.
     */
    public static List<AdvancedData> dataCustomShow = new ArrayList<AdvancedData>();
    /**
     * When true, the reply handler sends the cycle to an advanced group instead of back to the
     * status frame; chooseAdvancedTramaAdress reads it to pick the mainAddr index. Opening the
     * custom list sets it false.
     */
    public static boolean requestAdvanced=false;
    /**
     * Advanced group, 0 to 5: chooses the frame in chooseAdvancedTramaAdress and the title and
     * type arrays in ResultatToAdvancedData, and each advanced case decodes its reply only when
     * this matches its group.
     */
    public static int requestAdvancedType=0;
    
    /** The Tx or Rx label text */
    TextView textConnected;
    
    /** The data Rx label text */
    TextView textConnectionStatus;
    
    /** The list view of custom and advanced parameters */
    private ListView mainListView ;
    
    /** The adapter of the list view */
    private ArrayAdapter<String> listAdapter ;
    
    /** The global layout that contains the whole layout */
    RelativeLayout contentLayout;
    
    /** The layout that contains all the cube3 view, when is the extended view */
    RelativeLayout extendedLayout;
    RelativeLayout cubeLayout;
    RelativeLayout alarmLayout;
    RelativeLayout bateriaLayout;
    
    TextView txtTopBarLayoutConnect;
    TextView txtEcoMode;
    
    /**The Layout that contains the battery level horizontal view  */
    ImageView imgBatteryLevel;
    /**
     * Shows HIGH, MID or LOW, coloured by drawBatteryLevel from the charge read in frame 5.
     */
    TextView txtBatteryChargeValue;
    
    /**
     * Battery temperature in whole degrees, written from register 0 of frame 5.
     */
    TextView txtBatteryTemperatureValue;
    
    /** Configure button */
    Button btnConfig;
    
    /** Alarm button */
    Button btnAlarm;
    
    /** Advanced list button */
    Button btnAdvancedList;
    
    /** Custom list button */
    Button btnCustomList;
    
    /** The toogle Horizontal – Vertical button  */
    ToggleButton btnToogleView;
    
    /** The Start / Stop Inverter button */
    ToggleButton btnStartStopInverter;
    
    /** The Disconnect/Connect button */
    Button btnOnOff;
    
    Button btnDesactivarAlarma;
    
    /** Inversor is on or off label text*/
    TextView Inverter; 
    
    /**
     * Rectifier ON or OFF, from bit 3 of the low byte of status register 0x47.
     */
    TextView txtRectifier;
    
    /** Output source label text */
    TextView Output;
    
    TextView StartStop;
    
    /**
     * Load level text of each output line from frame 4, in tenths of a percent shown with one
     * decimal.
     */
    TextView L1pcent;
    TextView L2pcent;
    TextView L3pcent;
    
    
    /**
     * Load bars of each output line, given the whole percent taken from the same frame 4
     * registers.
     */
    ProgressBar progressBarL1;
    ProgressBar progressBarL2;
    ProgressBar progressBarL3;
    
    /**
     * Input frequency and input voltages from frame 2; only L1 is written when bSingleEntrada is
     * true.
     */
    TextView txtHz;
    TextView txtL1Entrada;
    TextView txtL2Entrada;
    TextView txtL3Entrada;
    
    
    /**
     * Output voltages of each line from frame 3; L2 and L3 are skipped when bSingleSortida is
     * true.
     */
    TextView txtL1Sortida;
    TextView txtL2Sortida;
    TextView txtL3Sortida;
    
    
    /**
     * Time, day and month, weekday and year views, written from the four registers of frame 6.
     */
    TextView txtTime;
    TextView txtMonth;
    TextView txtDay;
    TextView txtYear;
    
    /** The data received icon */
    ImageView imgConnected;
    
    /** The image for the sub-layout that shows the "lightning" logo */
    ImageView imgEcoMode;
    
    ImageView imgSortida;
    ImageView imgEntrada;
    
    /** The image of the layout that contains the different differentTypes of inverter configuration */
    ImageView imgExtended;
    
    /** The logo bottom right of Cube3 */
    ImageView imgLogoCube3;
    
    /** The maker logo */
    ImageView imgLogoBrilezo;
    
    /** The image "i" of the top bar layout of the info */
    ImageView btnInfo;
    
    /** The image of the layout in the horizontal view that shows the level of battery */
    ImageView Bateriaplena;
    ImageView Bateriamig;
    ImageView Bateriamigbuida;
    ImageView Bateriabuida;
    ImageView Cross;
    
    /** The global string that contains the trama sent from the UPS */
    private String tramaText;
    /**
     * The same reply without its two CRC bytes: the CRC is recomputed over it, and valorsReals is
     * it with the six hex characters of address, function and byte count removed.
     */
    private String tramaTextNocrc;
    
    /**
     * When true, only the L1 output voltage and the L1 load level are written; the L2 and L3 views
     * keep whatever text they had.
     */
    private boolean bSingleSortida;
    /**
     * When true, a status reply with the single-phase bit clear also clears bSingleEntrada even if
     * the three-phase bit is clear too; without it such a reply leaves the previous value.
     */
    private boolean bAutoEntrada;
    /**
     * When true, the input view shows only L1-N (register 3 of the input reply); otherwise it
     * shows the three line-to-line voltages from registers 0 to 2.
     */
    private boolean bSingleEntrada=false;
    
    /**
     * Indices into mainAddr used as jump targets: 12 is the alarm frame and 13 to 20 start the
     * advanced groups. Indices 16 and 18 have no constant because they are reached by the
     * sequential step after 15 and 17.
     */
    private int kAlarma=12;
    private int kAdvancedParametres=13;
    private int kAdvancedBateries=14;
    private int kAdvancedRectificador=15;
    private int kAdvancedOndulador=17;
    private int kAdvancedBypass=19;
    private int kAdvancedSortida=20;
    
    /** The result of convertion between "trama" and modBus to send with CRCs. */
    public byte[] cadenaHexX;
    
    /** The last string that was sent to the UPS */
    public String ultimEnviat;
    
    /** A global string for converting the CRC to string just after the petition. */
    String CrcIntX;
    
    /** A global String that refers to the device Address (Bluetooth module). */
    String address;

	/** The map of all the alarms and its ID. */	   
	private ModbusRegisterMap map;
    
    /** Bluetooh Adapter */
    private BluetoothAdapter mBluetoothAdapter = null;
    
    /** The dialeg activat. */
    private boolean dialeg = true;
    
    /** The habilitem l'actualització del software a través de les trames demanades. */
    private boolean actualitzaDades=true;
    
    /** Variable to check if it is the first "Trama" */
    private boolean primeratrama=true;
    
    /** To store if any alarm (if any) is already active or not. */
    private boolean activealarm=false;
    
    /** Boolean to store if the bluetooh module is connected and its state. */
    boolean conectado = false;
    
    /** Name of the connected device. */
    private String mConnectedDeviceName = null;
    
    final Handler Handler1 = new Handler();
    
    /**
     * Identity strings decoded as ASCII from replies 8 to 11 and passed to the Info activity.
     * Serialnumber is reset on every disconnect, and case 7 only redirects the cycle once a
     * serial-number reply has been stored, so after each connection the four identity frames are
     * read before the first jump.
     */
    public String Serialnumber = "";
	public String Software = "";
	public String Nickname = "";
	public String MCUsoftware = "";
	/** String that has the text alarms (if there is) */
	public String Alarmes=" ";
    
    /** Manage the bluetooth message received handle. */
    private final Handler mHandlerBT = new Handler() {
    	
        /**
		 * converte hex com case sensitive a string. (ex. "21425f2d2a" = "!B_-*" )
		 *
		 * @param hex the hex
		 * @return the string
		 */
		private String convertirASCII(String hex){
	            // Reads two hex digits per character, so '4F4B' gives 'OK'; an odd-length string
	            // makes the last substring throw.
	            StringBuilder output = new StringBuilder();

	            for (int i = 0; i < hex.length(); i+=2) {
	            	  String chararcter = hex.substring(i, i+2);
	            	  output.append((char) Integer.parseInt(chararcter, 16));
	            	}
	            return output.toString();
	        }
	     
    	/** TRANSFORMA RESULTATS
	     * Transforma la trama rebuda i aplica la formula segons type.
	     * Retorna el valor final amb unitat (V,kW,etc.
	     *
	     * @param resultat the resultat
	     * @param type the type
	     * @return the string
	     */
	    private String ResultatToString(int resultat,String type){
	   	 // Picks the format by comparing type with each unit literal; scaled types multiply by 0.1
	   	 // or 0.01 and format with Locale.US, so the decimal mark is a dot, which the '.' test in
	   	 // the volt branch depends on.
	   	 String a;
	   	 Double numD;
	   	 Double result;
	   	 
	   	 if(type=="0.1V"){
	   		
	   		 result=resultat*0.1;
	   		 String buf;
	   		 buf = String.format(Locale.US,"%.1f",result);	//arrodonim
	   		 
	   		 // Example: 2305 becomes 230.5 and '230.5 V'; 65535 gives '6553.5', six characters, so
	   		 // it is not cut and becomes '6553.5 V'. Text longer than six characters is cut to
	   		 // five before the unit.
	   		 if(buf.substring(1,2).equals(".") &&buf.length()>3) {buf=buf.substring(0,3);buf+=" V";}
	   		 else
	   		 if(buf.length()>6)    {buf=buf.substring(0,5);buf+=" V";}
	   		 else
	   		 buf+=" V";
	   	     a=buf;
	   	 } else
	   	 if(type=="0.1A"){
	   		 // Same tenth scaling as volts but with no cut: 123 gives '12.3 A'.
	   		 result=resultat*0.1;
	   		 String buf;
	   		 buf = String.format(Locale.US,"%.1f",result);	//arrodonim
	   		 buf+=" A";
	   	 
	   	 a=buf;
	   	 } else
	   	if(type=="0.1kVA"){
	   		// Apparent and active power share the tenth scaling: 157 gives '15.7 kVA' here and
	   		// '15.7 kW' in the next branch.
	   		result=resultat*0.1;
	   		String buf;
	   		buf = String.format(Locale.US,"%.1f",result);	//arrodonim
	   		buf+=" kVA";
	   	 
	   		a=buf;
	   	} else
		 if(type=="0.1kW"){
	   		result=resultat*0.1;
	   		String buf;
	   		buf = String.format(Locale.US,"%.1f",result);	//arrodonim
			buf+=" kW";	   		 	   		
		 	a=buf;
		 } else
		 if(type=="C"){
	   		// Whole degrees printed by Double.toString, so 25 gives '25.0 ºC'.
	   		numD = (double) resultat;
	   		String s2= Double.toString(numD);
	   		s2+=" ºC";
	   		a=s2;
		 } else
		 if(type=="0.01TO1"){
	   		// A ratio in hundredths with no rounding step, so the text is whatever Double.toString
	   		// prints for resultat*0.01; the power factor entries use it.
	   		result= resultat*0.01;
	   		String s2= Double.toString(result);
	   		a=s2;
		 } else
		 if(type=="Minutes"){	
	   		// The int widens to double, so 120 gives '120.0 Minutes'; the 'V' branch below does
	   		// the same, so 230 gives '230.0 V'.
	   		String s2= Double.toString(resultat);
	   		s2+=" Minutes";
	   		a=s2;
		 } else
		 if(type=="V"){	
	   		String s2= Double.toString(resultat);
	   		s2+=" V";
	   		a=s2;
		 } else
		 if(type=="%"){
	   		// Whole percent shown with one decimal: 85 gives '85.0 %'.
	   		numD = (double) resultat;
	   		String buf;
	   		buf = String.format(Locale.US,"%.1f",numD);	//arrodonim
	   		buf+=" %";
	   		a=buf;
		 } else
		 if(type=="0.1Hz"){
	   		// 500 becomes 50.0 and '50.0 Hz'; longer text is cut to five characters before the
	   		// unit.
	   		result=resultat*0.1;
	   		String buf;
	   		buf = String.format(Locale.US,"%.1f",result);
	   		if (buf.length()>5) buf=buf.substring(0,5);
	   		buf+=" Hz";
	   		a=buf;
		 } else
		 if(type=="0.1%"){
		   		// Tenths of a percent, used for load levels: 853 gives '85.3 %'.
		   		result=resultat*0.1;
		   		String buf;
		   		buf = String.format(Locale.US,"%.1f",result);
		   		buf+=" %";
		   		a=buf;
			 }
		 else{
			 // Any other type, 'Reserved' included, gives the raw value twice, as in '12-12.0'.
			 numD = (double) resultat;
			 a=resultat+"-"+numD.toString();	 
	   	}
		return a;  	 
		 
		}
	    
	    /**
	     * Retorna el format d'hores i minuts.
	     *
	     * @param res the res
	     * @return the string
	     */
	    private String ResultatToHoresMinuts(String res){
	   	 // Takes the first four characters as hours and minutes: '1430' gives '14:30', and input
	   	 // shorter than four characters gives an empty string. The hex text reads as decimal
	   	 // because the device keeps each decimal digit in a hex nibble, the same way the date sync
	   	 // writes them.
	   	 String a="";
	   	 if(res.length()>3) {
	   		 String hores=res.substring(0, 2);
	   		 String min=res.substring(2, 4);
	   		 a=hores+":"+min;
	   		
	   	 };
	   	 return a;
	    }
	    
	    /**
	     * Retorna el format de dia i mes
	     *
	     * @param res the res
	     * @return the string
	     */
	    private String ResultatToDiaMes(String res){
	   	 // Same split for day and month, with a trailing slash so the year view can follow: 'ddmm'
	   	 // becomes 'dd/mm/'; input under four characters gives an empty string.
	   	 String a="";
	   	 
	   	 if(res.length()>3) {
	   		 String dia=res.substring(0, 2);
	   		 String mes=res.substring(2, 4);
	   		 a=dia+"/"+mes+"/";
	   	 };
	   	 
	   	 return a;
	    }
	    
	   
	    //ADVANCED PARAMETRES
	    /**
    	 * ResultatToAdvancedData.
    	 *
    	 * @param peticio the peticio
    	 * @param res the res
    	 */
    	private void ResultatToAdvancedData(int peticio, String res){
    		// Decodes the four hex digits of one register as unsigned, so 'FFFF' is 65535, then
    		// formats it with the unit found at index peticio in the type array of the group.
    		String resultatFormatat="0x";
    		resultatFormatat = resultatFormatat.concat(res);
    		int val=Integer.decode(resultatFormatat);
    		String[] type=null;
    		String[] title=null;
    		switch (requestAdvancedType){    			
    			case 0:
    				type=advancedType;
    				title=advancedTitle;
    			break;
    			case 1:
    				type=batteryType;
    				title=batteryTitle;
    			break;
    			case 2:
    				type=rectifierType;
    				title=rectifierTitle;
    			break;
    			case 3:
    				type=onduladorType;
    				title=onduladorTitle;
    			break;
    			case 4:
    				type=bypassType;
    				title=bypassTitle;
    			break;
    			case 5:
    				type=sortidaType;
    				title=sortidaTitle;
    			break;
    				
    		}
    		// peticio must be a valid index into both arrays of the group, and requestAdvancedType
    		// must be 0 to 5, since any other value leaves type and title null.
    		String resultat=ResultatToString(val,type[peticio]); 
    		
    		AdvancedData singleData=new AdvancedData();
    		
    		singleData.title=title[peticio];
    		
    		// Entries titled "Reserved" are not stored, so each other entry's place is its index
    		// less the reserved ones before it. A place below the current size replaces that
    		// entry, and any other place is appended.
    		if(singleData.title!="Reserved"){
    			singleData.value=resultat;	
    			int pos=peticio;
    			// Example: in the output group peticio 10 passes the three Reserved titles at 7, 8
    			// and 9 and lands at place 7.
    			for(int i=0;i<peticio;i++) if(title[i]=="Reserved") pos--;
    			if(data.size()<=pos){
    				data.add(singleData);
    			} else{
    				data.set(pos, singleData);
    			}
    		}
        }
    	
    	/**
    	 * drawBatteryLevel.
    	 *
    	 * @param c the c
    	 */
    	private void drawBatteryLevel(int c){
	   		 // Three bands on the charge percentage: 90 and above is HIGH, 61 to 89 is MID, and 60
	   		 // and below is LOW in red; 75 shows the half battery image and MID.
	   		 if (c>=90){
	   			 imgBatteryLevel.setImageResource(R.drawable.battery100);
	   			 txtBatteryChargeValue.setTextKeepState("HIGH");
	   			 txtBatteryChargeValue.setTextColor(Color.GREEN);
	   		 }
	   		 else
	   		 if(c<=90 && c>60){
	   			 imgBatteryLevel.setImageResource(R.drawable.battery50);
	   			txtBatteryChargeValue.setTextKeepState("MID");
	   			txtBatteryChargeValue.setTextColor(Color.GREEN);
	   		 }
	   		 else
	   		 if (c<=60){
	   			 imgBatteryLevel.setImageResource(R.drawable.battery25);
	   			txtBatteryChargeValue.setTextKeepState("LOW");
	   			txtBatteryChargeValue.setTextColor(Color.RED);
	   		 }
		}
    	
    	/**
		 * Choose advanced trama adress.
		 * chooses the action that has to be done depending on the advanced mode selected for the user 
		 *
		 * @return the int
		 */
		int chooseAdvancedTramaAdress(){
    		// Maps requestAdvancedType to the first mainAddr index of its group: 0 to 13, 1 to 14,
    		// 2 to 15, 3 to 17, 4 to 19, 5 to 20. Groups 2 and 3 need two frames, so 16 and 18
    		// follow by the sequential step. When requestAdvanced is false or the type is out of
    		// range the result is 1, the status frame.
    		int res=1;
    		if(requestAdvanced)
			{
				switch (requestAdvancedType)
				{
					case 0:
						res=kAdvancedParametres;
					break;
					case 1:
						res=kAdvancedBateries;
						break;
					case 2:
						res=kAdvancedRectificador;
					break;
					case 3:
						res=kAdvancedOndulador;
					break;
					case 4:
						res=kAdvancedBypass;
					break;
					case 5:
						res=kAdvancedSortida;
					break;
					
				}					
	   		 }
    		return res;
		}
		
		/**
		 * Gets the adress value contatenating 2 bytes of data.
		 *
		 * @param resultatFormatat the resultat formatat
		 * @param pos the pos
		 * @return the adress value
		 */
		private int getAdressValue( String resultatFormatat, int pos){
   		 // Each register is four hex characters, so register pos spans characters pos*4 to
   		 // pos*4+4: in '08FC0901' pos 1 gives '0901', which is 2305. It throws if the reply holds
   		 // fewer registers.
   		 String res = resultatFormatat.substring((pos*4), (pos*4)+4);
   		 String resultat="0x";
   		 resultat = resultat.concat(res);   
   		 int resultatInt= Integer.decode(resultat);
   		 return resultatInt;
		}
    	     
	    @Override
		public void handleMessage(Message msg) {
        	Log.v("","-----------------------------------------------");
        	
            // Runs on the main thread, where mHandlerBT was created, so it writes to the views
            // directly; msg.what is one of the MESSAGE_ codes that the service posts.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case BluetoothCommandService.STATE_CONNECTED:
                {
        			Log.v("","STATE CONNECTED");        			
        			conectado =true;        			
        			if( mMenuItemConnect != null){
        				mMenuItemConnect.setTitle(R.string.disconnect);
        			}
        			else{
        				textConnected.setTextKeepState("Disconnected");
        			}
        			btnOnOff.setBackgroundResource(R.drawable.btnon);
        			textConnected.setTextKeepState(getString(R.string.connected));
        			btnCustomList.setEnabled(true);
        			btnCustomList.setBackgroundResource(R.drawable.custom);
        			actualitzaDades=true;
        			// Restarts the cycle at index 0: the reply to mainAddr[0] matches no case and
        			// only schedules runnable, which then steps to the status frame at index 1.
        			numpeticio=0;
        			enviaBytes(mainAddr[0],true);
        		}
                break;
                case BluetoothCommandService.STATE_CONNECTING:
                	Toast.makeText(getApplicationContext(), "Connecting...", Toast.LENGTH_LONG).show();
                    break;
                case BluetoothCommandService.STATE_NOT_CONNECTED:
                	// Clearing Serialnumber makes the next connection read the identity frames
                	// again before case 7 may redirect the cycle.
                	Serialnumber="";
                	textConnected.setTextKeepState("Disconnected");
                	btnOnOff.setBackgroundResource(R.drawable.btnoff);
                	btnCustomList.setEnabled(false);
                	btnCustomList.setBackgroundResource(R.drawable.customoff);
                	conectado =false;
                	mSerialService.stop();
                    break;
                case BluetoothCommandService.STATE_NONE:
                	conectado =false;
                	Serialnumber="";
                	// The views are only updated once the options menu exists, because
                	// mMenuItemConnect is set in onCreateOptionsMenu.
                	if( mMenuItemConnect != null){
                		textConnected.setTextKeepState("Disconnected");
                		btnOnOff.setBackgroundResource(R.drawable.btnoff);
                		mMenuItemConnect.setTitle(R.string.connect);
                	}
                    break;
                }
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                int numBytes = 0;
                textConnectionStatus.setTextKeepState(getString(R.string.dataReceived));
                // Replies are decoded only while actualitzaDades is true. presetRegister clears it
                // for 500 ms, so a late reply to a polling frame is dropped and does not schedule
                // another tick.
                if(actualitzaDades){
                	// Only slave address 1 is accepted; anything else clears equalCRC so the reply
                	// is not decoded, and the tick below is still scheduled.
                	if (readBuf[0]!=0x01){	//ci. slave address				
                		Log.e("","readBuf[0]!=1");
                		equalCRC=false;
                		
                	}
                	else{	
                		if (readBuf[1]==0x03){	//function code
                			// For a read reply byte 2 is the data byte count, twice the number of
                			// registers; the whole frame is that count plus five bytes (address,
                			// function, count and two CRC bytes). Example: three registers give
                			// count 6 and an 11-byte frame with the CRC at bytes 9 and 10.
                			numBytes = Math.abs(readBuf[2]);	//numBytes=2*registres demanats									
                			if(numBytes<0){ 
                				Log.e("","error num bytes. <0"); break;
                			}
                			// A reply shorter than its byte count claims leaves through break, so
                			// no next request is scheduled from this reply.
                			if(numBytes + 5 > readBuf.length){
                				Log.e("","error num bytes. > buffer"); break;
                			}
                			tramaText = ModBus.bytesToHex(readBuf, numBytes + 5);	//la trama sencera incloent els CRC
                			tramaTextNocrc=ModBus.bytesToHex(readBuf, numBytes + 3);
                			// The received CRC bytes are stored swapped, in the order CRC16int
                			// returns its result before enviaBytes passes it through invierte, so
                			// Arrays.equals can compare the two directly.
                			CompCRC[0]=readBuf[numBytes + 4];		//CRCL
                			CompCRC[1]=readBuf[numBytes + 3];		//CRCH		 			
                		}
                		else
                			if (readBuf[1]==0x10){	numBytes=8;	//function code: preset multi register
                			// A preset reply (function 0x10) is eight bytes: address, function,
                			// start address, register count and the CRC; the six bytes before the
                			// CRC are the CRC input.
                			tramaText = ModBus.bytesToHex(readBuf, numBytes);//crcs
                			tramaTextNocrc = ModBus.bytesToHex(readBuf, 6);//sense crcs
                			CompCRC[0]=readBuf[7];		//CRCL
                			CompCRC[1]=readBuf[6];		//CRCH
                			}
                			else
                				if (readBuf[1]==(byte)0x83){	//function code: exception response
                        			// An exception reply to a read (function 0x83) is five bytes:
                        			// address, function, exception code and the CRC; the code in
                        			// byte 2 picks the message.
                        			numBytes=5;
                					tramaText = ModBus.bytesToHex(readBuf, numBytes);//crcs
                        			tramaTextNocrc = ModBus.bytesToHex(readBuf, 3);//sense crcs
                        			CompCRC[0]=readBuf[4];		//CRCL
                        			CompCRC[1]=readBuf[3];		//CRCH
                        			
                        			String message="";
                        				if(readBuf[2]==(byte)0x01){
                                    			message="The function is not allowed for this unit";
                                    		}
                                    		if(readBuf[2]==(byte)0x02){
                                    			message="The specified adress is wrong";
                                    		}
                        					if(readBuf[2]==(byte)0x03){
                        						message="One or more values of the data field are wrong";
                        					}
                        					if(readBuf[2]==(byte)0x04){
                        						message="Unit failure when the funcion is executed";
                        					}
                        					if(readBuf[2]==(byte)0x05){
                        						message="The unit is still processing the function";
                        					}
                        					if(readBuf[2]==(byte)0x06){
                        						message="The unit is busy processing another function";
                        					}
                        					Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG);
                        					// Only in custom mode is numpeticio an index into the
                        					// custom lists.
                        					if(bCustomList){
                        					CustomListActivity.showToast(message);
                        					Log.e("",message);
                        					
                                			//deletes the adress that is not working properly
                                			CustomListActivity.customAdress.remove(numpeticio);
                                			data.remove(numpeticio);
                                			dataCustomShow.clear();
                                			CustomListActivity.saveArray();
                                			
                                			Log.i("","Eliminem de custom");
                        					}
                			}
                		
                		Log.v("","trama rebuda  :" + tramaText);
                	
                		/* CALCUL CRCs*/	
                		int[] CrcComb = ModBus.hexStringToIntArray(tramaTextNocrc);				
                		// CRC16int returns the CRC as hex text, which is turned into two bytes for
                		// the comparison below.
                		String CrcExtr = ModBus.CRC16int(CrcComb);								
                		byte[] Extr = ModBus.hexStringToByteArray(CrcExtr);
                	
                		equalCRC = Arrays.equals(CompCRC, Extr);	//CompCRC i Extr son 2 bytes.
                	}//del else quan si que rebem trama de readbuf[0]=0x01
                	
                	// Exception replies can pass the CRC check but are never decoded; their tick
                	// is still scheduled below, so polling goes on.
                	if (equalCRC && actualitzaDades && readBuf[1]!=(byte)0x83) {	
                		imgConnected.setVisibility(View.VISIBLE);
                		
                		// Drops the six hex characters of address, function and byte count, so
                		// valorsReals starts at the first register.
                		String valorsReals = tramaTextNocrc.substring(0x06);				//eliminem la capçalera de la trama				
                		Log.v("", 				"peticio:"+numpeticio+" -  adv:"+requestAdvanced+"-"+bCustomList);	
                		String resultatFormatat="0x";
                		resultatFormatat = resultatFormatat.concat(valorsReals.substring(0, 4));
                		Integer.decode(resultatFormatat);
                		// In the normal view numpeticio is the mainAddr index of the frame just
                		// answered, and it picks which decoder below runs.
                		if(!bCustomList){
                		switch (numpeticio) {
/*******************************************************************STATUS*************************************************************************************************/                        	
                        case 1:	//status
                        {
	                        // Bytes 3 and 4 are the high and low bytes of register 0x47, the first
	                        // one asked for; byte 8 is the low byte of register 0x49, the third.
	                        byte adr47H = readBuf[3];
	                        byte adr47L = readBuf[4];                       
	                        byte adr49L = readBuf[8];
	                        
	                        int singlePhase = ModBus.getBit(adr47H, 1);
							int threePhase =ModBus.getBit(adr47H, 2);
	                        int outputBypass 		=ModBus.getBit(adr47L, 0);
	                        int outputInverter 			=ModBus.getBit(adr47L, 1);
	                        int inverter = ModBus.getBit(adr47L, 2);
	                        int rectifier 		=ModBus.getBit(adr47L, 3);
	                        int alarms 		=ModBus.getBit(adr47L, 6);
	                        int ecoMode 		=ModBus.getBit(adr47L, 7);
	                        
	                        if(bAutoEntrada){
	                        	if(singlePhase==1) bSingleEntrada=true;
	                        	else bSingleEntrada=false;
	                        }
	                        
	                        // The scheme image is chosen from the rectifier, inverter, bypass
	                        // output and eco bits. Later matches overwrite earlier ones: with both
	                        // outputs off scheme7 wins, maintenance bypass below may still set
	                        // scheme5, and combinations that match nothing keep the previous
	                        // image.
	                        if(rectifier==1 && inverter==1 && outputBypass==1 && ecoMode==1)
	                        	imgExtended.setImageResource(R.drawable.scheme2);
	                        if(rectifier==0 && inverter==0 && outputBypass==1 && ecoMode==0)
	                        	imgExtended.setImageResource(R.drawable.scheme3);
	                        if(rectifier==1 && inverter==1 && outputBypass==0 && ecoMode==0)
	                        	imgExtended.setImageResource(R.drawable.scheme1);
	                        if(rectifier==0 && inverter==1 && outputBypass==0 && ecoMode==0)
	                        	imgExtended.setImageResource(R.drawable.scheme4);
	                        if(rectifier==1 && inverter==0 && outputBypass==1)
	                        	imgExtended.setImageResource(R.drawable.scheme6); //inverter=0; bypass=1; rectifer=1.
	                        if(outputInverter==0 && outputBypass==0){
	                        	Output.setTextKeepState("Output: OFF");
	                        	imgExtended.setImageResource(R.drawable.scheme7);
	                        }
	                       
	                       // -------- Entrada Monofasica o Trifasica --------
	                        if(singlePhase==1) bSingleEntrada=true;
	                        if(threePhase==1) bSingleEntrada=false;
	                       
	                        // Bit 2 of register 0x49 marks maintenance bypass; it is only checked
	                        // while the output is on bypass.
	                        if(outputBypass==1) { 
	                        	Output.setTextKeepState(getString(R.string.output)+": Bypass");
	                        	int bypassManteniment=ModBus.getBit(adr49L, 2);
	                        	if(bypassManteniment==1) {
	                        		Output.setTextKeepState(getString(R.string.output)+": Bypass Manteniment");
	                        		imgExtended.setImageResource(R.drawable.scheme5); 
	                        	}
	                        }
	                        if(outputInverter==1)
	                        	Output.setTextKeepState(getString(R.string.output)+": "+getString(R.string.inverter));
	                        if(inverter==0)
	                        	Inverter.setTextKeepState(getString(R.string.inverter)+": OFF");
	                        else Inverter.setTextKeepState(getString(R.string.inverter)+": ON");
	                        
	                        if(rectifier==0)
	                        	txtRectifier.setTextKeepState(getString(R.string.rectifier)+": OFF");
	                        else txtRectifier.setTextKeepState(getString(R.string.rectifier)+": ON");
	                        
	                        
	                        //****ALARM ACTIVE OR NOT*******
							
							if(alarms==1) {
								// Bit 6 of the low status byte drives the alarm path: while
								// activealarm is true, cases 7 and 11 send the cycle to the alarm
								// frame at index 12.
								btnAlarm.setEnabled(true);
								btnAlarm.setBackgroundResource(R.drawable.alarmes);
								Toast.makeText(getApplicationContext(),getString(R.string.activeAlarms),Toast.LENGTH_SHORT).show();
								activealarm=true;
							}
							else 
							{
								btnAlarm.setEnabled(false);
								btnAlarm.setBackgroundResource(R.drawable.alarmesoff);
								
								// Alarmes is reset only on the change from active to inactive, so
								// the text collected by case 12 stays until the bit clears.
								if(activealarm){
									activealarm=false;
									Alarmes="";
								}
							}
	                        
	
							//****ECO MODE ACTIVE OR NOT*******
							if(ecoMode==0) imgEcoMode.setVisibility(View.INVISIBLE); //eco mode desactivat
							else imgEcoMode.setVisibility(View.VISIBLE); 								//eco mode activat
							
                        }
                        break;
/*******************************************************************INPUT****************************************************************************************************/
                        case 2:	//inputs
                        
                    		// Seven registers are asked for (0x10 to 0x16), so a correct reply has
                    		// 14 data bytes; registers 0 to 3 hold the voltages and register 6 is
                    		// shown in Hz.
                    		if(numBytes==14){	//assegurem que sempre siguin la mateixa info si no algo ha fallat
                        		int l1l2=getAdressValue( valorsReals,0);
                        		int l2l3=getAdressValue( valorsReals,1);
                        		int l1l3=getAdressValue( valorsReals,2);	 
                        		int l1n=getAdressValue( valorsReals,3);	
                        		int hz=getAdressValue( valorsReals,6);
                        		
                        		if(bSingleEntrada) txtL1Entrada.setTextKeepState(ResultatToString(l1n,"0.1V")); //forcem la lectura de l'entrada segons el tipus seleccionat
                        		else{
                        			txtL1Entrada.setTextKeepState(ResultatToString(l1l2,"0.1V"));
     	                             txtL2Entrada.setTextKeepState(ResultatToString(l2l3,"0.1V"));
     	                             txtL3Entrada.setTextKeepState(ResultatToString(l1l3,"0.1V"));      	                             
                        		}
                        		
                        		txtHz.setTextKeepState(ResultatToString(hz,"0.1Hz"));
                        		
                            }
                        break;
/*******************************************************************OUTPUT**************************************************************************************************/
                        case 3://output
                        
                        	// Three registers give 6 data bytes, one voltage per output line, in
                        	// tenths of a volt.
                        	if(numBytes==6){
                        		int l1output=getAdressValue( valorsReals,0);
                        		int l2output=getAdressValue( valorsReals,1);
                        		int l3output=getAdressValue( valorsReals,2);          		
                        		txtL1Sortida.setTextKeepState(ResultatToString(l1output,"0.1V"));
                        		
                        		if(!bSingleSortida){	//depenen del tipus de sortida
                        			txtL2Sortida.setTextKeepState(ResultatToString(l2output,"0.1V"));
                        			txtL3Sortida.setTextKeepState(ResultatToString(l3output,"0.1V"));}
                        	}
                       	
                        break;
/*******************************************************************OUTPUT LOAD LEVEL PERCENTATGE*******************************************************************************/
                        case 4:	//Load level percentatge
                        	// Compares references: ultimEnviat holds the very string from mainAddr
                        	// when that frame was sent last, so this only decodes when the last
                        	// frame was the load-level request.
                        	if (ultimEnviat==mainAddr[4]){
                        		int l1OutputLevel=getAdressValue( valorsReals,0);
                        		L1pcent.setTextKeepState(ResultatToString(l1OutputLevel,"0.1%"));                        		
                        		// The bar takes whole percent: 853 tenths show as '85.3 %' in text
                        		// and 85 on the bar.
                        		progressBarL1.setProgress((int)Math.floor(l1OutputLevel*0.1));
                        		if(!bSingleSortida)
                        		{
                        		
	                        		int l2OutputLevel=getAdressValue( valorsReals,1);
	                        		L2pcent.setTextKeepState(ResultatToString(l2OutputLevel,"0.1%"));	        		
	                        		progressBarL2.setProgress((int)Math.floor(l2OutputLevel*0.1));
	                        		int l3OutputLevel=getAdressValue( valorsReals,2);
	                        		L3pcent.setTextKeepState(ResultatToString(l3OutputLevel,"0.1%"));	        		
	                        		progressBarL3.setProgress((int)Math.floor(l3OutputLevel*0.1));
                        		}
                        	}  
                        break;
/*******************************************************************BATTERY****************************************************************************************************/                      
                        case 5:	//basics
                        
                        	// Register 0 is shown as whole degrees and register 2 is the charge
                        	// percentage for drawBatteryLevel; register 1 is not read.
                        	int batteryTemp=getAdressValue( valorsReals,0);	//battery temp
                        	
                        	txtBatteryTemperatureValue.setTextKeepState(Integer.toString(batteryTemp)+" ºC");
                        	
                        	int batteryLevel=getAdressValue( valorsReals,2);	//battery level
                        	drawBatteryLevel(batteryLevel);
                        	
                        break;
/*******************************************************************DATETIME****************************************************************************************************/                                      
                        case 6:	//Basics:DATETIME
                        	// Needs all four registers, 16 hex characters: register 0 is hours and
                        	// minutes, 1 holds the seconds and the weekday, 2 the day and month,
                        	// and 3 the year, each read as decimal digits.
                        	if(valorsReals.length()>=16){
	                        	String hourMinute=valorsReals.substring(0, 4);
	                        	String month=valorsReals.substring(8, 12);
	                        	String year=valorsReals.substring(12, 16);
	                        	txtTime.setTextKeepState(ResultatToHoresMinuts(hourMinute));
	                        	txtMonth.setTextKeepState(ResultatToDiaMes(month));
	                        	// The weekday is the single hex digit at position 7, the low digit
	                        	// of the second register: 0 is Sunday and 1 Monday, as the sync
	                        	// writes it, while Setmana starts on Monday.
	                        	txtDay.setTextKeepState(Setmana.elementAt((Integer.parseInt(valorsReals.substring(7, 8))+6)%7)+", ");
	                        	txtYear.setTextKeepState(year);
                        	}
                        break;
/*******************************************************************CONFIG****************************************************************************************************/ 
                        case 7: //Config                           
                    		// Register 0x5C is the one the start and stop frames write; nonzero
                    		// means started, so the toggle is set back here after a cancelled or
                    		// refused switch.
                    		if (getAdressValue( valorsReals,0)==0) btnStartStopInverter.setChecked(false);
						    else btnStartStopInverter.setChecked(true);
						    
                    		dialeg=true;
                    		//GoToNextTrama - ASK OTHER ADRESSES 
                   		if(Serialnumber!=""){	//se ha demanat serial number i soft
                   			
	                    		if (activealarm){ 
									bSequencialOrder=false;
									numpeticio=kAlarma;
	                    		}
	                    		else{
									if (requestAdvanced)
									{		                    			
					    				bSequencialOrder=false;
					    				numpeticio=chooseAdvancedTramaAdress();
	                    			}
	                   			}
               			}
                       		
                      break;
/*******************************************************************NSERIE****************************************************************************************************/ 
                    case 8: //Nº Serie
                       		// Frames 8 to 11 are text: each reply is turned into ASCII two hex
                       		// digits per character.
                       		Serialnumber=convertirASCII(valorsReals);
                       		
                    break;
/*******************************************************************VERSION****************************************************************************************************/                      		
                    
                       case 9: //SW Ver
                       	    Software = convertirASCII(valorsReals);                       			
                			
                       break;
/*******************************************************************NICKNAME***************************************************************************************************/ 
                       case 10: //Nickname
                    	   Nickname = convertirASCII(valorsReals);
	                    	// The info button is enabled only once the nickname reply arrives,
	                    	// after frames 8 and 9 have been read in order.
	                    	btnInfo.setEnabled(true);
	        				btnInfo.setImageResource(R.drawable.inf);
	        			break;
/*******************************************************************REVISIO***************************************************************************************************/ 
	                   case 11: //Revisió 
	                	   
	                	   MCUsoftware = convertirASCII(valorsReals);
	                	   
	                	   // Without an alarm the cycle returns to status or to the advanced
	                	   // group; with one it goes on to frame 12 by the sequential step.
	                	   if(!activealarm){	//depende de si ha de ir por alarma o por actualizar valores
	                		   if(!requestAdvanced){
	                			   bSequencialOrder=false;
	                			   numpeticio=1;
	                		   	}
	                		   else{
	                			bSequencialOrder=false;
	                			numpeticio=chooseAdvancedTramaAdress();
	                		   }
	                	   }
	                        
	   	            break;  
/*******************************************************************ALARMES***************************************************************************************************/ 
	                   case 12: //Alarmes Status extended table
	                			// Each of the five alarm registers is checked against the map with
	                			// its number 1 to 5, and the text builds up in Alarmes, which the
	                			// alarm button later splits on '?' into list rows.
	                			Alarmes=map.comprovaAlarmes(valorsReals.substring( 0, 4),Alarmes,1,getApplicationContext());
	                			Alarmes=map.comprovaAlarmes(valorsReals.substring( 4, 8),Alarmes,2,getApplicationContext());
	                			Alarmes=map.comprovaAlarmes(valorsReals.substring( 8,12),Alarmes,3,getApplicationContext());
	                			Alarmes=map.comprovaAlarmes(valorsReals.substring( 12,16),Alarmes,4,getApplicationContext());
	                			Alarmes=map.comprovaAlarmes(valorsReals.substring( 16,20),Alarmes,5,getApplicationContext());
	                			btnAlarm.setVisibility(View.VISIBLE);
	                				                			
	                			if(!requestAdvanced){
	                				bSequencialOrder=false;
	                				numpeticio=1;
			                	}
			                	else{
			                		bSequencialOrder=false;
			                		numpeticio=chooseAdvancedTramaAdress();
			                	}
	                	    break;	                   
/*******************************************************************Rectifier Parameters ADVANCED***************************************************************************************************/ 
		                   case 13: //advanced parametres
		                	   
		                	   // Each advanced reply is decoded only while the chosen group still
		                	   // matches; the jump below runs in either case and sends the cycle
		                	   // on.
		                	   if(requestAdvancedType==0){		                	  
			                			//cada substring son 4 posicions es a dir, el valor d'un registre en hex ex: "43B4" o "4358"
			                		ResultatToAdvancedData(0,valorsReals.substring( 0, 4));
			                		ResultatToAdvancedData(1,valorsReals.substring( 4, 8));
			                		ResultatToAdvancedData(2,valorsReals.substring( 8, 12));
			                		ResultatToAdvancedData(3,valorsReals.substring( 12, 16));
			                		ResultatToAdvancedData(4,valorsReals.substring( 16, 20));
			                		ResultatToAdvancedData(5,valorsReals.substring( 20, 24));
			                		ResultatToAdvancedData(6,valorsReals.substring( 24, 28));
			                		ResultatToAdvancedData(7,valorsReals.substring( 28, 32));
			                		ResultatToAdvancedData(8,valorsReals.substring( 32, 36));	                			
			                		ResultatToAdvancedData(9,valorsReals.substring( 36, 40));
			                		ResultatToAdvancedData(10,valorsReals.substring( 40, 44));
		                	   }
		                	   
		                			if(!requestAdvanced){
		                				Log.v("","no advanced");
		                				bSequencialOrder=false;
		                				numpeticio=1;
				                	}
				                	else{
										bSequencialOrder=false;
										numpeticio=chooseAdvancedTramaAdress();
				                	}
		                			
		                	    break;		
/*******************************************************************Batteries ADVANCED***************************************************************************************************/ 	                   
		                   case 14: //advanced bateries
		                	   
		                	   // Registers 6 and 7 of this frame are skipped: indices 6 to 8 take
		                	   // registers 8, 9 and 10 (characters 32 to 44).
		                	   if(requestAdvancedType==1){	                
			                		
			                		ResultatToAdvancedData(0,valorsReals.substring(0, 4));//positive battery voltage
			                		ResultatToAdvancedData(1,valorsReals.substring(4, 8));//negative battery voltage
			                		ResultatToAdvancedData(2,valorsReals.substring(8, 12));//positive chargin bat current
			                		ResultatToAdvancedData(3,valorsReals.substring(12, 16));//negative char bat cur
			                		ResultatToAdvancedData(4,valorsReals.substring(16, 20));//positive discharg cur
			                		ResultatToAdvancedData(5,valorsReals.substring(20, 24));//negtive discharge cur		                			
			                		ResultatToAdvancedData(6,valorsReals.substring(32, 36));//battery temp
			                		ResultatToAdvancedData(7,valorsReals.substring(36, 40));//back up time
			                		ResultatToAdvancedData(8,valorsReals.substring(40, 44));//battery charge
		                	   }
			                		if(!requestAdvanced){
			                			Log.v("","no advanced");
			                			bSequencialOrder=false;
			                			numpeticio=1;
					                }
					                else{
										bSequencialOrder=false;
										numpeticio=chooseAdvancedTramaAdress();
					                }
			                		
			                	    break;
/*******************************************************************Input (Rectifier) ADVANCED***************************************************************************************************/ 
		                   case 15: //advanced rectificador, primera part
		                	   
		                	   // Twenty-four registers arrive: indices 0 to 9 take registers 0 to
		                	   // 9, registers 10 to 12 are skipped, and indices 10 to 20 take
		                	   // registers 13 to 23.
		                	   if(requestAdvancedType==2){
			                		ResultatToAdvancedData(0,valorsReals.substring(0, 4));
			                		ResultatToAdvancedData(1,valorsReals.substring(4, 8));
			                		ResultatToAdvancedData(2,valorsReals.substring(8, 12));
			                		
			                		ResultatToAdvancedData(3,valorsReals.substring( 12, 16));//l1-n
			                		ResultatToAdvancedData(4,valorsReals.substring( 16, 20));
			                		ResultatToAdvancedData(5,valorsReals.substring( 20, 24));
			                		
			                		ResultatToAdvancedData(6,valorsReals.substring( 24, 28));//freq
			                		
			                		ResultatToAdvancedData(7,valorsReals.substring( 28, 32));//current l1 line
			                		ResultatToAdvancedData(8,valorsReals.substring( 32, 36));
			                		ResultatToAdvancedData(9,valorsReals.substring( 36, 40));
			                		
			                		ResultatToAdvancedData(10,valorsReals.substring( 52, 56));//l1 apparent power
			                		ResultatToAdvancedData(11,valorsReals.substring( 56, 60));//l2 apparent power
			                		ResultatToAdvancedData(12,valorsReals.substring( 60, 64));//l3 apparent power
			                		ResultatToAdvancedData(13,valorsReals.substring( 64, 68));//apparent p total
			                		
			                		ResultatToAdvancedData(14,valorsReals.substring( 68, 72));//l1 active power
			                		ResultatToAdvancedData(15,valorsReals.substring( 72, 76));//l2 active
			                		ResultatToAdvancedData(16,valorsReals.substring( 76, 80));//l3 active
			                		ResultatToAdvancedData(17,valorsReals.substring( 80, 84));//active tot
			                		
			                		ResultatToAdvancedData(18,valorsReals.substring( 84, 88));//pf1
			                		ResultatToAdvancedData(19,valorsReals.substring( 88, 92));//pf2
			                		ResultatToAdvancedData(20,valorsReals.substring( 92, 96));//pf3
			                	   }	                		
		                	// No jump here: bSequencialOrder is still true, so the next tick sends
		                	// frame 16, the second part of the same group.
		                	break;
		                   case 16: //advanced rectificador, segona part
		                		if(requestAdvancedType==2){
						                // Of the 14 registers of the second frame only 0, 1, 8 and
						                // 13 are kept, as indices 21 to 24.
						                ResultatToAdvancedData(21,valorsReals.substring( 0, 4));//positive dc bus
						                ResultatToAdvancedData(22,valorsReals.substring( 4, 8));//negative dc bus
						                ResultatToAdvancedData(23,valorsReals.substring( 32, 36));//rect heatsink temp
						                ResultatToAdvancedData(24,valorsReals.substring( 52, 56));//total input load
	                		}
			                		
			                	if(!requestAdvanced)
				                {							
			                			bSequencialOrder=false;
										numpeticio=1;
				                }
				                else{
				                	bSequencialOrder=false;
					                numpeticio=chooseAdvancedTramaAdress();
				                }
		                	break;
/*******************************************************************INVERSOR_POWER_FACTOR ADVANCED***************************************************************************************************/ 
		                   case 17: //advanced ondulador, primera part
		                	   
		                	   if(requestAdvancedType==3){	                		
			                		ResultatToAdvancedData(0,valorsReals.substring( 0, 4));
			                		ResultatToAdvancedData(1,valorsReals.substring( 4, 8));
			                		ResultatToAdvancedData(2,valorsReals.substring( 8, 12));
			                		ResultatToAdvancedData(3,valorsReals.substring( 12, 16));
			                	}	                		
		                	// No jump here either: the next tick sends frame 18, whose single
		                	// register becomes index 4.
		                	break;
		                   case 18: //advanced ondulador, segona part
		                		if(requestAdvancedType==3){
		                			ResultatToAdvancedData(4,valorsReals.substring( 0, 4));//heatsink temp
		                		}
					                
					            if(!requestAdvanced){
					            	bSequencialOrder=false;
					            	numpeticio=1;
					            }					                
					            else{
					                bSequencialOrder=false;
					                numpeticio=chooseAdvancedTramaAdress();
					            }
		                	break;	
		                	
/*******************************************************************BYPASS ADVANCED***************************************************************************************************/ 
		                   case 19: //advanced bypass
		                	   
		                	   // Seven registers map one to one onto indices 0 to 6.
		                	   if(requestAdvancedType==4){		                	 
			                		ResultatToAdvancedData(0,valorsReals.substring( 0, 4));
			                		ResultatToAdvancedData(1,valorsReals.substring( 4, 8));
			                		ResultatToAdvancedData(2,valorsReals.substring( 8, 12));
			                		ResultatToAdvancedData(3,valorsReals.substring( 12, 16));//freq
			                		ResultatToAdvancedData(4,valorsReals.substring( 16, 20));//current l1
			                		ResultatToAdvancedData(5,valorsReals.substring( 20, 24));
			                		ResultatToAdvancedData(6,valorsReals.substring( 24, 28));					                
			                	}		                		
		                		
					            if(!requestAdvanced){
					            	bSequencialOrder=false;
					            	numpeticio=1;
					            }					                
								else{
									bSequencialOrder=false;
					                numpeticio=chooseAdvancedTramaAdress();
								}
		                	break;	                	
		                	
/*******************************************************************SORTIDA ADVANCED***************************************************************************************************/ 
		                   case 20: //advanced sortida
		                	   
		                	   // Twenty-five registers map one to one onto indices 0 to 24;
		                	   // ResultatToAdvancedData drops the three Reserved ones, 7 to 9,
		                	   // leaving 22 entries in data.
		                	   if(requestAdvancedType==5){		                	 
			                		ResultatToAdvancedData(0,valorsReals.substring( 0, 4));
			                		ResultatToAdvancedData(1,valorsReals.substring( 4, 8));
			                		ResultatToAdvancedData(2,valorsReals.substring( 8, 12));
			                		ResultatToAdvancedData(3,valorsReals.substring( 12, 16));//freq
			                		ResultatToAdvancedData(4,valorsReals.substring( 16, 20));//current l1
			                		ResultatToAdvancedData(5,valorsReals.substring( 20, 24));
			                		ResultatToAdvancedData(6,valorsReals.substring( 24, 28));
			                		ResultatToAdvancedData(7,valorsReals.substring( 28, 32));//reserved
			                		ResultatToAdvancedData(8,valorsReals.substring( 32, 36));
			                		ResultatToAdvancedData(9,valorsReals.substring( 36, 40));		
			                		ResultatToAdvancedData(10,valorsReals.substring( 40, 44));//apparent power
			                		ResultatToAdvancedData(11,valorsReals.substring( 44, 48));
			                		ResultatToAdvancedData(12,valorsReals.substring( 48, 52));
			                		ResultatToAdvancedData(13,valorsReals.substring( 52, 56));//totalapparent power
			                		ResultatToAdvancedData(14,valorsReals.substring( 56, 60));//active p
			                		ResultatToAdvancedData(15,valorsReals.substring( 60, 64));
			                		ResultatToAdvancedData(16,valorsReals.substring( 64, 68));
			                		ResultatToAdvancedData(17,valorsReals.substring( 68, 72));//total active p
			                		ResultatToAdvancedData(18,valorsReals.substring( 72, 76));//pf
			                		ResultatToAdvancedData(19,valorsReals.substring( 76, 80));
			                		ResultatToAdvancedData(20,valorsReals.substring( 80, 84));
			                		ResultatToAdvancedData(21,valorsReals.substring( 84, 88));//loadlevel
			                		ResultatToAdvancedData(22,valorsReals.substring( 88, 92));
			                		ResultatToAdvancedData(23,valorsReals.substring( 92, 96));
			                		ResultatToAdvancedData(24,valorsReals.substring( 96, 100));//loadlevel total								                
			                	}		                		
		                		
					            if(!requestAdvanced){
					            	bSequencialOrder=false;
					            	numpeticio=1;
					            }					                
								else{
									bSequencialOrder=false;
					                numpeticio=chooseAdvancedTramaAdress();
								}
		                	break;
		                	
		                // Reply to the frame sent by presetRegister, which sets numpeticio to 21;
		                // polling resumes at the status frame.
		                case 21: //resposta d'un preset
		                	bSequencialOrder=false;
		                	numpeticio=1;
		                	break;
                      default:
                    break;
                    }	
                		}						//del switch (numpeticio)
                		
                		else{ //bCustomList
                			
            				// Custom mode: numpeticio indexes data, whose titles are the request
            				// frames, and each register of the reply becomes one entry titled with
            				// its register address plus one.
            				if(data.size()>0 && numpeticio<data.size()){	
                			for(int i =0; i<(numBytes/2);i++){ //cada registre de la resposta son 2 bytes
                				// The start register comes from characters 4 to 8 of the frame
                				// sent: for '010300470003' it is 0x0047, 71, shown as 72, and the
                				// next two registers as 73 and 74.
                				String adressa=ultimEnviat.substring(4,8);
                    			int intAdress = Integer.parseInt(adressa,16);
                    			intAdress+=1;
                    			Log.e("", "adresa:"+intAdress);
                    			String valors = valorsReals.substring((i*4), (i*4)+4);
		                		
		                			AdvancedData singleData=new AdvancedData();
		            				singleData.peticioPare=numpeticio;
		            				singleData.offset=i;
		            				int realAdressValue=intAdress+i;
		            				if(i==0) singleData.title=intAdress+"";
		            				else    singleData.title=realAdressValue+"";
		            				
		            				
									// showCustomType picks the display: 0 raw hex, 1 16-digit
									// binary, 2 unsigned decimal, 3 ASCII, 4 signed 16-bit; other
									// values fall back to hex.
									switch(showCustomType){
										case 0: singleData.value=valors;
												break;
										case 1: singleData.value=HexToBinary(valors);
												break;
										case 2: singleData.value=HexToDecimal(valors);
												break;
										case 3: singleData.value=HexToAscii(valors);
												break;
										case 4: singleData.value=HexToSigned(valors);
												break;
								
										default:singleData.value=valors;
												break;
									}
		            				
		            				//si es menor s'afegeix, si no es substitueix la posicio
		            				if(dataCustomShow.size()<=customCount){
		            					dataCustomShow.add(singleData);
		            				}else { 
		            					dataCustomShow.set(customCount, singleData);
		            					
		            				}
		            				// customCount runs across all replies of one pass over data
		            				// and is reset by runnable when it wraps to index 0, so the
		            				// shown list keeps the same order on every pass.
		            				customCount++;               				
                				}
                			}
                		}
                		
                	} else
                	 {
                		// A failed CRC is only logged; the tick below still runs, so with
                		// bSequencialOrder true the bad reply is skipped rather than asked for
                		// again.
                		if (!equalCRC) Log.e("","ERROR CRC numpeticio "+numpeticio+" "+ultimEnviat);
                		
                		if(readBuf[1]==(byte)0x83){
                			
                		}
                	 }
                	
                	// Polling is driven by replies: the next request is scheduled kMilisegons
                	// after each processed reply. It is scheduled only while actualitzaDades is
                	// true. Paths that break out of this case earlier schedule nothing. A repeated
                	// reply (the first frame is sent more than once) replaces the pending tick, so
                	// only one request chain runs.
                	mHandler.removeCallbacks(runnable);
                	mHandler.postDelayed(runnable, kMilisegons);
                	
                }
                break;
            case MESSAGE_DEVICE_NAME:
                //Guardare el nom del dispositiu connectat
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                // Only the device name is shown here; the connection state itself is tracked
                // through MESSAGE_STATE_CHANGE.
                Toast.makeText(getApplicationContext(),
                               "Connected to: " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();  
                btnOnOff.setBackgroundResource(R.drawable.btnon);
                break;
            case MESSAGE_TOAST:
                // Every MESSAGE_TOAST shows the lost-connection text; no text is read from the
                // message.
                Toast.makeText(getApplicationContext(),
                		getString(R.string.lostConnection), Toast.LENGTH_SHORT).show();
                
                break;
            }
        }
    };
    
    /** The Menu Item it is the configurable button top right of the app */
    private MenuItem mMenuItemConnect;
    
    /** The on create. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      //Orientació
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.main);
        
        //-------DENSITY Detection--------
        Display display = getWindowManager().getDefaultDisplay();
    	// Screen size in dp, which is only logged: pixels divided by density, so 1920 px at
    	// density 2.0 is 960 dp.
    	DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpiHeight = outMetrics.heightPixels / density;
    	float dpWidth = outMetrics.widthPixels / density;
    	
    	Log.v("","densitiy:"+density);
		Log.v("","h:"+dpiHeight+" w:"+dpWidth);

        // Created with mHandlerBT as the receiver of its state changes and received bytes; the
        // field is static, so each onCreate replaces it.
        mSerialService = new BluetoothCommandService(this, mHandlerBT);
        imgConnected = (ImageView) findViewById(R.id.imgData);
        textConnected = (TextView) findViewById(R.id.txtBluetoothStatus);
        textConnectionStatus = (TextView) findViewById(R.id.txtDataStatus);
        // ---- Agafem l'imatge del logo i configurem l'acció al punxar -----
        
	        imgLogoBrilezo =  (ImageView) findViewById(R.id.imgLogoBrilezo);
	        imgLogoBrilezo.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
	              startActivity(browserIntent);
	           }
	        });
	        
	        imgLogoCube3 =  (ImageView) findViewById(R.id.imgSLCCube3);
	        imgLogoCube3.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://catalog.vendor.example/en-professional/ups/slc-cube3"));
	              startActivity(browserIntent);
	           }
	        });
        // -----------------------------------------------------------------------
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
       
        // --- On/Off button ---
        btnOnOff = (Button) findViewById(R.id.btnOnOff);
       
        
        // --- Custom List button -----------------------------------------------------------------
        btnCustomList=(Button)findViewById(R.id.btnCustomList);
        // Enabled again by STATE_CONNECTED and disabled by STATE_NOT_CONNECTED.
        btnCustomList.setEnabled(false);
        btnCustomList.setBackgroundResource(R.drawable.customoff);
         btnCustomList.setOnClickListener(
				new View.OnClickListener(){			 
					public void onClick(View v) {
						requestAdvanced=false;//controlo q al tornar no es faci una demo per advanced
						Intent customList = new Intent(Main.this, CustomListActivity.class);
						startActivity(customList);
					}			
				}	
		);
         // ----------------------------------------------------------------------
        
        // --- Views written by handleMessage ---
        imgExtended = (ImageView) findViewById(R.id.imgExtended);
        Output = (TextView) findViewById(R.id.txtOutput);
        Inverter = (TextView) findViewById(R.id.txtInverter);
        txtRectifier = (TextView) findViewById(R.id.txtRectifier);
        imgEcoMode = (ImageView) findViewById(R.id.imgEcoMode);
        txtL1Entrada = (TextView) findViewById(R.id.txtL1Entrada);
        txtL2Entrada = (TextView) findViewById(R.id.txtL2Entrada);
        txtL3Entrada = (TextView) findViewById(R.id.txtL3Entrada);
        txtHz = (TextView) findViewById(R.id.txtHz);
        txtL1Sortida = (TextView) findViewById(R.id.txtL1Sortida);
        txtL2Sortida = (TextView) findViewById(R.id.txtL2Sortida);
        txtL3Sortida = (TextView) findViewById(R.id.txtL3Sortida);
        L1pcent = (TextView) findViewById(R.id.txtProgressBarL1Value);
        L2pcent = (TextView) findViewById(R.id.txtProgressBarL2Value);
        L3pcent = (TextView) findViewById(R.id.txtProgressBarL3Value);
        progressBarL1 = (ProgressBar) findViewById(R.id.progressBarL1);
        progressBarL2 = (ProgressBar) findViewById(R.id.progressBarL2);
        progressBarL3 = (ProgressBar) findViewById(R.id.progressBarL3);
        txtBatteryTemperatureValue = (TextView) findViewById(R.id.txtBatteryTemperatureValue);
        imgBatteryLevel = (ImageView) findViewById(R.id.imgBateria);
        txtBatteryChargeValue = (TextView) findViewById(R.id.txtBatteryChargeValue);
        txtTime = (TextView) findViewById(R.id.Horesm);
        txtMonth = (TextView) findViewById(R.id.Textmes);
        txtDay = (TextView) findViewById(R.id.textDia);
        txtYear = (TextView) findViewById(R.id.txtYear);
        // The map is what case 12 uses to turn alarm register bits into text.
        map = new ModbusRegisterMap();
        // Setmana starts at Monday, so the date case's shift by six modulo seven turns device
        // weekday 0 into index 6 (Sunday) and 1 into index 0 (Monday).
        Setmana.add(getString(R.string.Monday));
        Setmana.add(getString(R.string.Twesday));
        Setmana.add(getString(R.string.Wednesday));
        Setmana.add(getString(R.string.Thursday));
        Setmana.add(getString(R.string.Friday));
        Setmana.add(getString(R.string.Saturday));
        Setmana.add(getString(R.string.Sunday));
        
        // --- Info button, enabled once the identity is read ---
        btnInfo = (ImageView) findViewById(R.id.info);
        // Stays disabled until case 10 enables it, so Info opens with the identity strings already
        // read.
        btnInfo.setEnabled(false);
        btnInfo.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent info = new Intent(Main.this, Info.class);
        		info.putExtra("serialnumber", Serialnumber);
        		info.putExtra("software", Software);
        		info.putExtra("nickname", Nickname);
        		info.putExtra("mcu", MCUsoftware);
        		// REQUEST_INFO has no case in onActivityResult, so returning only sets
        		// actualitzaDades back to true.
        		startActivityForResult(info, REQUEST_INFO);
        	}
        });
        
        // --- Alarm button and the list of active alarms ---
        alarmLayout = (RelativeLayout) findViewById(R.id.alarmLayout);
        mainListView = (ListView) findViewById(R.id.mainListView);
        btnAlarm = (Button) findViewById(R.id.alarm);
        btnAlarm.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// A new adapter is built from Alarmes on each click, one row per '?'-separated
        		// piece; String.split drops a trailing empty piece.
        		listAdapter = new ArrayAdapter<String>(Main.this, R.layout.simplerow, R.id.rowTextView, Alarmes.split("\\?"));
        		mainListView.setAdapter(listAdapter);
        		alarmLayout.setVisibility(View.VISIBLE);
        	}
        });
        Button btnAlarmsBack = (Button) findViewById(R.id.btnAlarmsBack);
        btnAlarmsBack.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		alarmLayout.setVisibility(View.GONE);
        	}
        });
        
        // --- Advanced list and configuration buttons ---
        btnAdvancedList = (Button) findViewById(R.id.btnAdvancedList);
        btnAdvancedList.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Started without a request code, so returning from it does not pass through
        		// onActivityResult.
        		startActivity(new Intent(Main.this, AdvancedListActivity.class));
        	}
        });
        btnConfig = (Button) findViewById(R.id.btnConfig);
        btnConfig.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Returning with RESULT_OK triggers the date and time sync in onActivityResult.
        		startActivityForResult(new Intent(Main.this, ConfigActivity.class), REQUEST_DATE_TIME_SYNC);
        	}
        });
        
        // --- Inverter start/stop, confirmed by the user first ---
        btnStartStopInverter = (ToggleButton) findViewById(R.id.btnStartStopInverter);
        btnStartStopInverter.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent confirm = new Intent(Main.this, confSwitchOn.class);
        		// The toggle has already flipped when onClick runs, so checked asks to switch on
        		// and unchecked to switch off; the request code then chooses the write frame in
        		// onActivityResult.
        		startActivityForResult(confirm, btnStartStopInverter.isChecked() ? REQUEST_SWITCH_ON : REQUEST_SWITCH_OFF);
        	}
        });
         
        // Without an adapter only the dialog is shown; the activity stays open.
        if (mBluetoothAdapter == null) {
             finishDialogNoBluetooth();
        }
    }
    
   
    @Override
    public void onStart(){
		super.onStart();
            // Cleared at every start so that onResume can offer to enable Bluetooth again.
            mEnablingBT = false;
    }
   
    
    /** 
     * Click connect option.
     *
     * @param v the view
     */
    public void clickConnect(View v)
    {
    	// Toggles on conectado, which a chosen device sets true at once and STATE_CONNECTED
    	// confirms.
    	if (conectado)
    	{
    		Log.v("","disconnect");
    		bluetoothDisconnect();
    	}
    	else{
    		Log.v("","connect");
    		bluetoothConnect();
    	}
    }
    
    /** True si la activitat està connectant (enable). */
    private boolean mEnablingBT;
   
    /**
     * Detectem se el bluetooth está activat o no.
     */
    @Override
    public synchronized void onResume() {
            super.onResume();
            // While an enable request is pending the prompt is not shown again; the service is
            // started whenever it reports STATE_NONE.
            if(!mEnablingBT){ // Si el BT no s'està activan: 
                    if ( (mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled()) ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.alert_dialog_turn_on_bt)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.alert_dialog_warning_title)
                            .setCancelable( false )
                            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    // Marked as pending before the system enable screen starts, so
                                    // onResume does not prompt again while that request is open.
                                    mEnablingBT=true;
                                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                            }
                    })
                            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    finishDialogNoBluetooth();
                            }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    }

                    if(mSerialService != null) {
                            if( mSerialService.getState() == BluetoothCommandService.STATE_NONE) {
                            mSerialService.start();
                            }
                    }
            }
    }
    
    /** Shows a dialog telling that Bluetooth is not available. */
    public void finishDialogNoBluetooth(){
            // Only shows an information dialog; its OK button just closes it and the activity
            // keeps running.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage( R.string.alert_dialog_no_bt )
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.app_name)
                    .setCancelable( false )
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                    }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }   

    @Override
    public void onDestroy(){
            super.onDestroy();
            // The Bluetooth service is stopped along with the activity.
            if(mSerialService != null) mSerialService.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	//Funció per afegir opcions al menú de l'app 
            getMenuInflater().inflate(R.menu.serialmodbus_menu, menu);
            // The second menu item is taken as the connect item; handleMessage retitles it on
            // state changes.
            mMenuItemConnect = menu.getItem(1);
            if (conectado){
            	mMenuItemConnect.setTitle(R.string.disconnect);
            }else mMenuItemConnect.setTitle(R.string.connect);
            return true;
    }

    /** Bluetooth Connect Method. */
    private void bluetoothConnect(){
    	// DeviceListActivity returns the chosen address to onActivityResult under
    	// REQUEST_CONNECT_DEVICE.
    	Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }
    
    private void bluetoothDisconnect(){
    	
    	// Only acts when connected: stop followed by start restarts the service, and primeratrama
    	// is set so the first frame of the next connection gets the double send and retry again.
    	if (getConnectionState() == BluetoothCommandService.STATE_CONNECTED) {  	
    		conectado=false;
    		mSerialService.stop();
	    	mSerialService.start();
	    	textConnectionStatus.setText("");
    		primeratrama=true;
    	}
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.cube:
                	Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://catalog.vendor.example/en-professional/ups/slc-cube3"));
      			  	startActivity(browserIntent2);
                    return true;
                case R.id.connect:                    
                    // STATE_NONE means no link, so the item connects; any other state calls
                    // bluetoothDisconnect, which does nothing unless connected.
                    if( getConnectionState() == BluetoothCommandService.STATE_NONE ) {
                    	bluetoothConnect();
                        return true;
                    }                    
                    else {
                    	bluetoothDisconnect();
                    }
                    return true;
                case R.id.Web: 
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
			  		startActivity(browserIntent);
                    return true;
                case R.id.salir:{
                		System.exit(1);
                        return true;
                }
            }
            return false;
    }

    /**
     * Obté l'estat de connexió de la connexió serial
     * @return the connection state
     */
    public int getConnectionState() {
            return mSerialService.getState();
    }

    /**
     * Comprovem la resposta del slave.
     */
    public void checkResponse(){
    	
    	Log.e("","-check");
		// Called 400 ms after each frame but the first; unless the service reports a complete
		// reply, the last frame is sent again, and that send schedules another check, so an
		// unanswered frame is repeated every 400 ms.
		if(mSerialService.contestacioRebuda() && mSerialService.rebutFinal) 
		{
			Log.v("","contestacio rebuda");	
		}else { 
			Log.e("","no rebuda contestacio");
			enviaBytes(ultimEnviat,true); 
		}
    }
    
    /**
     * EnviaBytes. escriu la cadena en el Serial
     *
     * @param text the text
     * @param b the b
     */
    public void enviaBytes(String text,boolean b){
    	
        // Does nothing while conectado is false. With b true the frame is kept in ultimEnviat for
        // resends, the load-level check and the custom address parsing.
        if (conectado) { 
        	if(b) ultimEnviat=text;		//per quan diem q no hem d'actualitzar el missatge enviat.
        		
        	Log.v("","-Envia:"+text);
        	// The CRC is computed over the frame bytes, its two bytes swapped by invierte and
        	// appended, so '010300000001' goes out as eight bytes.
        	int[] intArray = ModBus.hexStringToIntArray(text);
            CrcIntX=ModBus.CRC16int(intArray);
            CrcIntX=ModBus.invierte(CrcIntX);
	
            cadenaHexX = ModBus.hexStringToByteArray(text + CrcIntX);	// Es transforma en enviable.
            
            mSerialService.write(cadenaHexX);
            textConnectionStatus.setTextKeepState("");
            
            // The first frame after a connect is written twice if no reply has come yet, and
            // runnableCheck sends it once more after 400 ms; later frames rely on checkResponse
            // instead.
            if(primeratrama){		//si es la primera trama i no hi ha contestacio, la tornem a enviar
   				primeratrama=false;
				 if(!mSerialService.contestacioRebuda()){
					mSerialService.write(cadenaHexX);
					mHandler.postDelayed(runnableCheck, 400);
	   			}	
				imgConnected.setImageResource(R.drawable.okkk);
				 
            }else{ //si no es la primera trama
            	responseHandler.postDelayed(new Runnable() { 
	    			   @Override 
	    			   public void run() {
	    				      checkResponse();
	    				   } 
	    			}, 400);
            }
	    	}
    }

    /** Handler that times the Modbus requests. */
    final Handler mHandler = new Handler();
    
    /**
     * Runs the 400 ms reply checks; mHandler carries the polling ticks, the first-frame retry and
     * the preset delay.
     */
    final Handler responseHandler = new Handler();
    
    final Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	// One polling tick, posted kMilisegons after each decoded reply. In the normal
            	// view bSequencialOrder true steps numpeticio by one; false means a reply already
            	// chose the index, which is sent as is before the flag is set back. Example: after
            	// case 11 sets 1, this tick sends status and the next one sends inputs, 2.
            	if(!bCustomList)
            	{
            		if(actualitzaDades){
            			if(bSequencialOrder){
            				numpeticio++;
             			
	            			// Index 20 is the last frame, so the step after it wraps and sends
	            			// index 0 again.
	            			if(numpeticio < mainAddr.length){
	                			enviaBytes(mainAddr[numpeticio],true);
	                	      }
	            			else{
	                			numpeticio=0;
	                			enviaBytes(mainAddr[numpeticio],true);
	                		}
            			} else {
            				bSequencialOrder=true;
                			enviaBytes(mainAddr[numpeticio],true);
            			}
            			
                	}
            	}
            	else{	//si estem en mode custom de dades
            		// Custom mode: a pending custom preset is sent first; with no custom addresses
            		// the frame at index 0 is sent, otherwise the next title in data, wrapping to
            		// 0 and resetting customCount so dataCustomShow is refilled from the start.
            		if(bCustomPreset){
            			bCustomPreset=false;
            			presetRegister(presetCustomTrama);
            		}
            		else
                	if(data.size()==0){
            			numpeticio=0;
            			enviaBytes(mainAddr[numpeticio],true);            			
            		} else{
                			numpeticio++;
                			
                			if(numpeticio<data.size()){ 
                				enviaBytes(data.get(numpeticio).title,true);
                			} else {
                				numpeticio=0;
                				customCount=0;//reset
                				enviaBytes(data.get(numpeticio).title,true);
                			}
            		}
            		
            	}
            }
       };
    
    /** The Modbus request frames of the main view */
    String[] mainAddr={
    		"010300000001",
    		"010300470003",	//1 status
    		"010300100007",	//2 inputs
    		"010300200003",	//3 output
    		"010300280003",	//4 load level
    		"010300300003",	//5 battery
    		"010312920004",	//6 date and time
    		"0103005C0001",	//7 config
    		"010301000005",	//8 serial number
    		"010301100004",	//9 software version
    		"010301200005",	//10 nickname
    		"010301300002",	//11 MCU revision
    		"010301400005",	//12 alarms
    		"01030200000B",	//13 advanced parameters
    		"01030220000B",	//14 advanced batteries
    		"010302400018",	//15 advanced rectifier
    		"01030260000E",	//16 advanced rectifier, second part
    		"010302800004",	//17 advanced inverter
    		"010302900001",	//18 advanced inverter, second part
    		"010302A00007",	//19 advanced bypass
    		"010302C00019"	//20 advanced output
    		};
    
    /**  Peticions de text dels Codis Modbus  */
    String[] mainTitle = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "Nominal Input Voltage", "Minimum  Input Voltage Margin", "Maximum  Input Voltage Margin",
            "Nominal Bypas Voltage", "Minimum  Bypas Voltage Margin", "Maximum  Bypas Voltage Margin",
            "Nominal DC Bus Voltage", "Nominal Battery Charging Current", "Nominal Inverter Voltage",
            "Nominal Output Voltage", "Output Nominal Current", "Positive Battery Voltage Measure",
            "Negative Battery Voltage Measure", "Positive Battery Charging Current Measure",
            "Negative Battery Charging Current Measure", "Positive Battery Discharging Current Measure",
            "Negative Battery Discharging Current Measure", "Battery Temperature Measure", "Estimated Backup Time",
            "Estimated Battery Charge", "L1-L2 Input Voltage Measure", "L2-L3 Input Voltage Measure",
            "L1-L3 Input Voltage Measure", "L1-N Input Voltage Measure", "L2-N Input Voltage Measure",
            "L3-N Input Voltage Measure", "Input Frequency Measure", "L1 Input Current Measure",
            "L2 Input Current Measure", "L3 Input Current Measure", "L1 Input Apparent Power Measure",
            "L2 Input Apparent Power Measure", "L3 Input Apparent Power Measure", "Total Input Apparent Power Measure",
            "L1 Input Active Power Measure", "L2 Input Active Power Measure", "L3 Input Active Power Measure",
            "Total Input Active Power Measure", "Total Input Load", "L1 Input Power Factor Measure",
            "L2 Input Power Factor Measure", "L3 Input Power Factor Measure", "Positive DC Bus Voltage Measure",
            "Negative DC Bus Voltage Measure", "Rectifier Heatsink Temperature Measure",
            "L3 Input Power Factor Measure", "L1-N Input Power Factor Measure", "L2-N Input Power Factor Measure",
            "L3-N Input Power Factor Measure", "Inverter Heatsink Temperature Measure", "L1-N Bypass Voltage Measure",
            "L2-N Bypass Voltage Measure", "L3-N  Bypass Voltage Measure", "Bypass Frequeancy Measure",
            "L1 Bypass Current Measure", "L2 Bypass Current Measure", "L3 Bypass Current Measure",
            "L1 Output Voltage Measure", "L2 Output Voltage Measure", "L3 Output Voltage Measure",
            "Output Frequency Measure", "L1 Output Current Measure", "L2 Output Current Measure",
            "L3 Output Current Measure", "Reserved", "Reserved", "Reserved", "L1 Output Apparent Power Measure",
            "L2 Output Apparent Power Measure", "L3 Output Apparent Power Measure",
            "Total Output Apparent Power Measure", "L1 Output Active Power Measure", "L2 Output Active Power Measure",
            "L3 Output Active Power Measure", "Total Output Active Power Measure", "L1 Output Power Factor Measure",
            "L2 Output Power Factor Measure", "L3 Output Power Factor Measure", "L1 Output Load Level Measure",
            "L2 Output Load Level Measure", "L3 Output Load Level Measure", "Total Output Load Level Measure"};
    
    /**
     * The UPS values types following the UPS specification 
     */
    String[] mainType = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "V", "%",
            "%", "V", "%", "%", "V", "0.1A", "V", "V", "0.1A", "0.1V", "0.1V", "0.1A", "0.1A", "0.1A", "0.1A", "C",
            "Minutes", "%", "0.1V", "0.1V", "0.1V", "0.1V", "0.1V", "0.1V", "0.1Hz", "0.1A", "0.1A", "0.1A", "0.1kVA",
            "0.1kVA", "0.1kVA", "0.1kVA", "0.1kW", "0.1kW", "0.1kW", "0.1kW", "0.1%", "0.01TO1", "0.01TO1", "0.01TO1",
            "0.1V", "0.1V", "C", "0.01TO1", "0.1V", "0.1V", "0.1V", "C", "0.1V", "0.1V", "0.1V", "0.1Hz", "0.1A",
            "0.1A", "0.1A", "0.1V", "0.1V", "0.1V", "0.1Hz", "0.1A", "0.1A", "0.1A", "Reserved", "Reserved", "Reserved",
            "0.1kVA", "0.1kVA", "0.1kVA", "0.1kVA", "0.1kW", "0.1kW", "0.1kW", "0.1kW", "0.01TO1", "0.01TO1", "0.01TO1",
            "0.1%", "0.1%", "0.1%", "0.1%"};
    
    /** Titles and types of each advanced group */
    String[] advancedTitle = {"Nominal Input Voltage", "Minimum  Input Voltage Margin", "Maximum  Input Voltage Margin",
            "Nominal Bypas Voltage", "Minimum  Bypas Voltage Margin", "Maximum  Bypas Voltage Margin",
            "Nominal DC Bus Voltage", "Nominal Battery Charging Current", "Nominal Inverter Voltage",
            "Nominal Output Voltage", "Output Nominal Current"};
    /**
     * Each title array and its type array are read at the same index, the one each advanced case
     * passes to ResultatToAdvancedData, so both must stay in register order and of equal length.
     */
    String[] advancedType = {"V", "%", "%", "V", "%", "%", "V", "0.1A", "V", "V", "0.1A"};
    String[] batteryTitle = {"Positive Battery Voltage Measure", "Negative Battery Voltage Measure",
            "Positive Battery Charging Current Measure", "Negative Battery Charging Current Measure",
            "Positive Battery Discharging Current Measure", "Negative Battery Discharging Current Measure",
            "Battery Temperature Measure", "Estimated Backup Time", "Estimated Battery Charge"};
    /**
     * 'C' is whole degrees, 'Minutes' whole minutes and '%' whole percent, as formatted in
     * ResultatToString.
     */
    String[] batteryType = {"0.1V", "0.1V", "0.1A", "0.1A", "0.1A", "0.1A", "C", "Minutes", "%"};
    String[] rectifierTitle = {"L1-L2 Input Voltage Measure", "L2-L3 Input Voltage Measure",
            "L1-L3 Input Voltage Measure", "L1-N Input Voltage Measure", "L2-N Input Voltage Measure",
            "L3-N Input Voltage Measure", "Input Frequency Measure", "L1 Input Current Measure",
            "L2 Input Current Measure", "L3 Input Current Measure", "L1 Input Apparent Power Measure",
            "L2 Input Apparent Power Measure", "L3 Input Apparent Power Measure", "Total Input Apparent Power Measure",
            "L1 Input Active Power Measure", "L2 Input Active Power Measure", "L3 Input Active Power Measure",
            "Total Input Active Power Measure", "L1 Input Power Factor Measure", "L2 Input Power Factor Measure",
            "L3 Input Power Factor Measure", "Positive DC Bus Voltage Measure", "Negative DC Bus Voltage Measure",
            "Rectifier Heatsink Temperature Measure", "Total Input Load"};
    /**
     * Indices 21 to 24 come from the second rectifier frame, case 16; the rest from the first,
     * case 15.
     */
    String[] rectifierType = {"0.1V", "0.1V", "0.1V", "0.1V", "0.1V", "0.1V", "0.1Hz", "0.1A", "0.1A", "0.1A", "0.1kVA",
            "0.1kVA", "0.1kVA", "0.1kVA", "0.1kW", "0.1kW", "0.1kW", "0.1kW", "0.01TO1", "0.01TO1", "0.01TO1", "0.1V",
            "0.1V", "C", "0.1%"};
    /**
     * Indices 0 to 3 come from the first inverter frame, case 17, and index 4 from the second,
     * case 18.
     */
    String[] onduladorTitle = {"L3 Input Power Factor Measure", "L1-N Input Power Factor Measure",
            "L2-N Input Power Factor Measure", "L3-N Input Power Factor Measure",
            "Inverter Heatsink Temperature Measure"};
    String[] onduladorType = {"0.01TO1", "0.1V", "0.1V", "0.1V", "C"};
    String[] bypassTitle = {"L1-N Bypass Voltage Measure", "L2-N Bypass Voltage Measure",
            "L3-N  Bypass Voltage Measure", "Bypass Frequeancy Measure", "L1 Bypass Current Measure",
            "L2 Bypass Current Measure", "L3 Bypass Current Measure"};
    String[] bypassType = {"0.1V", "0.1V", "0.1V", "0.1Hz", "0.1A", "0.1A", "0.1A"};
    String[] sortidaTitle = {"L1 Output Voltage Measure", "L2 Output Voltage Measure", "L3 Output Voltage Measure",
            "Output Frequency Measure", "L1 Output Current Measure", "L2 Output Current Measure",
            "L3 Output Current Measure", "Reserved", "Reserved", "Reserved", "L1 Output Apparent Power Measure",
            "L2 Output Apparent Power Measure", "L3 Output Apparent Power Measure",
            "Total Output Apparent Power Measure", "L1 Output Active Power Measure", "L2 Output Active Power Measure",
            "L3 Output Active Power Measure", "Total Output Active Power Measure", "L1 Output Power Factor Measure",
            "L2 Output Power Factor Measure", "L3 Output Power Factor Measure", "L1 Output Load Level Measure",
            "L2 Output Load Level Measure", "L3 Output Load Level Measure", "Total Output Load Level Measure"};
    /**
     * The 'Reserved' types are never formatted into data, because entries with a Reserved title
     * are skipped.
     */
    String[] sortidaType = {"0.1V", "0.1V", "0.1V", "0.1Hz", "0.1A", "0.1A", "0.1A", "Reserved", "Reserved", "Reserved",
            "0.1kVA", "0.1kVA", "0.1kVA", "0.1kVA", "0.1kW", "0.1kW", "0.1kW", "0.1kW", "0.01TO1", "0.01TO1", "0.01TO1",
            "0.1%", "0.1%", "0.1%", "0.1%"};
    
    /** The names of the week days */
    Vector<String> Setmana = new Vector<String>();

        /**
         * True means the next tick advances numpeticio by one; false means a reply handler has set
         * numpeticio to the frame to send next.
         */
        private boolean bSequencialOrder=true;
        
        /** Position of the next value in the custom list */
        int customCount=0;
        
        /**
         * Also false when the slave address is not 1, which blocks decoding of that reply.
         */
        private  boolean equalCRC=false;		//comprova si els CRCs son iguals
        private byte[] CompCRC =new byte[2];			//compara CRCs (rebut-calculat)
         
         /**
          * Retry for the first frame after a connect: sends ultimEnviat again after 400 ms, and
          * since primeratrama is false by then, that send also schedules checkResponse.
          */
         final Runnable runnableCheck = new Runnable() {
            @Override
            public void run() {
            	Log.e("","---hi tornem");
            	enviaBytes(ultimEnviat,true);            	
            }
       };
       
       /**
        * The action when selecting the preset option
        *
        * @param trama the trama to preset.
        */
       public void presetRegister(final String trama){
			// Pauses polling: clearing actualitzaDades stops replies from being decoded or
			// rescheduling, and the pending tick is removed. After 500 ms the frame is sent with
			// numpeticio 21, so its reply lands in case 21 and restarts the cycle at status.
			actualitzaDades=false;
			mHandler.removeCallbacks(runnable);
		
			mHandler.postDelayed(new Runnable() { 
				   @Override 
				   public void run() {
						  numpeticio=21;//the very last peticio defined
						  actualitzaDades=true;  
						  enviaBytes(trama,true);
					} 
			}, 500);
		}
   
    /** 
     * Handles the result of the launched activities.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any returning activity turns decoding back on; a sync or preset below clears it again
    	// until its frame is sent.
    	actualitzaDades=true;
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
        	
        	 if (resultCode == Activity.RESULT_OK) {
                 // Obtenim el extra de l'intent que conté la adreça MAC del dispositiu                	
                 address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                 
                 Log.e("","connect:"+address);
                 // Obtenim l'objecte BLuetooth
                 BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                 // Ens connectem al dispositiu amb l'adaptador de serial
                 mSerialService.connect(device);
                 // conectado is set as soon as connect is called, before STATE_CONNECTED arrives,
                 // so enviaBytes may already write from this point.
                 conectado = true;
        	 }
             break;
        case REQUEST_SWITCH_ON:
            if (resultCode == Activity.RESULT_OK) {
                Log.v("","-REQUEST: START INVERTER");
                // Writes one register (function 0x10) at 0x005C with byte count 2 and value 1; the
                // stop frame below writes 0, and config frame 7 reads the same register back.
                String trama="0110005C0001020001";
                presetRegister(trama);// ON-OFF
            }
            else{ dialeg=false;
                // On cancel a status read goes through the preset path, which restarts polling at
                // status; the toggle is set right when config is read.
                presetRegister(mainAddr[1]);
            }
        	break;
        case REQUEST_SWITCH_OFF:
            if (resultCode == Activity.RESULT_OK) {
            	Log.v("","-REQUEST: STOP INVERTER");
                String trama="0110005C0001020000";
                presetRegister(trama);// ON-OFF
            }
            else{ 
            	dialeg=false;
            	presetRegister(mainAddr[1]);
        	}
        	break;                   
        case REQUEST_DATE_TIME_SYNC:
            if (resultCode == Activity.RESULT_OK) {
            	Log.v("","-REQUEST: SYNCRO DATETIME");
            	actualitzaDades=false;
            	// Builds a write of four registers from 0x1292, the ones frame 6 reads, with byte
            	// count 8 and the fields as decimal digits: hours, minutes, seconds, the weekday
            	// as two digits with Sunday as 0, day, month and a four-digit year, 16 hex
            	// characters in all.
            	Calendar c = Calendar.getInstance();
				Integer year = c.get(Calendar.YEAR);
				Integer day= c.get(Calendar.DAY_OF_MONTH);
				Integer weekno= (c.get(Calendar.DAY_OF_WEEK))-1; //los dias en Calendar empiezan a ser 1 (Domingo), pero el propio de Cube3 empieza por domingo igual a 0
				Integer month = c.get(Calendar.MONTH)+1; //Calendar va de 0 a 11, por eso se anade un 1
				Integer hour = c.get(Calendar.HOUR_OF_DAY);  //de 0 a 23
				Integer minute = c.get(Calendar.MINUTE); //de 0 a 59
				Integer second = c.get(Calendar.SECOND); //de 0 a 59
				
				String HH = String.format("%02d",  hour);
				String mm = String.format("%02d",  minute);
				String ss = String.format("%02d",  second);
				String d = String.format("%02d",  weekno);
				String dd = String.format("%02d",  day);
				String mo = String.format("%02d",  month);
				String yyyy = String.format("%04d",  year);
				
				String syncDateTime =HH+mm+ss+d+dd+mo+yyyy;
				String trama="01101292000408"+syncDateTime;
				presetRegister(trama);
                // The toast shows when the sync is scheduled, 500 ms before the frame is sent, and
                // does not wait for its reply.
                Toast.makeText(getApplicationContext(), "Date and time synced succesfully", Toast.LENGTH_SHORT).show();
            }
            break;        
                             
        default:
        	break;
        }
    }
    
    
    /**
     * Hex to binary, padded to 16 digits.
     *
     * @param Hex the hex
     * @return the string
     */   
    String HexToBinary(String Hex){   		  
  		  // '00FF' gives '11111111', left-padded with zeros to '0000000011111111'; values wider
  		  // than 16 bits keep all their digits.
  		  String bin = new BigInteger(Hex,16).toString(2);
  		  		  
  		  String binPadding=String.format("%16s", bin);
  		  
  		  //replace space with 0 in binPadding
  		  String result=String.format("%16s", binPadding.replace(' ', '0')); 
  		  return result;
    }
    
    
  /**
   * Hex to decimal.
   *
   * @param Hex the hex
   * @return the string
   */
  String HexToDecimal(String Hex){	  
		  // Unsigned: 'FFFE' gives '65534'.
		  String bin = new BigInteger(Hex,16).toString(10);
		  return bin;
   }
    
    /**
  	 * Hex to signed 16-bit decimal.
  	 *
  	 * @param Hex the hex
  	 * @return the string
  	 */
    String HexToSigned(String Hex){  
  		  
  		  // Two's complement in 16 bits: 'FFFE' is 65534, at least 32768, so 65536 is taken off to
  		  // give -2, while '7FFF' stays 32767.
  		  BigInteger dec = new BigInteger(Hex,16);  		  		  
  		  int result=dec.intValue();
  		  if(dec.intValue()>=32768){
  			  	result=((dec.intValue()-65536));
  		  }
  		  String re= result+"";
  		  
  		  return re;
    }
    
    /**
     * Returns the String version of the hex input (2 hex chars per character)
     *
     * @param s the s
     * @return the string
     */
    String HexToAscii(String s){
    	
    	    // Two hex digits per character: '4F4B' gives 'OK'. An odd length makes charAt(i + 1)
    	    // throw, and a non-hex digit makes hexToInt throw.
    	    int n = s.length();
    	    StringBuilder sb = new StringBuilder(n / 2);
    	    for (int i = 0; i < n; i += 2) {
    	        char a = s.charAt(i);
    	        char b = s.charAt(i + 1);
    	        sb.append((char) ((hexToInt(a) << 4) | hexToInt(b)));
    	    }
    	    return sb.toString();
    	}

    	/**
	     * Hex to int.
	     *
	     * @param ch the ch
	     * @return the int
	     */
	    private static int hexToInt(char ch) {
    	    // Either case is accepted, so 'a' and 'A' both give 10.
    	    if ('a' <= ch && ch <= 'f') { return ch - 'a' + 10; }
    	    if ('A' <= ch && ch <= 'F') { return ch - 'A' + 10; }
    	    if ('0' <= ch && ch <= '9') { return ch - '0'; }
    	    throw new IllegalArgumentException(String.valueOf(ch));
    	}
}
