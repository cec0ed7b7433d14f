/*
 * Host steps shared by the tests and by its own start run. pairStandIn, launch and connect bring
 * the app to a connected Main. pump advances the main looper only in 10 ms steps, each after
 * StandInUps.settle, so looper time never runs ahead of the replies.
 */
package upsstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilezo.custom.DeviceListActivity;
import com.brilezo.custom.Main;
import com.brilezo.custom.R;
import com.brilezo.custom.SplashCube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

/**
 * The start. Robolectric hosts the app, so this does the host's part and no more: Bluetooth on,
 * the stand-in UPS paired under a name, SplashCube launched and followed into Main, connected as a
 * user would (on/off button, then the UPS picked in DeviceListActivity) and polled for a few
 * seconds; then it prints what Main shows and writes target/main.png. The tests share its steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

	public static final String UPS_ADDRESS = "00:12:6F:00:00:01";

	/** Bluetooth on, the UPS paired, and the stand-in answering at the far end of the socket. */
	public static StandInUps pairStandIn() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice ups = adapter.getRemoteDevice(UPS_ADDRESS);
		shadowOf(ups).setName("UPS");
		shadowOf(adapter).setBondedDevices(Collections.singleton(ups));
		StandInUps standIn = new StandInUps();
		standIn.start();
		return standIn;
	}

	/** SplashCube, followed into Main once its 1.5 s are up. */
	public static Main launch() {
		SplashCube splash = Robolectric.buildActivity(SplashCube.class).setup().get();
		pump(1600);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(Main.class, next).setup().get();
	}

	/** The on/off button, then the first paired device picked in DeviceListActivity. */
	public static void connect(Main main) {
		main.findViewById(R.id.btnOnOff).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Runs the main looper for ms of its time, in 10 ms steps, each once the stand-in has answered. */
	public static void pump(long ms) {
		for (long t = 0; t < ms; t += 10) {
			try {
				StandInUps.settle();
			} catch (IOException | InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	public static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		StandInUps ups = pairStandIn();
		Main main = launch();
		connect(main);
		pump(6000);
		int[] shown = {R.id.txtBluetoothStatus, R.id.txtOutput, R.id.txtInverter, R.id.txtRectifier,
				R.id.txtL1Entrada, R.id.txtL2Entrada, R.id.txtL3Entrada, R.id.txtHz, R.id.txtL1Sortida,
				R.id.txtL2Sortida, R.id.txtL3Sortida, R.id.txtProgressBarL1Value, R.id.txtProgressBarL2Value,
				R.id.txtProgressBarL3Value, R.id.txtBatteryChargeValue, R.id.txtBatteryTemperatureValue,
				R.id.textDia, R.id.Textmes, R.id.txtYear, R.id.Horesm};
		for (int id : shown) {
			System.out.println(main.getResources().getResourceEntryName(id) + ": " + text(main, id));
		}
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screenshot: target/main.png");
		ups.stop();
	}
}
