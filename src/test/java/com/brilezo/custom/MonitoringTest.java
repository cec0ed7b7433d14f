/*
 * Checks how Main turns UPS replies into what it shows. Some tests connect to StandInUps and let
 * Main's polling run through StartApp.pump. The others skip the link and hand single Modbus frames
 * to Main's Bluetooth handler through reply, which first sets the request number that the handler
 * decodes by. Together they fix the text formats, status schemes, battery thresholds, date digits,
 * the CRC and address checks, and what a disconnect leaves on screen.
 */
package com.brilezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import upsstub.StartApp;

/** Live monitoring on Main, disconnecting, and the decoding rules behind them. */
public class MonitoringTest extends UpsTestBase {

	/**
	 * Gives the resource id that Robolectric records for the ImageView's drawable, so a picture is
	 * checked by its id rather than by its pixels.
	 */
	private static int image(Main main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The expected values come from the register table of StandInUps after one polling cycle. 87.5
	 * % sets the bar to 87, so the bar keeps only the whole part.
	 */
	@Test
	public void mainShowsTheValuesReadFromTheUps() {
		Main main = connectedMain();
		assertEquals(R.drawable.scheme1, image(main, R.id.imgExtended));
		assertEquals("Output: Inverter", text(main, R.id.txtOutput));
		assertEquals("Inverter: ON", text(main, R.id.txtInverter));
		assertEquals("Rectifier: ON", text(main, R.id.txtRectifier));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.imgEcoMode).getVisibility());
		assertEquals("400.0 V", text(main, R.id.txtL1Entrada));
		assertEquals("401.0 V", text(main, R.id.txtL2Entrada));
		assertEquals("399.0 V", text(main, R.id.txtL3Entrada));
		assertEquals("50.0 Hz", text(main, R.id.txtHz));
		assertEquals("230.0 V", text(main, R.id.txtL1Sortida));
		assertEquals("229.9 V", text(main, R.id.txtL3Sortida));
		assertEquals("87.5 %", text(main, R.id.txtProgressBarL1Value));
		assertEquals(87, main.progressBarL1.getProgress());
		assertEquals("51.2 %", text(main, R.id.txtProgressBarL3Value));
		assertEquals("25 ºC", text(main, R.id.txtBatteryTemperatureValue));
		assertEquals("HIGH", text(main, R.id.txtBatteryChargeValue));
		assertEquals("Wednesday, ", text(main, R.id.textDia));
		assertEquals("16/12/", text(main, R.id.Textmes));
		assertEquals("2026", text(main, R.id.txtYear));
		assertEquals("10:30", text(main, R.id.Horesm));
		assertTrue(main.btnStartStopInverter.isChecked());
		assertTrue(main.findViewById(R.id.info).isEnabled());
		assertEquals("UPS-000123", main.Serialnumber);

