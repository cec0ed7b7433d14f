/*
 * Robolectric tests of start-up: the splash delay, the dialogs Main shows when Bluetooth is
 * missing or off, the connect path that ends in polling, and DeviceListActivity's lists and
 * result. Time is moved on with StartApp.pump. Activities are built with Robolectric controllers,
 * and startMain and text are inherited from UpsTestBase.
 */
package com.brilezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;

import upsstub.StartApp;

/** Splash, the Bluetooth check and connecting through the device list. */
public class AppFlowTest extends UpsTestBase {

	@Test
	public void splashOpensMainAfterOneAndAHalfSeconds() {
		SplashCube splash = Robolectric.buildActivity(SplashCube.class).setup().get();
		// Nothing has been started after 1400 ms, and 200 ms more starts Main, so the delay ends
		// between the two.
		StartApp.pump(1400);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		StartApp.pump(200);
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noAdapterShowsTheNoBluetoothDialog() {
		// With Bluetooth unsupported the shadow reports no adapter, the case Main answers with the
		// no-Bluetooth dialog.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startMain();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_dialog_no_bt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void adapterOffAsksToTurnItOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Main main = startMain();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_dialog_turn_on_bt), shadowOf(prompt).getMessage().toString());
		// Yes asks the system to enable Bluetooth through ACTION_REQUEST_ENABLE, started for a
		// result.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.pump(10);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		// A fresh Main for the other branch: No leads to the no-Bluetooth dialog instead.
		main = startMain();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.pump(10);
		assertEquals(main.getString(R.string.alert_dialog_no_bt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void connectsThroughTheDeviceListAndPolls() {
		Main main = startMain();
		// The custom list button stays disabled until a link is up and data has come in.
		assertFalse(main.findViewById(R.id.btnCustomList).isEnabled());
		StartApp.connect(main);
		StartApp.pump(100);
		assertEquals(main.getString(R.string.connected), text(main, R.id.txtBluetoothStatus));
		assertEquals(main.getString(R.string.dataReceived), text(main, R.id.txtDataStatus));
		assertTrue(main.findViewById(R.id.btnCustomList).isEnabled());
		// The last request is the first poll without its CRC: address 01, function 03, start
		// register 0000, one register.
		assertEquals("010300000001", main.ultimEnviat);
	}

	@Test
	public void deviceListScansForOtherDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no bonded devices, the paired list holds only the none_paired row.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// The "none" row carries no address: tapping it returns nothing and leaves the list open.
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertFalse(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		assertNull(shadowOf(list).getResultIntent());

		((Button) list.findViewById(R.id.button_scan)).performClick();
		assertTrue(adapter.isDiscovering());
		ListView found = (ListView) list.findViewById(R.id.new_devices);

		BluetoothDevice other = adapter.getRemoteDevice("00:12:6F:00:00:02");
		shadowOf(other).setName("Other");
		// These two broadcasts are what a real discovery sends; pump lets the receiver handle
		// them.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		StartApp.pump(10);
		// One row only, the found device, because the list was not empty when discovery finished
		// and no none_found row was added.
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Other\n00:12:6F:00:00:02", found.getAdapter().getItem(0));

		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		assertEquals("00:12:6F:00:00:02",
				shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
