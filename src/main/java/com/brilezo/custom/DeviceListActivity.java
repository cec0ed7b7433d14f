/*
 * Shows the bonded devices at once and, after the scan button, the unbonded devices that a
 * discovery reports through a broadcast receiver registered in onCreate and removed in onDestroy.
 * Both lists share one click listener. It stops discovery, cuts the address from the end of the
 * tapped row and returns it as the result. Rows without a line break are placeholders and are
 * ignored, so the result stays RESULT_CANCELED unless a device row is tapped.
 */
package com.brilezo.custom;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices, and the others found by a scan. Tapping one returns RESULT_OK with its
 * address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Backing out returns no address.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button hides itself, so a screen starts at most one scan from it.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevices);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newListView = (ListView) findViewById(R.id.new_devices);
		newListView.setAdapter(mNewDevices);
		newListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = mBtAdapter.getBondedDevices();
		if (bonded.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : bonded) {
				pairedDevices.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			pairedDevices.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan still running after the screen is gone; the receiver is unregistered to
		// match the registration in onCreate.
		if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A discovery already running is cancelled first so that the new one starts afresh.
		if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Discovery is stopped before leaving, since a running scan slows the connection the
			// caller is about to open.
			mBtAdapter.cancelDiscovery();
			// A row is the name, a line break and the 17-character address; the "none" rows
			// carry no address.
			String info = ((TextView) v).getText().toString();
			if (!info.contains("\n")) return;
			Intent intent = new Intent();
			// The address is the last 17 characters, the six colon-separated hex pairs that
			// getAddress gives.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// If the scan found nothing, a placeholder row is shown; like none_paired it has
				// no line break, so tapping it does nothing.
				if (mNewDevices.getCount() == 0) {
					mNewDevices.add(getString(R.string.none_found));
				}
			}
		}
	};
}
