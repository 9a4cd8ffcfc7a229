/*
 * Starts local servers on free ports and points each client at them, with System.out captured
 * where a main method prints. The RFC 868 checks allow whole-second error and use a fixed server
 * clock to show rounding. AtomicTime and NTPTime are activated and polled until a first adjustment
 * is recorded. The default NTP servers come from system properties, which are cleared at the end
 * along with the sockets and servers.
 */
package com.lanrerel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Network time against servers on 127.0.0.1 only: the project's TimeProtocolServer and NTPServer
 * (RFC 868) for TimeProtocolClient and AtomicTime, and a small SNTP responder whose clock runs 5 s ahead
 * for NTPClient and NTPTime.
 */
public class NetworkTimeTest {
	/**
	 * 5000 ms: how far the SNTP responder's clock runs ahead of this one.
	 */
	static final long AHEAD = 5000;

	/** answers each NTP request once with a clock AHEAD milliseconds ahead of this one */
	static DatagramSocket startSntpResponder() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				// The loop ends when close makes receive throw; the exception is swallowed and the
				// thread ends.
				while (true) {
					DatagramPacket request = new DatagramPacket(new byte[48], 48);
					socket.receive(request);
					// Unix milliseconds become seconds, then NTPClient.TIME_OFFSET shifts them
					// onto the NTP time scale.
					double now = (System.currentTimeMillis() + AHEAD) / 1000.0 + NTPClient.TIME_OFFSET;
					NtpMessage reply = new NtpMessage();
					// Mode 4 marks a server reply, and stratum 1 marks a primary reference.
					reply.mode = 4;
					reply.stratum = 1;
					// The client's transmit time is echoed as the originate time, which lets the
					// client match the reply and measure the round trip.
					reply.originateTimestamp = new NtpMessage(request.getData()).transmitTimestamp;
					// All three timestamps are equal, so the reply shows no processing time on the
					// server.
					reply.receiveTimestamp = now;
					reply.referenceTimestamp = now;
					reply.transmitTimestamp = now;
					byte[] data = reply.toByteArray();
					socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		});
		// As a daemon, the responder never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		return socket;
	}

	static int freePort() throws Exception {
		// The system picks a free port; the socket is closed at once so that a server can bind
		// that number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void timeFromThisMachine() throws Exception {
		int port = freePort();
		TimeProtocolServer server = new TimeProtocolServer(port);
		Thread serverThread = new Thread(server);
		serverThread.setDaemon(true);
		serverThread.start();
		DatagramSocket sntp = startSntpResponder();
		try {
			PrintStream out = System.out;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buf, true));
			try {
				TimeProtocolClient.main(new String[] {"127.0.0.1", String.valueOf(port)});
			} finally {
				System.setOut(out);
			}
			String line = buf.toString().trim();
			assertTrue(line, line.startsWith("delta: "));
			// RFC 868 counts whole seconds
			assertTrue(line, Math.abs(Integer.parseInt(line.substring(7))) <= 2000);
			// a clock at 1700000000 s less 1 ms: the server rounds up, so the client reads that whole second
			server.setTimeSystem(() -> 1700000000000L - 1);
			// The expected time is 1700000000000 ms, allowing 500 ms of tolerance.
			assertEquals(1700000000000L, new TimeProtocolClient("127.0.0.1", port).currentTimeMillisOnline(), 500.0);
			// null returns the server to the system clock.
			server.setTimeSystem(null);
			// NTPServer answers the same RFC 868 request
			NTPServer ntpServer = new NTPServer(freePort(), () -> 1700000000000L - 1);
			Thread ntpThread = new Thread(ntpServer);
			ntpThread.setDaemon(true);
			ntpThread.start();
			assertEquals(1700000000000L, new TimeProtocolClient("127.0.0.1", ntpServer.port).currentTimeMillisOnline(), 500.0);
			ntpServer.shutdown();

			TimeProtocolClient.setKnownServerList(new String[] {"127.0.0.1"});
			AtomicTime atomic = new AtomicTime(false, 3600000L);
			atomic.removeServer(TimeProtocolClient.DEFAULT_SERVER);
			atomic.getAtomicClock().setPort(port);
			atomic.activate();
			// The loop polls at most 100 times, 50 ms apart (5 seconds), until a first adjustment
			// is recorded.
			for (int i = 0; i < 100 && atomic.getAtomicClock().getLastDeltaAdjustmentTime() == 0; i++)
				Thread.sleep(50);
			atomic.deactivate();
			assertTrue(atomic.getAtomicClock().getLastDeltaAdjustmentTime() > 0);
			assertEquals("127.0.0.1", atomic.getAtomicClock().getServer());

			NTPClient client = new NTPClient("127.0.0.1", sntp.getLocalPort());
			client.adjustDelta();
			// The delta comes out as -AHEAD: the server runs 5000 ms ahead, so the expected value
			// is -5000, give or take 250 ms.
			assertEquals(-AHEAD, client.getDelta(), 250.0);
			// The corrected time is this clock plus the 5000 ms the server is ahead.
			assertEquals(System.currentTimeMillis() + AHEAD, client.currentTimeMillis(), 250.0);

			// The no-argument NTPClient takes its server and server list from these system
			// properties, which the finally block clears.
			System.setProperty(NTPClient.DEFAULT_SERVER_KEY, "127.0.0.1");
			System.setProperty(NTPClient.DEFAULT_SERVER_LIST_KEY, "127.0.0.1");
			NTPClient byDefault = new NTPClient();
			byDefault.setPort(sntp.getLocalPort());
			NTPTime ntpTime = new NTPTime(false, 3600000L, byDefault);
			// Only the one configured server is known.
			assertEquals(1, ntpTime.getServerNames().length);
			ntpTime.activate();
			for (int i = 0; i < 100 && byDefault.getLastDeltaAdjustmentTime() == 0; i++)
				Thread.sleep(50);
			ntpTime.deactivate();
			assertEquals(System.currentTimeMillis() + AHEAD, ntpTime.currentTimeMillis(), 250.0);
		} finally {
			System.clearProperty(NTPClient.DEFAULT_SERVER_KEY);
			System.clearProperty(NTPClient.DEFAULT_SERVER_LIST_KEY);
			sntp.close();
			server.shutdown();
		}
	}
}
