package com.brilezo.custom;

import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import upsstub.StandInUps;
import upsstub.StartApp;

/**
 * Each test starts with the app's static state as a fresh process has it, Bluetooth on and the
 * stand-in UPS paired and answering.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpsTestBase {

	protected StandInUps ups;

	@Before
	public void freshProcess() throws Exception {
		// These statics outlive a test because Robolectric runs all the tests in one JVM. Without
		// the reset, an earlier test's request number or lists would carry over into the next one.
		Main.numpeticio = 0;
		Main.bCustomList = false;
		Main.bCustomPreset = false;
		Main.showCustomType = 0;
		Main.requestAdvanced = false;
		Main.requestAdvancedType = 0;
		Main.data = new ArrayList<AdvancedData>();
		Main.dataCustomShow = new ArrayList<AdvancedData>();
		CustomListActivity.customAdress = new ArrayList<String>();
		ups = StartApp.pairStandIn();
	}

	/** Closes the link first, so that its reader ends quietly instead of reporting to the next test. */
	@After
	public void stopStandIn() {
		if (Main.mSerialService != null) Main.mSerialService.stop();
		ups.stop();
	}

	protected static Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Main, connected to the stand-in through the device list, its first cycle polled. */
	protected static Main connectedMain() {
		Main main = startMain();
		StartApp.connect(main);
		// Fails through pumpUntil if btnInfo is not enabled within 15 s of looper time.
		pumpUntil(() -> main.btnInfo.isEnabled());
		return main;
	}

	protected static void pumpUntil(BooleanSupplier done) {
		// The condition is checked before each step, so one that is already true pumps nothing.
		// 300 steps of 50 ms make up the 15 s.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) StartApp.pump(50);
		if (!done.getAsBoolean()) throw new AssertionError("not reached within 15 s of looper time");
	}

	protected static String text(Main main, int id) {
		return StartApp.text(main, id);
	}

	protected static String text(TextView view) {
		return view.getText().toString();
	}

	/** Destroys the screen, then counts how often its list is refreshed in the next second. */
	protected static int refreshesAfterDestroy(ActivityController<?> screen, BaseAdapter adapter) {
		// An array, so that the anonymous observer can count into it.
		int[] refreshes = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		// The observer is registered before the destroy, so a refresh that the screen still posts
		// afterwards is counted.
		screen.pause().stop().destroy();
		StartApp.pump(1000);
		return refreshes[0];
	}

	/** Main's Bluetooth handler, which decodes each reply. */
	protected static Handler handler(Main main) throws Exception {
		Field field = Main.class.getDeclaredField("mHandlerBT");
		field.setAccessible(true);
		return (Handler) field.get(main);
	}

	/** Hands Main a reply (hex without CRC; the right CRC is added) as the answer to request n. */
	protected static void reply(Main main, int n, String hex) throws Exception {
		String crc = ModBus.invierte(ModBus.CRC16int(ModBus.hexStringToIntArray(hex)));
		replyRaw(main, n, hex + crc);
	}

	protected static void replyRaw(Main main, int n, String hexWithCrc) throws Exception {
		// The handler decodes a reply by the request number in numpeticio, so that number is set
		// first. handleMessage then runs at once on this thread, not through the looper.
		Main.numpeticio = n;
		Handler handler = handler(main);
		handler.handleMessage(handler.obtainMessage(Main.MESSAGE_READ, ModBus.hexStringToByteArray(hexWithCrc)));
	}
}
