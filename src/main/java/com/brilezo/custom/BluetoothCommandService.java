/*
 * Opens an RFCOMM link to a chosen device, reads its replies and writes request frames. connect
 * starts a thread that opens the socket and publishes it and its output stream under the object's
 * lock. That thread then posts the device name and the connected state to the handler and stays in
 * read until the stream ends or fails. write takes the output stream under the same lock and sends
 * only while the state is connected. stop closes the socket and clears both fields, which also
 * tells the reading thread not to report a lost link.
 */
package com.brilezo.custom;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to the UPS over a Bluetooth RFCOMM socket (Serial Port Profile). It connects on
 * its own thread, then reads on that thread, gathering the reply bytes into whole Modbus frames.
 * The state, the device's name, each whole frame and a failed or lost link are reported to the
 * handler given by Main.
 */
public class BluetoothCommandService {

	/**
	 * Service UUID the RFCOMM socket is opened for; the device must offer a matching service
	 * record.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** States reported as arg1 of Main.MESSAGE_STATE_CHANGE. */
	public static final int STATE_NONE = 0;
	public static final int STATE_NOT_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	/** True once a whole reply frame came after the last write. */
	public volatile boolean rebutFinal = false;

	/** True once any reply byte came after the last write. */
	private volatile boolean bytesRebuts = false;

	public BluetoothCommandService(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * Every call posts MESSAGE_STATE_CHANGE with the state as arg1, even when the state is
	 * unchanged, so the handler sees each change in order.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Puts the service in its idle start state, with no link open. */
	public synchronized void start() {
		stop();
	}

	/** Closes the link, if any, and leaves the service idle. */
	public synchronized void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e("", "close failed", e);
			}
		}
		mSocket = null;
		mOutStream = null;
		setState(STATE_NONE);
	}

	/** Opens the link to the device on a new thread, which then reads the replies. */
	public synchronized void connect(final BluetoothDevice device) {
		setState(STATE_CONNECTING);
		new Thread("BluetoothCommandService") {
			@Override
			public void run() {
				BluetoothSocket socket;
				InputStream in;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					in = socket.getInputStream();
					// Both fields are set under the lock so that stop and write always see the
					// socket and its stream together.
					synchronized (BluetoothCommandService.this) {
						mSocket = socket;
						mOutStream = socket.getOutputStream();
					}
				} catch (IOException e) {
					// A failed open is reported the same way as a lost link: a toast message, then
					// STATE_NOT_CONNECTED.
					connectionLost();
					return;
				}
				Message msg = mHandler.obtainMessage(Main.MESSAGE_DEVICE_NAME);
				Bundle bundle = new Bundle();
				bundle.putString(Main.DEVICE_NAME, device.getName());
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				setState(STATE_CONNECTED);
				read(socket, in);
			}
		}.start();
	}

	/**
	 * Gathers reply bytes until a whole frame came: address, function, then 5 + byte count bytes
	 * for a read (0x03), 8 for a write (0x10) and 5 for an exception. Each frame goes to the
	 * handler as Main.MESSAGE_READ, at the start of a buffer that holds the longest frame, with
	 * its length as arg1.
	 */
	private void read(BluetoothSocket socket, InputStream in) {
		// Room for the longest frame, a read reply with byte count 255. Example: the reply 01 03
		// 02 00 2A 39 9B has byte count 2, so frameLength gives 5 + 2 = 7 and the frame is posted
		// when the seventh byte arrives.
		byte[] frame = new byte[5 + 255];
		int count = 0;
		try {
			int b;
			while ((b = in.read()) >= 0) {
				bytesRebuts = true;
				frame[count++] = (byte) b;
				// frameLength needs the function byte and, for a read, the byte count, so it is
				// only asked from the third byte on.
				if (count >= 3 && count == frameLength(frame)) {
					rebutFinal = true;
					mHandler.obtainMessage(Main.MESSAGE_READ, count, -1, frame).sendToTarget();
					// A new buffer per frame, since the handler may still be reading the one just
					// posted.
					frame = new byte[frame.length];
					count = 0;
				}
			}
		} catch (IOException e) {
			Log.e("", "read failed", e);
		}
		// A link closed by stop() is no longer mSocket and is not reported.
		synchronized (this) {
			if (socket != mSocket) return;
		}
		connectionLost();
	}

	private static int frameLength(byte[] frame) {
		switch (frame[1]) {
			case 0x03:
				return 5 + (frame[2] & 0xFF);
			case 0x10:
				return 8;
			default:
				return 5;
		}
	}

	private void connectionLost() {
		mHandler.obtainMessage(Main.MESSAGE_TOAST).sendToTarget();
		setState(STATE_NOT_CONNECTED);
	}

	/** Writes the frame once the link is connected, clearing the reply flags first. */
	public void write(byte[] out) {
		OutputStream os;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			os = mOutStream;
		}
		// The flags are cleared before writing, so no reply to this request can arrive before they
		// are reset.
		bytesRebuts = false;
		rebutFinal = false;
		try {
			os.write(out);
			os.flush();
		} catch (IOException e) {
			Log.e("", "write failed", e);
		}
	}

	/** True once reply bytes came after the last write. */
	public boolean contestacioRebuda() {
		return bytesRebuts;
	}
}