		// Register 0x0010 feeds the L1 input label in tenths of a volt, so 4123 gives 412.3 V. The
		// label following the change shows that Main keeps polling after the first cycle.
		ups.set(0x0010, 4123);
		pumpUntil(() -> text(main, R.id.txtL1Entrada).equals("412.3 V"));
	}

	@Test
	public void disconnectingClosesTheLinkAndResetsTheLabels() {
		Main main = connectedMain();
		main.findViewById(R.id.btnOnOff).performClick();
		StartApp.pump(100);
		assertEquals(0, main.getConnectionState());
		assertEquals("Disconnected", text(main, R.id.txtBluetoothStatus));
		assertEquals("", text(main, R.id.txtDataStatus));
		// A register changes, yet over two seconds of looper time neither ultimEnviat nor the L1
		// label may change, so polling has stopped. The value labels keep their last reading; only
		// the status labels are cleared.
		String last = main.ultimEnviat;
		ups.set(0x0010, 4123);
		StartApp.pump(2000);
		assertEquals(last, main.ultimEnviat);
		assertEquals("400.0 V", text(main, R.id.txtL1Entrada));
	}

	@Test
	public void aLinkTheUpsDropsToastsAndShowsDisconnected() throws Exception {
		Main main = connectedMain();
		// Closing the stream that feeds the app makes the app's reader hit the end of the stream,
		// with no user action behind the disconnect.
		ups.dropLink();
		StartApp.pump(100);
		assertEquals(main.getString(R.string.lostConnection), ShadowToast.getTextOfLatestToast());
		assertEquals("Disconnected", text(main, R.id.txtBluetoothStatus));
		assertFalse(main.findViewById(R.id.btnCustomList).isEnabled());
		assertEquals(0, main.getConnectionState());
	}

	@Test
	public void resultatToStringScalesEachTypeWithItsUnit() throws Exception {
		Handler handler = handler(startMain());
		// The method is looked up with getDeclaredMethod and setAccessible, so it can be called
		// whatever its access. Each call passes a raw register value and a unit code.
		Method format = handler.getClass().getDeclaredMethod("ResultatToString", int.class, String.class);
		format.setAccessible(true);
		// Codes starting with 0.1 divide by ten, so 2301 gives 230.1 V. 0.01TO1 divides by a
		// hundred and shows no unit. Plain units keep the value and add one decimal.
		assertEquals("230.1 V", format.invoke(handler, 2301, "0.1V"));
		// Under 0.1V, 123456 becomes 12345 V with no decimal.
		assertEquals("12345 V", format.invoke(handler, 123456, "0.1V"));
		assertEquals("5.0 A", format.invoke(handler, 50, "0.1A"));
		assertEquals("8.3 kVA", format.invoke(handler, 83, "0.1kVA"));
		assertEquals("7.7 kW", format.invoke(handler, 77, "0.1kW"));
		assertEquals("25.0 ºC", format.invoke(handler, 25, "C"));
		assertEquals("0.93", format.invoke(handler, 93, "0.01TO1"));
		assertEquals("45.0 Minutes", format.invoke(handler, 45, "Minutes"));
		assertEquals("230.0 V", format.invoke(handler, 230, "V"));
		assertEquals("15.0 %", format.invoke(handler, 15, "%"));
		assertEquals("50.0 Hz", format.invoke(handler, 500, "0.1Hz"));
		assertEquals("87.5 %", format.invoke(handler, 875, "0.1%"));
		// A code it does not know gives the raw number, a dash, and then the number with one
		// decimal.
		assertEquals("7-7.0", format.invoke(handler, 7, "Reserved"));
	}

	@Test
	public void statusBitsChooseTheSchemeAndTheLabels() throws Exception {
		Main main = startMain();
		// Each hex string is the data of a reply that starts 01 03 06: address 1, the read
		// function and six data bytes. The eco-mode icon must show only for scheme2.
		String[][] cases = {
				// status registers 0x47 to 0x49, scheme, output label, inverter, rectifier
				{"008D00000000", "scheme2", "Output: Bypass", "Inverter: ON", "Rectifier: ON"},
				{"000100000000", "scheme3", "Output: Bypass", "Inverter: OFF", "Rectifier: OFF"},
				{"040E00000000", "scheme1", "Output: Inverter", "Inverter: ON", "Rectifier: ON"},
				{"000600000000", "scheme4", "Output: Inverter", "Inverter: ON", "Rectifier: OFF"},
				{"000100000004", "scheme5", "Output: Bypass Manteniment", "Inverter: OFF", "Rectifier: OFF"},
				{"000900000000", "scheme6", "Output: Bypass", "Inverter: OFF", "Rectifier: ON"},
				{"000C00000000", "scheme7", "Output: OFF", "Inverter: ON", "Rectifier: ON"}};
		for (String[] c : cases) {
			reply(main, 1, "010306" + c[0]);
			int scheme = main.getResources().getIdentifier(c[1], "drawable", main.getPackageName());
			assertEquals(c[1], scheme, image(main, R.id.imgExtended));
			assertEquals(c[2], text(main, R.id.txtOutput));
			assertEquals(c[3], text(main, R.id.txtInverter));
			assertEquals(c[4], text(main, R.id.txtRectifier));
			assertEquals(c[1].equals("scheme2") ? View.VISIBLE : View.INVISIBLE,
					main.findViewById(R.id.imgEcoMode).getVisibility());
		}

		// 0x044E differs from the scheme1 value 0x040E only in bit 0x0040. That bit enables the
		// alarm button and raises the activeAlarms toast, and the next reply without it disables
		// the button again.
		reply(main, 1, "010306044E00000000");
		assertTrue(main.btnAlarm.isEnabled());
		assertEquals(main.getString(R.string.activeAlarms), ShadowToast.getTextOfLatestToast());
		reply(main, 1, "010306040E00000000");
		assertFalse(main.btnAlarm.isEnabled());
	}

	@Test
	public void batteryLevelThresholds() throws Exception {
		Main main = startMain();
		// The level is the third register of the reply to request 5. 90 is the lowest HIGH, 61 the
		// lowest MID, and at 60 the level is LOW and its text turns red.
		Object[][] cases = {{90, "HIGH", R.drawable.battery100, Color.GREEN},
				{89, "MID", R.drawable.battery50, Color.GREEN},
				{61, "MID", R.drawable.battery50, Color.GREEN},
				{60, "LOW", R.drawable.battery25, Color.RED}};
		for (Object[] c : cases) {
			// Each value is written as one four-digit register, so 25, 45 and 90 become 0019 002D
			// 005A.
			reply(main, 5, String.format("010306%04X%04X%04X", 25, 45, c[0]));
			assertEquals(c[1], text(main, R.id.txtBatteryChargeValue));
			assertEquals(c[2], image(main, R.id.imgBateria));
			assertEquals(c[3], main.txtBatteryChargeValue.getCurrentTextColor());
		}
	}

	@Test
	public void weekdayDigitZeroIsSunday() throws Exception {
		Main main = startMain();
		// The hex digits of the four registers are read as decimal digits. 0905 shows 09:05 and
		// 2112 shows day 21 of month 12. The low byte of 0700 or 0701 is the weekday.
		reply(main, 6, "010308" + "0905" + "0700" + "2012" + "2026");
		assertEquals("Sunday, ", text(main, R.id.textDia));
		reply(main, 6, "010308" + "0905" + "0701" + "2112" + "2026");
		assertEquals("Monday, ", text(main, R.id.textDia));
		assertEquals("21/12/", text(main, R.id.Textmes));
		assertEquals("09:05", text(main, R.id.Horesm));
	}

	@Test
	public void aReplyWithAWrongCrcOrFromAnotherSlaveChangesNothing() throws Exception {
		Main main = startMain();
		String inputs = "01030E0FA00FAA0F9608FD090108FA01F4";
		String crc = ModBus.invierte(ModBus.CRC16int(ModBus.hexStringToIntArray(inputs)));
		// The same frame with 0000 in place of its computed CRC must leave the label empty.
		replyRaw(main, 2, inputs + "0000");
		assertEquals("", text(main, R.id.txtL1Entrada));
		// A correct CRC sent from slave address 2 must be ignored too.
		reply(main, 2, "02" + inputs.substring(2));
		assertEquals("", text(main, R.id.txtL1Entrada));
		// Only the right address with the right CRC fills the label, and 0x0FA0 = 4000 shows as
		// 400.0 V.
		replyRaw(main, 2, inputs + crc);
		assertEquals("400.0 V", text(main, R.id.txtL1Entrada));
	}
}
