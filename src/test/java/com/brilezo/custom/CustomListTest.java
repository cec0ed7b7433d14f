/*
 * Robolectric tests of CustomListActivity: the password dialog in front of it, the add dialog's
 * range checks, and the request list kept in CustomListActivity.customAdress and saved. They also
 * cover the rows in Main.dataCustomShow as polled values arrive, editing a register, and exception
 * replies. The helpers open the screen, type into its dialogs and tap rows as a user would, with
 * pump letting queued work run.
 */
package com.brilezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import upsstub.StartApp;

/** The custom register list behind its service password, against the stand-in UPS. */
public class CustomListTest extends UpsTestBase {

	private static final String PASSWORD = "YOUR_SERVICE_PASSWORD";

	/** Opens the screen through Main's custom list button and answers the password dialog. */
	private static ActivityController<CustomListActivity> open(Main main, String password) {
		main.findViewById(R.id.btnCustomList).performClick();
		// The screen is built from the intent Main started, so it runs as if opened from the
		// button.
		return login(Robolectric.buildActivity(CustomListActivity.class, shadowOf(main).getNextStartedActivity()),
				password);
	}

	private static ActivityController<CustomListActivity> login(ActivityController<CustomListActivity> screen,
			String password) {
		screen.setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.pump(10);
		return screen;
	}

