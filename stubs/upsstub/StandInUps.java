/*
 * start() attaches a daemon thread to the far end of Robolectric's socket. The thread reads each
 * request with readFrame, computes the reply from the shared register map in answer, and writes it
 * back after a short sleep. The answering flag and the static current let settle(), which
 * StartApp.pump calls before each looper step, wait until that reply is written and read. Tests
 * change the map with set while the thread runs.
 */
package upsstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the UPS, which is a device and is not rebuilt: a Modbus RTU slave, address 1, at
 * the far end of the app's own Bluetooth socket under Robolectric. Its register table is loaded
 * from stubs/ups-registers.txt and can be changed by a run; every reply is computed from it.
 * Function 0x03 reads registers (exception 0x83, code 02, where the table lacks one), function
 * 0x10 stores registers and answers with the 8-byte echo; a frame with a wrong CRC or for another
 * address gets no answer.
 */
public class StandInUps {

	public static final String TABLE = "stubs/ups-registers.txt";
	private static final int ADDRESS = 1;
	/** A device's turnaround before it answers, in real milliseconds. */
	private static final long TURNAROUND_MS = 5;

	/** The stand-in that start() attached last, which the host's pump waits for. */
	private static StandInUps current;

	private final Map<Integer, Integer> registers = new ConcurrentHashMap<Integer, Integer>();
	private Thread thread;
	private InputStream fromApp;
	private OutputStream toApp;
	private InputStream appSide;
	private volatile boolean answering;

	public StandInUps() throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(TABLE))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.replaceAll("#.*", "").trim();
				if (line.isEmpty()) continue;
				String[] pair = line.split("=");
				registers.put(Integer.decode(pair[0].trim()), Integer.decode(pair[1].trim()));
			}
		}
	}

	public Integer get(int register) {
		return registers.get(register);
	}

	public void set(int register, int value) {
		registers.put(register, value);
	}

	/**
	 * Takes the far end of the socket that the app gets for any device, and answers its frames on
	 * a thread that stays alive, as the pipes need.
	 */
	public void start() throws IOException {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		final DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		fromApp = in;
		toApp = shadowOf(socket).getInputStreamFeeder();
		appSide = socket.getInputStream();
		current = this;
		thread = new Thread("StandInUps") {
			@Override
			public void run() {
				try {
					while (true) {
						int first = in.read();
						answering = true;
						byte[] reply = answer(readFrame(first, in));
						Thread.sleep(TURNAROUND_MS);
						if (reply != null) {
							toApp.write(reply);
							toApp.flush();
						}
						answering = false;
					}
				} catch (IOException | InterruptedException e) {
					// Stopped, or the link was dropped.
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Drops the link: the app's reader sees the end of the stream. */
	public void dropLink() throws IOException {
		toApp.close();
	}

	public void stop() {
		if (thread != null) thread.interrupt();
		if (current == this) current = null;
	}

	/**
	 * Waits (a second at most) until every request the app wrote is answered and the app has read
	 * the answer, so that the host handles each reply as it comes, whatever the machine's speed.
	 */
	public static void settle() throws IOException, InterruptedException {
		StandInUps ups = current;
		for (int i = 0; ups != null && i < 1000; i++) {
			if (!ups.answering && ups.fromApp.available() == 0 && ups.appSide.available() == 0) break;
			Thread.sleep(1);
		}
		// The app's reader hands on a frame just after its last byte.
		Thread.sleep(1);
	}

	/** Reads one request: address (read already), function, then the rest by the function. */
	private static byte[] readFrame(int address, DataInputStream in) throws IOException {
		if (address < 0) throw new IOException("closed");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] head = {(byte) address, in.readByte()};
		frame.write(head);
		byte[] rest;
		if (head[1] == 0x10) {
			byte[] counts = new byte[5];
			in.readFully(counts);
			frame.write(counts);
			rest = new byte[(counts[4] & 0xFF) + 2];
		} else {
			rest = new byte[6];
		}
		in.readFully(rest);
		frame.write(rest);
		return frame.toByteArray();
	}

	private byte[] answer(byte[] request) {
		int n = request.length;
		if (request[0] != ADDRESS || crc(request, n - 2) != word(request[n - 1], request[n - 2])) return null;
		int start = word(request[2], request[3]);
		int count = word(request[4], request[5]);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (request[1] == 0x03) {
			for (int r = start; r < start + count; r++) {
				if (!registers.containsKey(r)) return withCrc(new byte[] {ADDRESS, (byte) 0x83, 0x02});
			}
			reply.write(ADDRESS);
			reply.write(0x03);
			reply.write(count * 2);
			for (int r = start; r < start + count; r++) {
				int value = registers.get(r);
				reply.write(value >> 8);
				reply.write(value);
			}
		} else if (request[1] == 0x10) {
			for (int i = 0; i < count; i++) {
				registers.put(start + i, word(request[7 + 2 * i], request[8 + 2 * i]));
			}
			reply.write(request, 0, 6);
		}
		return withCrc(reply.toByteArray());
	}

	private static int word(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	/** The frame followed by its CRC-16, low byte first. */
	private static byte[] withCrc(byte[] frame) {
		byte[] out = java.util.Arrays.copyOf(frame, frame.length + 2);
		int crc = crc(frame, frame.length);
		out[frame.length] = (byte) crc;
		out[frame.length + 1] = (byte) (crc >> 8);
		return out;
	}

	/** Modbus CRC-16: start 0xFFFF, polynomial 0xA001, bit by bit from the lowest. */
	private static int crc(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
