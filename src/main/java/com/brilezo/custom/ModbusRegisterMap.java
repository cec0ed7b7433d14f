/*
 * Turns a 16-bit status word, written as four hex characters, into a list of active alarm labels,
 * each followed by "?", and keeps that list current from call to call. comprovaAlarmes uses block
 * to pick one of five label sets. It reads the characters of x from last to first, turns each into
 * four bits through Integer.parseInt and emplenazeros, and for each bit appends or removes the
 * matching label fetched with context.getString. The class has no fields, so the only state is the
 * Alarmes string the caller passes in and gets back. Labels added by one call are cleared by a
 * later call only when that result is passed back in. A character that fails to decode either logs
 * and returns the string built so far, or throws NumberFormatException, depending on the block and
 * the digit.
 */
package com.brilezo.custom;

import android.content.Context;
import android.util.Log;

/**
 * Declares no fields or constructor, so every instance behaves the same and calls never share
 * state through the object.
 */
public class ModbusRegisterMap {

	// Each of the four hex digits of x carries four alarm bits; "?" separates the active alarms
	public String comprovaAlarmes(String x, String Alarmes, int block,Context context){

		// Values 1 to 5 select the b1_ to b5_ labels. Any other block skips every branch: x is
		// never parsed and Alarmes comes back exactly as passed.
		if(block==1){

			// codigo holds the digit's value, resultado its raw binary text and alarmas the padded
			// four-character form. Each branch declares its own three and reuses them for all four
			// digits.
			String resultado;
			String alarmas;
			int codigo;

			try {
				// parseInt with radix 16 reads a lone character as a hex digit, '0' to '9' and 'A'
				// to 'F' in either case; any other character throws NumberFormatException.
				// substring(3) takes everything from index 3 on, which is one character only when
				// x is exactly four long.
				codigo = Integer.parseInt(x.substring(3), 16);
				// Radix 2 gives no leading zeros, so 3 gives "11", 0 gives "0" and 15 gives
				// "1111". The fixed bit positions read below only work after emplenazeros pads the
				// text.
				resultado = Integer.toString(codigo,2);
			} catch (NumberFormatException e1) {
				// The message goes to the Android log under the tag ERROR CONVERTING. The caller
				// learns of the failure only through the early return.
				Log.e("ERROR CONVERTING", e1.getMessage());
				// A bad x[3] fails before any label is touched, so the string comes back exactly
				// as it was passed in.
				return Alarmes;

			}
			// After padding, index 0 is the digit's 8s bit and index 3 its 1s bit. So substring(3)
			// reads register bit 0 and substring(0,1) reads bit 3. For example, x ending in '3'
			// gives "0011": b1_0 and b1_1 are set, while b1_2 and b1_3 are cleared.
			alarmas = emplenazeros(resultado);

			// The label is appended only when the bit is 1 and the label followed by "?" is not
			// already present, so repeating the same word never duplicates it. When x is longer
			// than four characters, substring(3) is several characters long, for example "0101"
			// from "12345", so it matches neither "1" nor "0" and b1_0 is left as it was.
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_0)+"?")){
				// String is immutable and Alarmes is only reassigned, so the caller's own string
				// never changes. Every update lives only in the returned value, and a throw
				// further down loses all changes made in this call.
				Alarmes=Alarmes+context.getString(R.string.b1_0)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b1_0))){
				// The removal test looks for the label without its "?", but replace deletes every
				// occurrence of the label followed by "?" and leaves all other text in place. On
				// an empty Alarmes the test is false and nothing happens.
				Alarmes=Alarmes.replace(context.getString(R.string.b1_0)+"?","");

			}
			// substring(2,3) is the 2s bit of x[3], which is register bit 1.
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_1)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_1)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b1_1))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_1)+"?","");

			}
			// substring(1,2) is the 4s bit, register bit 2. With x[3] = 'C', "1100", this adds
			// b1_2.
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b1_2)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_2)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b1_2))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_2)+"?","");

			}
			// substring(0,1) is the 8s bit, register bit 3, which only x[3] values 8 through F
			// set.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b1_3)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_3)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b1_3))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_3)+"?","");

			}
			try {
				// Same decode rules as x[3]: a character that is not a hex digit logs and returns
				// the alarms gathered from x[3] only.
				codigo = Integer.parseInt(x.substring(2,3), 16);
				// x[2] is the second-lowest digit, so its four bits are register bits 4 to 7. For
				// example, x = "00A0" gives 10 and "1010", which adds b1_5 and b1_7 and clears
				// b1_4 and b1_6.
				resultado = Integer.toString(codigo,2);
			} catch (NumberFormatException e1) {
				Log.e("ERROR CONVERTING", e1.getMessage());
				return Alarmes;
			}
			alarmas = emplenazeros(resultado);
			// Same test as for x[3]: index 3 of this padded digit is its 1s bit and maps to b1_4.
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_4)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_4)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b1_4))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_4)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_5)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_5)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b1_5))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_5)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b1_6)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_6)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b1_6))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_6)+"?","");

			}
			// The 8s bit of x[2] is register bit 7, set only by x[2] values 8 through F.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b1_7)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_7)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b1_7))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_7)+"?","");

			}
			// This decode has no try around it. An x[1] that is not a hex digit throws
			// NumberFormatException out of the method, and the alarms appended so far are not
			// returned.
			codigo = Integer.parseInt(x.substring(1,2), 16);
			// x[1] covers register bits 8 to 11. For example, x = "0F00" gives 15 and "1111",
			// which sets b1_8 through b1_11 and clears b1_0 to b1_7 through the zero digits.
			resultado = Integer.toString(codigo,2);

			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_8)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_8)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b1_8))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_8)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_9)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_9)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b1_9))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_9)+"?","");

			}
			// The 4s bit of x[1] maps to b1_10. With x[1] = '4' it is the only label of this digit
			// that gets added.
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b1_10)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_10)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b1_10))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_10)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b1_11)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_11)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b1_11))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_11)+"?","");

			}
			// x[0] carries bits 12–15 and is decoded with no try.
			codigo = Integer.parseInt(x.substring(0,1), 16);
			resultado = Integer.toString(codigo,2);
			// x[0] is the leftmost character, so its 1s bit is register bit 12 and its 8s bit is
			// bit 15.
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_12)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_12)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b1_12))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_12)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b1_13)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_13)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b1_13))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_13)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b1_14)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_14)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b1_14))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_14)+"?","");

			}
			// The 8s bit of x[0] is the highest bit of the word. For example, x = "8000" gives
			// "1000" here, which adds b1_15 and clears b1_12 to b1_14.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b1_15)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b1_15)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b1_15))){
				Alarmes=Alarmes.replace(context.getString(R.string.b1_15)+"?","");

			}

		} //Final Bloc 1
		else if(block==2){

			// Same three working variables as block 1, scoped to this branch.
			String resultado;
			String alarmas;
			int codigo;

			// Block 2 has no try at all. A character that is not a hex digit, in any of the four
			// positions, throws NumberFormatException to the caller.
			codigo = Integer.parseInt(x.substring(3), 16);
			resultado = Integer.toString(codigo,2);

			// Same digit-to-bit layout as block 1, only with the b2_ labels. x[3] feeds b2_0 to
			// b2_3, x[2] feeds b2_4 to b2_7, x[1] feeds b2_8 to b2_11 and x[0] feeds b2_12 to
			// b2_15.
			alarmas = emplenazeros(resultado);
			// Only the b2_ label texts are searched here, so entries from other blocks in the same
			// string stay unless their text equals one of these labels followed by "?".
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_0)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_0)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b2_0))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_0)+"?","");

			}

			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_1)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_1)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b2_1))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_1)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b2_2)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_2)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b2_2))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_2)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b2_3)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_3)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b2_3))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_3)+"?","");

			}
			// For example, x = "0030" gives 3 for this digit and "0011", which adds b2_4 and b2_5.
			codigo = Integer.parseInt(x.substring(2,3), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_4)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_4)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b2_4))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_4)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_5)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_5)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b2_5))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_5)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b2_6)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_6)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b2_6))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_6)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b2_7)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_7)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b2_7))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_7)+"?","");

			}
			// For example, x = "0500" gives 5 for x[1] and "0101", which sets b2_8 and b2_10 and
			// clears b2_9 and b2_11.
			codigo = Integer.parseInt(x.substring(1,2), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_8)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_8)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b2_8))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_8)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_9)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_9)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b2_9))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_9)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b2_10)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_10)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b2_10))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_10)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b2_11)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_11)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b2_11))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_11)+"?","");

			}
			// x[0] is decoded last, so a throw here happens after bits 0 to 11 were applied. Those
			// changes are discarded together with the exception.
			codigo = Integer.parseInt(x.substring(0,1), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_12)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_12)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b2_12))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_12)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b2_13)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_13)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b2_13))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_13)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b2_14)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_14)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b2_14))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_14)+"?","");

			}
			// Register bit 15 of block 2, the last label this branch checks before the shared
			// return.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b2_15)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b2_15)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b2_15))){
				Alarmes=Alarmes.replace(context.getString(R.string.b2_15)+"?","");

			}
		}//Final Bloc 2
		else if(block==3){
			// Same three working variables as block 1, scoped to this branch.
			String resultado;
			String alarmas;
			int codigo;

			// Block 3 decodes all four digits without a try, so any character that is not a hex
			// digit throws to the caller.
			codigo = Integer.parseInt(x.substring(3), 16);
			resultado = Integer.toString(codigo,2);
			// Block 3 repeats the layout with the b3_ labels. For example, x = "FFFF" gives "1111"
			// for every digit, so all sixteen b3_ labels end up present, each exactly once.
			alarmas = emplenazeros(resultado);

			// With x = "0000" instead, every digit gives "0000", so each b3_ label already in
			// Alarmes is removed and all other text stays.
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_0)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_0)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b3_0))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_0)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_1)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_1)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b3_1))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_1)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b3_2)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_2)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b3_2))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_2)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b3_3)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_3)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b3_3))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_3)+"?","");

			}
			// x[2] feeds b3_4 to b3_7. For example, a '9', "1001", sets b3_4 and b3_7 and clears
			// b3_5 and b3_6.
			codigo = Integer.parseInt(x.substring(2,3), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_4)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_4)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b3_4))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_4)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_5)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_5)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b3_5))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_5)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b3_6)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_6)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b3_6))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_6)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b3_7)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_7)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b3_7))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_7)+"?","");

			}
			// x[1] feeds b3_8 to b3_11. For example, a '2', "0010", sets only b3_9.
			codigo = Integer.parseInt(x.substring(1,2), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_8)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_8)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b3_8))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_8)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_9)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_9)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b3_9))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_9)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b3_10)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_10)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b3_10))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_10)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b3_11)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_11)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b3_11))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_11)+"?","");

			}
			// x[0] feeds b3_12 to b3_15. For example, a '6', "0110", sets b3_13 and b3_14.
			codigo = Integer.parseInt(x.substring(0,1), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_12)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_12)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b3_12))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_12)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b3_13)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_13)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b3_13))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_13)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b3_14)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_14)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b3_14))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_14)+"?","");

			}
			// The 8s bit of x[0] is the highest register bit, mapped to b3_15.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b3_15)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b3_15)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b3_15))){
				Alarmes=Alarmes.replace(context.getString(R.string.b3_15)+"?","");

			}
		} //Final Bloc  3
		else if (block==4){

			// Same three working variables as block 1, scoped to this branch.
			String resultado;
			String alarmas;
			int codigo;

			// In block 4 only the decode of x[1] is guarded. x[3], x[2] and x[0] throw
			// NumberFormatException on a character that is not a hex digit.
			codigo = Integer.parseInt(x.substring(3), 16);
			resultado = Integer.toString(codigo,2);
			// x[3] feeds b4_0 to b4_3, with index 3 of the padded text as bit 0, as in the other
			// blocks.
			alarmas = emplenazeros(resultado);

			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_0)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_0)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b4_0))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_0)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_1)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_1)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b4_1))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_1)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b4_2)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_2)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b4_2))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_2)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b4_3)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_3)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b4_3))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_3)+"?","");

			}
			// x[2] feeds b4_4 to b4_7 and is decoded without a guard, so a bad character here
			// throws before the guarded x[1] is ever reached.
			codigo = Integer.parseInt(x.substring(2,3), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_4)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_4)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b4_4))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_4)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_5)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_5)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b4_5))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_5)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b4_6)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_6)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b4_6))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_6)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b4_7)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_7)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b4_7))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_7)+"?","");

			}
			try {
				codigo = Integer.parseInt(x.substring(1,2), 16);
				resultado = Integer.toString(codigo,2);
			} catch (NumberFormatException e) {
				Log.e("ERROR CONVERTING", e.getMessage());
				// A bad x[1] returns the string with bits 0 to 7 already applied and the b4_8 to
				// b4_15 labels as they were passed in.
				return Alarmes;
			}

			// Reached only when x[1] decoded, so resultado holds this digit's bits and not a stale
			// value from x[2].
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_8)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_8)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b4_8))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_8)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_9)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_9)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b4_9))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_9)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b4_10)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_10)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b4_10))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_10)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b4_11)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_11)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b4_11))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_11)+"?","");

			}
			// x[0] is parsed after the guarded x[1], so a bad x[0] throws even though a bad x[1]
			// would have returned.
			codigo = Integer.parseInt(x.substring(0,1), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_12)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_12)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b4_12))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_12)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b4_13)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_13)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b4_13))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_13)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b4_14)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_14)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b4_14))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_14)+"?","");

			}
			// The 8s bit of x[0] maps to b4_15, the last check of block 4.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b4_15)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b4_15)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b4_15))){
				Alarmes=Alarmes.replace(context.getString(R.string.b4_15)+"?","");

			}
		}//FINAL COMPROVA ALARMAS QUART BLOQUE

		else if (block==5){

			// Same three working variables as block 1, scoped to this branch.
			String resultado;
			String alarmas;
			int codigo;

			try {
				codigo = Integer.parseInt(x.substring(3), 16);
				resultado = Integer.toString(codigo,2);
			} catch (NumberFormatException e) {
				Log.e("ERROR CONVERTING", e.getMessage());
				// Only x[3] is guarded in block 5. It fails before any label changes, so the input
				// comes back as it was.
				return Alarmes;
			}

			alarmas = emplenazeros(resultado);
			// x[3] feeds b5_0 to b5_3. For example, '5', "0101", sets b5_0 and b5_2 and clears
			// b5_1 and b5_3.
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_0)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_0)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b5_0))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_0)+"?","");

			}

			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_1)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_1)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b5_1))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_1)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b5_2)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_2)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b5_2))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_2)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b5_3)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_3)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b5_3))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_3)+"?","");

			}
			// x[2] covers bits 4–7 of block 5 and throws on a character that is not a hex digit.
			codigo = Integer.parseInt(x.substring(2,3), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_4)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_4)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b5_4))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_4)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_5)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_5)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b5_5))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_5)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b5_6)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_6)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b5_6))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_6)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b5_7)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_7)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b5_7))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_7)+"?","");

			}
			// x[1] is also decoded without a guard. A bad character here throws after bits 0 to 7
			// were applied, and those changes are lost.
			codigo = Integer.parseInt(x.substring(1,2), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			// For example, x[1] = 'E', "1110", clears b5_8 and sets b5_9 to b5_11.
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_8)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_8)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b5_8))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_8)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_9)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_9)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b5_9))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_9)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b5_10)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_10)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b5_10))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_10)+"?","");

			}
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b5_11)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_11)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b5_11))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_11)+"?","");

			}
			// x[0] feeds b5_12 to b5_15 and is likewise unguarded.
			codigo = Integer.parseInt(x.substring(0,1), 16);
			resultado = Integer.toString(codigo,2);
			alarmas = emplenazeros(resultado);
			if(alarmas.substring(3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_12)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_12)+"?";
			} else if(alarmas.substring(3).equals("0") && Alarmes.contains(context.getString(R.string.b5_12))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_12)+"?","");

			}
			if(alarmas.substring(2,3).equals("1") && !Alarmes.contains(context.getString(R.string.b5_13)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_13)+"?";
			}else if(alarmas.substring(2,3).equals("0") && Alarmes.contains(context.getString(R.string.b5_13))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_13)+"?","");

			}
			if(alarmas.substring(1,2).equals("1") && !Alarmes.contains(context.getString(R.string.b5_14)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_14)+"?";
			}else if(alarmas.substring(1,2).equals("0") && Alarmes.contains(context.getString(R.string.b5_14))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_14)+"?","");

			}
			// Register bit 15 of block 5, the last label this method checks in any block.
			if(alarmas.substring(0,1).equals("1") && !Alarmes.contains(context.getString(R.string.b5_15)+"?")){
				Alarmes=Alarmes+context.getString(R.string.b5_15)+"?";
			}else if(alarmas.substring(0,1).equals("0") && Alarmes.contains(context.getString(R.string.b5_15))){
				Alarmes=Alarmes.replace(context.getString(R.string.b5_15)+"?","");

			}
		} //FINAL COMPROVA ALARMAS CINQUE BLOQUE

		// The accumulated string is returned for every block: entries appended for the set
		// bits of this call, and entries of its cleared bits removed with their "?".
		return Alarmes;
	}

	// Left-pads a binary string with zeros to four digits
	private String emplenazeros(String binari){

		// Only strings shorter than four are padded. Example: "" becomes "0000", "1" becomes
		// "0001", and "101" becomes "0101". Strings of four or more characters come back
		// unchanged. That is why the callers' single hex digit, at most F and so at most
		// "1111", always yields exactly four characters.
		if (binari.length()<4){
			// Each pass prepends one "0", so the loop runs four minus the length times, for
			// example three times for "1". A null binari throws NullPointerException at length().
			while(binari.length()<4){
				binari="0"+binari;
			}
			return binari;
		} else
			return binari;

	}

}