	private static void add(CustomListActivity screen, String address, String count) {
		screen.findViewById(R.id.btnCustomAdd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextCustomAddAdress)).setText(address);
		((EditText) dialog.findViewById(R.id.editTextCustomAddNumRegisters)).setText(count);
		dialog.findViewById(R.id.btnCustomAddOk).performClick();
	}

	private static Dialog tap(CustomListActivity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.custom_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		return ShadowDialog.getLatestDialog();
	}

	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Each row as "address=value", so whole lists compare in one assertion.
		for (AdvancedData row : Main.dataCustomShow) rows.add(row.title + "=" + row.value);
		return rows;
	}

	@Test
	public void registersAreListedEditedDeletedAndKept() {
		Main main = connectedMain();
		ActivityController<CustomListActivity> controller = open(main, PASSWORD);
		CustomListActivity screen = controller.get();
		// Addresses are typed one-based: 17 with three registers requests registers 16 to 18
		// (start 0x0010) and lists rows 17, 18 and 19.
		add(screen, "17", "3");
		add(screen, "93", "1");
		List<String> hex = Arrays.asList("17=0FA0", "18=0FAA", "19=0F96", "93=0001");
		pumpUntil(() -> rows().equals(hex));
		assertEquals(4, ((ListView) screen.findViewById(R.id.custom_list)).getAdapter().getCount());

		screen.findViewById(R.id.radioDecimal).performClick();
		// Decimal mode shows the same values in base ten: 0x0FA0 is 4000.
		pumpUntil(() -> rows().equals(Arrays.asList("17=4000", "18=4010", "19=3990", "93=1")));

		Dialog edit = tap(screen, 1);
		EditText hexValue = (EditText) edit.findViewById(R.id.editTextCustomEditValue);
		EditText intValue = (EditText) edit.findViewById(R.id.editTextCustomEditValueInt);
		hexValue.setText("1234");
		// The two fields follow each other: 0x1234 is 4660.
		assertEquals("4660", intValue.getText().toString());
		// Focusing the decimal field first makes its text drive the hex field, so 4661 gives 1235.
		intValue.requestFocus();
		intValue.setText("4661");
		assertEquals("1235", hexValue.getText().toString());
		edit.findViewById(R.id.btnCustomEditValue).performClick();
		// Row 18 is register 0x0011 = 17, one below the shown address.
		pumpUntil(() -> ups.get(0x0011) == 0x1235);
		pumpUntil(() -> rows().contains("18=4661"));

		// Deleting row 93 drops its whole request, leaving only the one for 17 to 19.
		tap(screen, 3).findViewById(R.id.btnCustomEditDelete).performClick();
		assertEquals(Arrays.asList("010300100003"), CustomListActivity.customAdress);
		assertEquals(0, refreshesAfterDestroy(controller, screen.adapter));
		// Reopening loads the saved request list and the decimal mode, and the edited value is
		// polled back.
		CustomListActivity restarted = open(main, PASSWORD).get();
		assertEquals(1, Main.data.size());
		pumpUntil(() -> rows().equals(Arrays.asList("17=4000", "18=4661", "19=3990")));

		restarted.findViewById(R.id.btnCustomRemoveAll).performClick();
		assertTrue(CustomListActivity.customAdress.isEmpty());
		// Remove all also empties the saved copy.
		assertEquals(0, restarted.loadArray("customAdress", restarted).size());
	}

	@Test
	public void anExceptionReplyToastsAndDropsThatEntry() throws Exception {
		Main main = connectedMain();
		ActivityController<CustomListActivity> controller = open(main, PASSWORD);
		CustomListActivity screen = controller.get();
		add(screen, "17", "1");
		// 1281 is register 0x0500, which the UPS refuses with an exception reply.
		add(screen, "1281", "1");
		pumpUntil(() -> CustomListActivity.customAdress.size() == 1);
		assertEquals("The specified adress is wrong", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("010300100001"), CustomListActivity.customAdress);
		pumpUntil(() -> rows().equals(Arrays.asList("17=0FA0")));

		// Back on the main view, an exception reply to a main request leaves the custom list alone.
		controller.pause().stop().destroy();
		// 0x83 is function 03 with the exception bit set, and 02 is the exception code.
		reply(main, 0, "018302");
		assertEquals(Arrays.asList("010300100001"), CustomListActivity.customAdress);
	}

	@Test
	public void passwordAndAddDialogRules() {
		assertTrue(login(Robolectric.buildActivity(CustomListActivity.class), "wrong").get().isFinishing());
		CustomListActivity backedOut = Robolectric.buildActivity(CustomListActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		StartApp.pump(10);
		assertTrue(backedOut.isFinishing());

		CustomListActivity screen = login(Robolectric.buildActivity(CustomListActivity.class), PASSWORD).get();
		// Addresses must be 1 to 65536 and counts 1 to 64; empty fields fail the same checks.
		String[][] rejected = {{"0", "1", "badAdress"}, {"65537", "1", "badAdress"},
				{"1", "65", "tooManyRegisters"}, {"1", "0", "tooManyRegisters"},
				{"", "1", "badAdress"}, {"1", "", "tooManyRegisters"}};
		for (String[] c : rejected) {
			add(screen, c[0], c[1]);
			int message = screen.getResources().getIdentifier(c[2], "string", screen.getPackageName());
			assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(CustomListActivity.customAdress.isEmpty());
		add(screen, "100", "10");
		add(screen, "65536", "64");
		// Requests are kept as lowercase hex: 100 with 10 gives start 0x0063 and count 0x000a, and
		// 65536 with 64 gives 0xffff and 0x0040.
		assertEquals(Arrays.asList("01030063000a", "0103ffff0040"), CustomListActivity.customAdress);
		// The first request is also Main.data's first title.
		assertEquals("01030063000a", Main.data.get(0).title);
	}

	@Test
	public void editWritesTheRowsRegisterWithFunction10() {
		CustomListActivity screen = login(Robolectric.buildActivity(CustomListActivity.class), PASSWORD).get();
		add(screen, "100", "3");
		AdvancedData row = new AdvancedData();
		row.title = "102";
		row.value = "0000";
		// A row two registers into the request starting at register 99, so register 101, shown as
		// 102.
		row.offset = 2;
		Main.dataCustomShow.add(row);
		Dialog edit = tap(screen, 0);
		((EditText) edit.findViewById(R.id.editTextCustomEditValue)).setText("1A");
		edit.findViewById(R.id.btnCustomEditValue).performClick();
		assertTrue(Main.bCustomPreset);
		// Address 01, function 10, start 0065 (register 101), one register, 02 bytes, value 001A.
		// With no link, the frame waits in presetCustomTrama with bCustomPreset set.
		assertEquals("01100065000102001A", Main.presetCustomTrama);
	}

	@Test
	public void registerFormats() {
		Main main = startMain();
		// Binary output is padded to all 16 bits.
		assertEquals("0000000010100101", main.HexToBinary("00A5"));
		assertEquals("65535", main.HexToDecimal("FFFF"));
		assertEquals("AB", main.HexToAscii("4142"));
		// Signed values are 16-bit two's complement: 0xFFFE is 65534 - 65536 = -2.
		assertEquals("-2", main.HexToSigned("FFFE"));
		assertEquals("32767", main.HexToSigned("7FFF"));
		assertEquals("-32768", main.HexToSigned("8000"));
	}
}
