/*
 * Measures how reachable a host is and how long a round trip takes, by sending test packets tagged
 * with sequence numbers over UDP and TCP ports and matching the echoed numbers in replies. Callers
 * build PingHost objects holding PingPort entries and add them through addHost. A run then opens
 * one non-blocking channel per port on a shared Selector and polls every channel until all ports
 * finish or six seconds pass. Each PingPort maps random sequence numbers to TestPacket timings,
 * and native methods can obscure its packets with a key and DNS-encode them. Progress and results
 * go out as broadcast Intents.
 */
package net.meldemex.lib.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint("UseSparseArrays")
public class PingUtils {

	static {
		// Loads the native code behind obscureIn, obscureOut, decodeDns and encodeDns when the
		// class initialises; if the library is absent, initialisation throws.
		System.loadLibrary("pingutil");
	};

	/**
	 * Action of every broadcast, whose "status" extra holds a PING_* code. A run sends PING_START,
	 * then PING_HOST_START and a PING_PORT_START per port for each host, PING_PORT_DONE as each
	 * port finishes or at the end, PING_HOST_DONE per host, and finally PING_FINISH.
	 */
	public static final String BROADCAST_PING = "net.meldemex.lib.openvpn.ping";
	public final static int PING_START = 1;
	public final static int PING_HOST_START = 2;
	public final static int PING_PORT_START = 3;
	public final static int PING_PORT_DONE = 4;
	public final static int PING_HOST_DONE = 5;
	public final static int PING_FINISH = 6;

	private static boolean verbose = false;

	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
	private Context context;
	private List<PingHost> hosts = new ArrayList<>();
	/**
	 * One generator, seeded from the clock, supplies the sequence numbers for every PingPort.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public PingUtils(Context context) {
		this.context = context;
	}

	private static Intent createStatusIntent(int status) {
		return new Intent(BROADCAST_PING).putExtra("status", status);
	}

	/**
	 * Close failures are printed and dropped, so runPing goes on closing the remaining channels.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}


	/**
	 * Sends the next due UDP packet, if there is one, and then drains replies. Any exception is
	 * swallowed, so a failing port does not end the polling loop.
	 */
	private void pollUdpPort(DatagramChannel channel, PingPort port) {
		try {
			long seq = port.getNextSeq();
			if (seq != 0) {
				port.sendTestPing(channel, seq);
			}

			readResponses(channel, port, true);
		} catch (Throwable e) {
		}
	}

	/**
	 * Drains the channel until read returns 0 (no data on a non-blocking channel) or -1 (end of
	 * stream). A datagram is one reply; a TCP stream holds frames, each a 2-byte length and then
	 * the reply, and a frame not yet whole stays in the port's buffer until the rest is read.
	 */
	private void readResponses(SelectableChannel channel, PingPort port, boolean isUdp) throws IOException {
		// Each port keeps its own 2048-byte buffer across calls, so part of a TCP frame can wait
		// there for the next read.
		ByteBuffer buffer = port.buffer;
		while (true) {
			int count = 0;
			if (channel instanceof DatagramChannel) {
				count = ((DatagramChannel) channel).read(buffer);
			} else if (channel instanceof SocketChannel) {
				count = ((SocketChannel) channel).read(buffer);
			}
			if (count <= 0)
				return;
			buffer.flip();
			if(verbose){
				Log.v("TEST", port + " readed:" + count + "\n" + bytesToHex(buffer.array(), buffer.limit()));
			}
			int end = buffer.limit();
			// A UDP reply needs at least one byte; a TCP frame needs its two length bytes before
			// its size can be read.
			while (buffer.remaining() >= (isUdp ? 1 : 2)) {
				int start = buffer.position();
				if (!isUdp) {
					// The prefix is an unsigned big-endian 16-bit length. For example, prefix 00
					// 0E at start 0 gives frameEnd 16, so if only 10 bytes have arrived the loop
					// breaks and waits for more.
					int frameEnd = start + 2 + (buffer.getShort(start) & 0xFFFF);
					if (frameEnd > end)
						break;
					// Narrowing the limit makes decodeResponse copy only this frame.
					buffer.limit(frameEnd);
				}
				// extract test response from dns & obscure packet
				byte[] decoded = port.decodeResponse(buffer, isUdp ? 0 : start + 2);
				if (verbose) {
					Log.v("TEST", port + " decoded:" + decoded.length + "\n" + bytesToHex(decoded, decoded.length));
				}
				long seq = bytesToSeq(decoded);
				// Steps past the consumed frame and restores the full limit, so the next frame in
				// the same read can be found.
				buffer.position(buffer.limit());
				buffer.limit(end);
				if (verbose)
					Log.v("TEST", port + " Received:" + bytesToHex(longToBytes(seq), 8));
				port.updateResult(seq, System.currentTimeMillis());
			}
			// Moves any unconsumed bytes to the front and readies the buffer for the next read.
			buffer.compact();
		}
	}

