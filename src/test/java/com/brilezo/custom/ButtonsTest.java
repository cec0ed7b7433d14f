/*
 * Robolectric tests of Main's controls against the register values held by ups. Registers are set
 * before connecting, and the test pumps until Main has polled them. It then clicks, and checks the
 * view, the activities started and the registers Main wrote. Screens Main starts for a result are
 * built from the recorded intent and answered through answer. ModbusRegisterMap and the reply path
 * are also fed directly.
 */
package com.brilezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import upsstub.StartApp;

/** Main's buttons: Info, alarms, advanced values, date/time sync, inverter start/stop, links. */
public class ButtonsTest extends UpsTestBase {

	/** Runs the activity that Main started for a result, clicks the button, hands the result back. */
	private static <T extends Activity> void answer(Main main, Class<T> type, int button) {
		// The recorded intent is the one the click just started, and building the screen from it
		// passes its extras along. receiveResult then hands Main what the button set, as if the
		// screen had finished.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), request.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, request).setup().get();
		screen.findViewById(button).performClick();
		shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void infoShowsTheIdentityReadFromTheUps() {
		Main main = connectedMain();
		// Info is opened only once the identity registers have been read, or its fields would
		// still be empty.
		pumpUntil(() -> !main.MCUsoftware.isEmpty());
		main.findViewById(R.id.info).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		Info info = Robolectric.buildActivity(Info.class, request).setup().get();
		assertEquals("UPS-000123", text((TextView) info.findViewById(R.id.serialnumber)));
		assertEquals("v1.2.3.4", text((TextView) info.findViewById(R.id.Software)));
		assertEquals("ROOM-A UPS", text((TextView) info.findViewById(R.id.nickname)));
		assertEquals("R7.2", text((TextView) info.findViewById(R.id.mcu)));
	}

	@Test
	public void alarmBitEnablesTheButtonThatListsTheDecodedAlarms() {
		ups.set(0x0047, 0x044E);
		// 0x0005 sets bits 0 and 2 of the first alarm register, and 0x1000 sets bit 12 of the
		// fifth, four registers on. Together they give the three rows expected below.
		ups.set(0x0140, 0x0005);
		ups.set(0x0144, 0x1000);
		Main main = connectedMain();
		pumpUntil(() -> main.Alarmes.contains("Alarm 5.12"));
		assertTrue(main.btnAlarm.isEnabled());
		main.btnAlarm.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.alarmLayout).getVisibility());
		ListView list = (ListView) main.findViewById(R.id.mainListView);
		List<String> shown = new ArrayList<String>();
		// Rows are trimmed before comparing, so padding in the list text does not matter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((String) list.getAdapter().getItem(i)).trim());
		assertEquals(java.util.Arrays.asList("Alarm 1.0", "Alarm 1.2", "Alarm 5.12"), shown);
		main.findViewById(R.id.btnAlarmsBack).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.alarmLayout).getVisibility());
	}

	@Test
	public void eachAdvancedGroupListsItsValuesWithItsButtonRed() {
		Main main = connectedMain();
		main.findViewById(R.id.btnAdvancedList).performClick();
		ActivityController<AdvancedListActivity> controller = Robolectric.buildActivity(AdvancedListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AdvancedListActivity advanced = controller.get();
		int[] buttons = {R.id.btnAdvancedParametres, R.id.btnAdvancedBateries, R.id.btnAdvancedRectificador,
				R.id.btnAdvancedOndulador, R.id.btnAdvancedBypass, R.id.btnAdvancedSortida};
		// Rows expected per group, in button order; each group's last row and its formatted value
		// are checked too.
		int[] sizes = {11, 9, 25, 5, 7, 22};
		String[][] lastRow = {{"Output Nominal Current", "43.4 A"}, {"Estimated Battery Charge", "95.0 %"},
				{"Total Input Load", "65.0 %"}, {"Inverter Heatsink Temperature Measure", "41.0 ºC"},
				{"L3 Bypass Current Measure", "0.0 A"}, {"Total Output Load Level Measure", "67.6 %"}};
		int red = advanced.getResources().getColor(R.color.vermell);
		for (int g = 0; g < buttons.length; g++) {
			advanced.findViewById(buttons[g]).performClick();
			final int size = sizes[g];
			// Waits for the group's rows, then gives one more second so that later replies would
			// show up as extra or repeated rows.
			pumpUntil(() -> Main.data.size() == size);
			StartApp.pump(1000);
			ListView list = (ListView) advanced.findViewById(R.id.advanced_list);
			assertEquals(size, list.getAdapter().getCount());
			HashSet<String> titles = new HashSet<String>();
			for (AdvancedData row : Main.data) titles.add(row.title);
			// As many distinct titles as rows, so no register was listed twice.
			assertEquals(size, titles.size());
			assertEquals(lastRow[g][0], Main.data.get(size - 1).title);
			assertEquals(lastRow[g][1], Main.data.get(size - 1).value);
			for (int b = 0; b < buttons.length; b++) {
				int color = ((ColorDrawable) advanced.findViewById(buttons[b]).getBackground()).getColor();
				// Only the pressed group's button is red.
				assertEquals(b == g, color == red);
			}
		}
		// No adapter refresh may follow the destroyed screen, as counted by refreshesAfterDestroy.
		assertEquals(0, refreshesAfterDestroy(controller, advanced.adapter));
	}

	@Test
	public void syncWritesThePhonesDateAndTimeToTheUps() {
		// A known year value, so the wait below can tell when Main has overwritten it.
		ups.set(0x1295, 0x1999);
		Main main = connectedMain();
		main.findViewById(R.id.btnConfig).performClick();
		answer(main, ConfigActivity.class, R.id.btnSyncDateTime);
		Calendar now = Calendar.getInstance();
		assertEquals("Date and time synced succesfully", ShadowToast.getTextOfLatestToast());
		pumpUntil(() -> ups.get(0x1295) != 0x1999);
		String year = String.format("%04d", now.get(Calendar.YEAR));
		String dayMonth = String.format("%02d%02d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1);
		// Date fields are written as the hex value whose digits read as the decimal date: year
		// 2024 is 0x2024, and 5 March is "0503", so 0x0503.
		assertEquals(Integer.parseInt(year, 16), (int) ups.get(0x1295));
		assertEquals(Integer.parseInt(dayMonth, 16), (int) ups.get(0x1294));
		// Calendar counts Sunday as 1, and the register's low digit counts it as 0.
		assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, ups.get(0x1293) & 0xF);
		pumpUntil(() -> text(main, R.id.txtYear).equals(year));
		// Main reads the date back and shows the year alone, and the day and month as "DD/MM/".
		assertEquals(dayMonth.substring(0, 2) + "/" + dayMonth.substring(2) + "/", text(main, R.id.Textmes));
	}

	@Test
	public void inverterStartsOnYesAndStaysOnNo() {
		ups.set(0x005C, 0);
		Main main = connectedMain();
		assertFalse(main.btnStartStopInverter.isChecked());
		main.btnStartStopInverter.performClick();
		answer(main, confSwitchOn.class, R.id.yes2);
		// Yes writes 1 to register 0x005C; the toggle turns on once the new value is polled back.
		pumpUntil(() -> ups.get(0x005C) == 1);
		pumpUntil(() -> main.btnStartStopInverter.isChecked());

		main.btnStartStopInverter.performClick();
		// Clicking unchecks the toggle at once. Answering No leaves the register at 1, and the
		// next poll checks the toggle again.
		assertFalse(main.btnStartStopInverter.isChecked());
		answer(main, confSwitchOn.class, R.id.no2);
		pumpUntil(() -> main.btnStartStopInverter.isChecked());
		assertEquals(1, (int) ups.get(0x005C));
	}

	@Test
	public void logosAndMenuLinksOpenThePages() {
		Main main = startMain();
		main.findViewById(R.id.imgLogoBrilezo).performClick();
		assertEquals("http://www.vendor.example", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.imgSLCCube3).performClick();
		Intent product = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, product.getAction());
		// The product page opens as ACTION_VIEW, and the two menu items open the same pages as the
		// logo and the product image.
		assertTrue(product.getDataString().startsWith("http://catalog.vendor.example/"));
		shadowOf(main).clickMenuItem(R.id.Web);
		assertEquals("http://www.vendor.example", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(R.id.cube);
		assertEquals(product.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void alarmMapDecodesEachDigitLowestBitFirst() {
		Context context = RuntimeEnvironment.getApplication();
		ModbusRegisterMap map = new ModbusRegisterMap();
		// Each set bit b of the four hex digits gives "Alarm <block>.b?", lowest bit first: 0x0005
		// has bits 0 and 2, 0x0090 bits 4 and 7.
		assertEquals("Alarm 1.0?Alarm 1.2?", map.comprovaAlarmes("0005", "", 1, context));
		assertEquals("Alarm 1.4?Alarm 1.7?", map.comprovaAlarmes("0090", "", 1, context));
		assertEquals("Alarm 1.12?", map.comprovaAlarmes("1000", "", 1, context));
		assertEquals("Alarm 3.9?", map.comprovaAlarmes("0200", "", 3, context));
		assertEquals("Alarm 5.1?", map.comprovaAlarmes("0002", "", 5, context));
		// An alarm already listed is not added again.
		assertEquals("Alarm 1.0?Alarm 1.2?", map.comprovaAlarmes("0005", "Alarm 1.0?Alarm 1.2?", 1, context));
		// Each digit is hex, in block 1 and in the others.
		assertEquals("Alarm 1.0?Alarm 1.2?Alarm 1.5?Alarm 1.7?", map.comprovaAlarmes("00A5", "", 1, context));
		assertEquals("Alarm 2.1?Alarm 2.3?", map.comprovaAlarmes("000A", "", 2, context));
		// A cleared alarm goes with its "?"; the one still set stays, although it starts with the same text.
		assertEquals("Alarm 1.10?", map.comprovaAlarmes("0400", "Alarm 1.1?Alarm 1.10?", 1, context));
	}

	@Test
	public void reservedOutputValuesAreSkippedWithoutDuplicatingOthers() throws Exception {
		Main main = startMain();
		// Replies are fed directly, as if the output group (type 5) were being read.
		Main.requestAdvanced = true;
		Main.requestAdvancedType = 5;
		// Address 01, function 03, byte count 0x32 = 50 bytes, so 25 registers holding 100 to 124.
		StringBuilder frame = new StringBuilder("010332");
		for (int r = 0; r < 25; r++) frame.append(String.format("%04X", 100 + r));
		reply(main, 20, frame.toString());
		reply(main, 20, frame.toString());
		// 25 registers give 22 rows, and the second identical reply adds none.
		assertEquals(22, Main.data.size());
		assertEquals("L3 Output Current Measure", Main.data.get(6).title);
		assertEquals("L1 Output Apparent Power Measure", Main.data.get(7).title);
		// Row 7 holds register 10's value 110, shown as 11.0 kVA. So three of registers 0 to 9 are
		// skipped, and none after them.
		assertEquals("11.0 kVA", Main.data.get(7).value);
		assertEquals("Total Output Load Level Measure", Main.data.get(21).title);
	}
}