	private void registerHostChannels(Map<Channel, PingPort> channelMap, Selector selector) throws IOException {
		for (PingHost host : hosts) {
			host.openChannels(channelMap, selector);
		}
	}

	/**
	 * Handles one TCP port per round. It first completes the non-blocking connect, then sends the
	 * next packet or, when none is due, reads replies. On any error it closes the channel and
	 * returns false so that runPing cancels its key.
	 */
	private boolean processTcpChannel(SocketChannel channel, PingPort port) {
		// constantly check result
		try {
			if (!channel.isConnected()) {
				if (channel.isConnectionPending()) {
					if (channel.finishConnect()) {
						if(verbose)
							Log.v("TEST", "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
					}
				}
			} else {
				long seq = port.getNextSeq();
				if (seq != 0) {
					port.sendTestPing(channel, seq);
				} else {
					readResponses(channel, port, false);
				}
			}
		} catch (Throwable e) {
			if(verbose)
				Log.e("TEST", channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
			closeQuietly(channel);
			return false;

		}
		return true;
	}


	/**
	 * Builds a 14-byte packet: the marker byte, the sequence as 8 big-endian bytes, then 5 zero
	 * bytes. The buffer has position 0 and limit 14, and sendTestPing encodes its backing array.
	 */
	public static ByteBuffer createRawPacket(long seq) {
		byte[] longArr = longToBytes(seq);
		byte[] testTail = new byte[] { 0, 0, 0, 0, 0 };

		int len = longArr.length + 1 + testTail.length;
		ByteBuffer packet = ByteBuffer.allocate(len);

		byte[] array = packet.array();
		array[0] = (byte) 0x38; // packet type marker
		System.arraycopy(longArr, 0, array, 1, longArr.length);
		System.arraycopy(testTail, 0, array, longArr.length + 1, testTail.length);

		return packet;
	}

	private static byte[] longToBytes(long value) {
		ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(0, value);
		return b.array();
	}

	/**
	 * Reads the bytes back as a big-endian long, the inverse of longToBytes; bytesToSeq always
	 * passes exactly 8 bytes.
	 */
	private static long bytesToLong(byte[] longArr) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.put(longArr, 0, longArr.length);
		byteBuffer.flip();// need flip
		return byteBuffer.getLong();
	}

	/**
	 * Writes two uppercase hex digits and a space for each of the first len bytes, so {0x0A, 0xFF}
	 * becomes "0A FF ".
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		char[] hexChars = new char[len * 3];
		for (int j = 0; j < len; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexDigits[v >>> 4];
			hexChars[j * 3 + 1] = hexDigits[v & 0x0F];
			hexChars[j * 3 + 2] = ' ';
		}
		return new String(hexChars);
	}

	/**
	 * Takes the echoed sequence from bytes 14 to 21 of the decoded reply, but only when the first
	 * byte shifted right by 3 equals 8 or 5 and the reply has at least 22 bytes; otherwise it
	 * returns 0.
	 */
	private static long bytesToSeq(byte[] response) {
		if (response == null || response.length == 0)
			return 0; // invalid header or corrupted data
		int b = response[0] >> 3;
		if ((b == 8 || b == 5) && response.length >= 22) {
			return bytesToLong(Arrays.copyOfRange(response, 14, 22));
		} else {
			return 0;
		}
	}

	/**
	 * The deadline is checked before each round and a round can wait one second in select, so a
	 * run can last slightly longer than six seconds.
	 */
	private void runPing() {
		Map<Channel, PingPort> channelMap = new HashMap<>();
		Selector selector = null;

		context.sendBroadcast(createStatusIntent(PING_START));

		try {
			selector = Selector.open();
			registerHostChannels(channelMap, selector);
			long timeout = System.currentTimeMillis() + 6000l;
			while (System.currentTimeMillis() < timeout) {
				// Readiness only shortens the wait. Every channel is polled each round, so due
				// packets still go out in rounds where nothing arrives.
				selector.select(1000); // wait for event or 1s
				// The loop never reads the selected keys, so it clears them to stop the set
				// carrying over between rounds.
				selector.selectedKeys().clear();
				for (Map.Entry<Channel, PingPort> c : channelMap.entrySet()) {
					if (c.getKey() instanceof DatagramChannel) {
						pollUdpPort((DatagramChannel) c.getKey(), c.getValue());
					} else if (c.getKey() instanceof SocketChannel) {
						// A failed channel is already closed. Cancelling its key removes it from
						// the selector, but it stays in channelMap and is closed again in the
						// finally block.
						if (!processTcpChannel((SocketChannel) c.getKey(), c.getValue())) {
							((SocketChannel) c.getKey()).keyFor(selector).cancel();
						}
					}
				}

				if (allHostsDone())
					break;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Reporting happens in finally, so listeners get PING_HOST_DONE and PING_FINISH even
			// when the run ends with an exception.
			closeQuietly(selector);
			for (Channel channel : channelMap.keySet()) {
				closeQuietly(channel);
			}

			reportHostsDone();
			context.sendBroadcast(createStatusIntent(PING_FINISH));
		}
	}

	private boolean allHostsDone() {
		boolean done = true;
		for (PingHost host : hosts) {
			// The non-short-circuit & checks every host each round. That check is where newly
			// finished ports get their done flag and their PING_PORT_DONE broadcast.
			done = done & host.checkPortsDone();
		}
		return done;
	}

	private void reportHostsDone() {
		for (PingHost host : hosts) {
			host.reportHostDone();
		}
	}

	/**
	 * Native codec keyed by the port's obscure string. sendTestPing applies obscureOut and then
	 * encodeDns, and decodeResponse undoes them in reverse order.
	 */
	private static native byte[] obscureIn(byte[] data, String key);

	private static native byte[] obscureOut(byte[] data, String key);

	private static native byte[] decodeDns(byte[] responseNoHeader);

	private static native byte[] encodeDns(byte[] array);

	public void addHost(PingHost host) {
		// A host broadcasts through this context, so it must be added here before a run starts.
		host.context = this.context;
		this.hosts.add(host);
	}

	public List<PingHost> getHosts() {
		return hosts;
	}

	public void startPing() {
		runPing();
	}

	/**
	 * Returns at once; results arrive only through broadcasts and the PingHost getters.
	 */
	public void startPingAsync() {
		new Thread() {
			@Override
			public void run() {
				runPing();
			}
		}.start();
	}

	/**
	 * Applies the loss factor twice: factor = 1 + (100 - percent) / 100, and the result is factor
	 * * speed * factor. For percent 80 and speed 100 the factor is 1.2 and the result 144; at
	 * percent 100 the result is the speed itself. If either input is at or below 0, it returns -1.
	 */
	public static int getPingLatency(int percent, int speed) {
		if (speed > 0 && percent > 0) {
			// add loss latency
			double loss = 100 - percent;
			loss = 1 + loss / 100;
			return (int) (loss * (speed * loss));
		} else {
			return -1;
		}
	}

	public static class PingPort {
		private boolean done;
		private boolean udp;
		private String obscureKey;
		private boolean dnsEncoded;
		private int port;
		private Map<Long, TestPacket> packets = new HashMap<>();
		private ByteBuffer buffer = ByteBuffer.allocate(2048);

		public PingPort(int port, String obscureKey, boolean dnsEncoded, boolean udp) {
			this.port = port;
			this.obscureKey = obscureKey;
			this.dnsEncoded = dnsEncoded;
			this.udp = udp;
			// prepare packets
			long startTime = System.currentTimeMillis();
			// A UDP port gets 10 packets planned 200 ms apart from construction time, from 0 to
			// 1800 ms; a TCP port gets 2, both due at once. The planned time only holds back
			// sending, and sendTestPing overwrites it with the real send time.
			int count = udp ? 10 : 2;
			for (int i = 0; i < count; i++) {
				long seq = random.nextLong();
				long delay = udp ? i * 200 : 0;
				addItem(seq, startTime + delay);
			}
		}

		/**
		 * Copies from offset to the buffer's limit, undoes the DNS wrapping and then the
		 * obscuring, and strips leading zero bytes, so {0,0,5,7} becomes {5,7}.
		 */
		private byte[] decodeResponse(ByteBuffer buffer, int offset) {
			byte[] data = Arrays.copyOfRange(buffer.array(), offset, buffer.limit());

			if (dnsEncoded)
				data = decodeDns(data);
			if (obscureKey != null) {
				data = obscureIn(data, obscureKey);
				// find zero padding
				int start = 0;
				while (start < data.length && data[start] == 0)
					start++;
				data = Arrays.copyOfRange(data, start, data.length);
			}
			return data;
		}

		public void addItem(long seq, long startTime) {
			packets.put(seq, new TestPacket(startTime));
		}

		/**
		 * True only when every packet has an arrival time; an empty map also counts as done.
		 */
		public boolean checkDone() {
			boolean allArrived = true;

			for (TestPacket p : packets.values()) {
				if (p.endTime == 0) {
					allArrived = false;
					break;
				}
			}
			return allArrived;
		}

		/**
		 * Average roundtrip speed
		 */
		public int getAvgSpeed() {
			// An unanswered packet has endTime 0 and gives a negative time, so only positive round
			// trips count. For example, 120 and 81 ms average to 100 by integer division; with no
			// replies it returns 0.
			List<Long> stat = new ArrayList<>();
			for (TestPacket p : packets.values()) {
				long time = p.endTime - p.startTime;
				if (time > 0)
					stat.add(time);
			}
			if (stat.size() == 0) {
				return 0;
			} else {
				long sum = 0;
				for (Long v : stat) {
					sum += v;
				}
				return (int) (sum / stat.size());
			}
		}

		/**
		 * Returns 0 when nothing should be sent now. For UDP it returns any unsent packet whose
		 * planned time has passed. For TCP it stops scanning at a sent but unanswered packet.
		 * Entries are visited in HashMap order, not in planned order.
		 */
		public long getNextSeq() {
			long time = System.currentTimeMillis();
			for (Map.Entry<Long, TestPacket> p : packets.entrySet()) {
				TestPacket val = p.getValue();
				if (val.endTime > 0)
					continue; // skip answered
				if (val.sent) {
					if (udp == true) {
						continue;
					} else {
						break; // a TCP packet is still pending, send nothing further
					}
				} else {
					if (val.startTime > time)
						continue; // skip to the future items
					return p.getKey();
				}

			}
			return 0;
		}

		/**
		 * Percent of received packets
		 */
		public int getPercent() {

			// Integer percent: 7 of 10 gives 70, 1 of 3 gives 33, and a port with no packets gives
			// 0.
			if (packets.size() == 0) {
				return 0;
			} else {
				int arrived = 0;
				for (TestPacket p : packets.values()) {
					arrived = p.endTime > 0 ? arrived + 1 : arrived;
				}
				return arrived * 100 / packets.size();
			}
		}

		public int getPort() {
			return port;
		}

		public void printResult() {
			if (verbose) {
				Log.v("TEST", toString());
				for (TestPacket p : packets.values()) {
					Log.v("TEST", "  " + p.getTestTime() + "ms");
				}
				Log.v("TEST", "  lost: " + (100 - getPercent()) + "%, ping:" + getAvgSpeed() + "ms");
			}
		}

		/**
		 * Sends only on the first call for a sequence. The entry is marked sent and timed before
		 * the write, so a write that fails still counts as sent.
		 */
		public void sendTestPing(SelectableChannel channel, long seq) throws IOException {

			ByteBuffer buffer = createRawPacket(seq);
			// send ping
			TestPacket testEntry = packets.get(seq);
			if (!testEntry.sent) {
				if (obscureKey != null) {
					buffer = ByteBuffer.wrap(obscureOut(buffer.array(), obscureKey));
				}
				if (dnsEncoded) {
					buffer = ByteBuffer.wrap(encodeDns(buffer.array()));
				}
				testEntry.startTime = System.currentTimeMillis();
				testEntry.sent = true;
				if (verbose)
					Log.v("TEST", "Sending:" + bytesToHex(longToBytes(seq), 8) + " at " + testEntry.startTime);

				if (channel instanceof DatagramChannel) {
					((DatagramChannel) channel).write(buffer);
				} else if (channel instanceof SocketChannel) {
					ByteBuffer lengthPrefix = ByteBuffer.allocate(2);
					// For TCP every frame goes out as a two-byte length prefix followed by the
					// encoded packet; readResponses skips those two bytes before decodeResponse.
					lengthPrefix.array()[0] = (byte) ((buffer.capacity() >> 8) & 0xFF);
					lengthPrefix.array()[1] = (byte) ((buffer.capacity()) & 0xFF);
					((SocketChannel) channel).write(lengthPrefix);
					((SocketChannel) channel).write(buffer);
				}

			}
		}

		@Override
		public String toString() {
			return (udp ? "UDP:" : "TCP:") + port;
		}

		/**
		 * Keeps the first arrival time; duplicate replies and sequences not in the map are
		 * ignored.
		 */
		public void updateResult(long seq, long time) {
			TestPacket testPacket = packets.get(seq);
			if (testPacket != null && testPacket.endTime == 0) {
				testPacket.endTime = time;
			}
		}
	}

	private static class TestPacket {
		public long startTime = 0;
		public long endTime = 0;
		public boolean sent = false;

		public TestPacket(long startTime) {
			this.startTime = startTime;
		}

		/**
		 * Round trip in milliseconds, or -1 while unanswered or when the difference is not
		 * positive.
		 */
		public long getTestTime() {
			long val = endTime - startTime;
			return val > 0 ? val : -1;
		}
	}

	public static class PingHost {
		private Context context;
		private String host;
		private boolean stopped;
		private Map<Integer, PingPort> udpPorts = new HashMap<>();
		private Map<Integer, PingPort> tcpPorts = new HashMap<>();

		// result data
		private int bestPercent = 0;
		/**
		 * Set by collectPortResult; while both are 0, getLatency returns -1.
		 */
		private int bestSpeed = 0;

		public PingHost(String host) {
			this.host = host;
		}

		/**
		 * Runs at the end of runPing. Ports that never finished get PING_PORT_DONE here, finished
		 * ports compete for the best result, and PING_HOST_DONE carries bestPercent as "success"
		 * and bestSpeed as "ping".
		 */
		private void reportHostDone() {
			for (PingPort port : udpPorts.values()) {
				collectPortResult(port);
			}

			for (PingPort port : tcpPorts.values()) {
				collectPortResult(port);
			}

			Intent intent = createHostIntent(PING_HOST_DONE, host);
			intent.putExtra("success", bestPercent);
			intent.putExtra("ping", bestSpeed);
			context.sendBroadcast(intent);
		}

		private void reportPortState(int phase, PingPort port) {
			Intent intent = createHostIntent(phase, host);
			intent.putExtra("proto", port.udp ? "UDP" : "TCP");
			intent.putExtra("port", port.port);
			intent.putExtra("success", port.getPercent());
			intent.putExtra("ping", port.getAvgSpeed());
			context.sendBroadcast(intent);
		}

		/**
		 * Each channel goes into channelMap before it is configured, so runPing's finally block
		 * closes it even if a later step throws. A channel must be non-blocking before register,
		 * as the Selector requires.
		 */
		private void openChannels(Map<Channel, PingPort> channelMap, Selector selector) throws IOException {
			context.sendBroadcast(createHostIntent(PING_HOST_START, host));
			// init UDP channels and register them
			for (PingPort p : udpPorts.values()) {
				DatagramChannel channel = DatagramChannel.open();
				channelMap.put(channel, p);
				reportPortState(PING_PORT_START, p);
				channel.configureBlocking(false);
				// Binding to null takes an ephemeral local port; connect then fixes the peer, so
				// plain read and write work.
				channel.socket().bind(null);
				channel.register(selector, SelectionKey.OP_READ);
				channel.connect(new InetSocketAddress(host, p.port));
				// send first ping
				long seq = p.getNextSeq();
				if (seq != 0)
					p.sendTestPing(channel, seq);
			}
			// init TCP channels
			for (PingPort p : tcpPorts.values()) {
				SocketChannel channel = SocketChannel.open();
				channelMap.put(channel, p);
				reportPortState(PING_PORT_START, p);
				channel.configureBlocking(false);
				channel.register(selector, SelectionKey.OP_READ);
				channel.connect(new InetSocketAddress(host, p.port));
			}
		}

		private void collectPortResult(PingPort port) {
			if (verbose)
				port.printResult();

			if (!port.done) {
				reportPortState(PING_PORT_DONE, port);
			} else {
				int speed = port.getAvgSpeed();
				int percent = port.getPercent();
				int latency = getPingLatency(percent, speed);
				// A finished port has every packet answered, so its percent is 100 and its latency
				// equals its average speed. The first finished port is taken while getLatency is
				// -1, and later ones only if they are faster; ports averaging 80 and 60 ms leave
				// bestSpeed at 60.
				if (getLatency() < 0 || (latency >= 0 && latency < getLatency())) {
					bestPercent = percent;
					bestSpeed = speed;
				}
			}
		}

		/**
		 * Marks ports whose packets have all arrived as done and broadcasts their PING_PORT_DONE
		 * once. It returns false while any port still waits, and true at once when stopped is set.
		 */
		private boolean checkPortsDone() {
			boolean done = true;
			if (stopped)
				return true;

			for (PingPort port : udpPorts.values()) {
				if (!port.done) {
					if (port.checkDone()) {
						port.done = true;
						reportPortState(PING_PORT_DONE, port);
					} else {
						done = false;
					}
				}
			}

			for (PingPort port : tcpPorts.values()) {
				if (!port.done) {
					if (port.checkDone()) {
						port.done = true;
						reportPortState(PING_PORT_DONE, port);
					} else {
						done = false;
					}
				}
			}

			return done;
		}

		public void addTcpPort(int port, String obscure) {
			// TCP ports are never DNS-encoded; a null obscure key sends the raw packet.
			tcpPorts.put(port, new PingPort(port, obscure, false, false));
		}

		public void addUdpPort(int port, String obscure, boolean dnsEncoded) {
			udpPorts.put(port, new PingPort(port, obscure, dnsEncoded, true));
		}

		public int getBestPercent() {
			return bestPercent;
		}

		public int getBestSpeed() {
			return bestSpeed;
		}

		public String getHost() {
			return host;
		}

		public int getLatency() {
			return getPingLatency(bestPercent, bestSpeed);
		}

		public Map<Integer, PingPort> getTcpPorts() {
			return tcpPorts;
		}

		public Map<Integer, PingPort> getUdpPorts() {
			return udpPorts;
		}

	}

	private static Intent createHostIntent(int status, String host) {
		return new Intent(BROADCAST_PING).putExtra("status", status).putExtra("host", host);
	}

}
