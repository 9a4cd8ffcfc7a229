/*
 * Serves the time protocol over TCP. Each accepted connection gets one 4-byte big-endian count of
 * seconds since 1900, and then the connection is closed. Clients are served one at a time. run()
 * loops on accept() until shutdown() clears the enabled flag and closes the server socket. Closing
 * the socket ends the blocked accept() with an IOException, which is not logged because enabled is
 * already false. The seconds come from the TimeSystem, corrected by the Calendar's time-zone
 * offset at the 1900 epoch.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 'Time Protocol' ServerSocket
 * 
 */
@Deprecated
public class NTPServer implements Runnable {
	// milliseconds of 01/01/1900, parsed in the local time zone
	static long jan01_1900;
	static {
		try {
			// The pattern is parsed in the default time zone, so jan01_1900 is local midnight, not
			// UTC midnight.
			jan01_1900 = new SimpleDateFormat("MMddyyy").parse("01011900").getTime();
		} catch (ParseException ignore) {
		}
	}

	private Logger logger = new Logger();

	/**
	 * volatile so that a shutdown() called on another thread is seen by the accept loop in run().
	 */
	private volatile boolean enabled = false;

	private TimeSystem ts;

	/**
	 * Only its time zone is read, in secondsSince1900().
	 */
	Calendar calendar = new GregorianCalendar();

	ServerSocket serverSocket;

	int port;

	int timeout = 10000;

	// ---------------------------------------------------------------------------

	public NTPServer() throws IOException {
		this(TimeProtocolClient.DEFAULT_PORT);
	}

	public NTPServer(TimeSystem ts) throws IOException {
		this(TimeProtocolClient.DEFAULT_PORT, ts);
	}

	public NTPServer(int port) throws IOException {
		this(port, TimeSystem.SYSTEM_TIME);
	}

	public NTPServer(int port, TimeSystem ts) throws IOException {
		this.port = port;
		this.ts = ts;
		// The port is bound here, so a port that is already in use fails in the constructor rather
		// than in run().
		this.serverSocket = new ServerSocket(port);
	}

	// ---------------------------------------------------------------------------

	public TimeSystem getTimeSystem() {
		return ts;
	}

	public void setTimeSystem(TimeSystem ts) {
		if (ts == null) {
			ts = TimeSystem.SYSTEM_TIME;
		}
		this.ts = ts;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		if (logger == null)
			throw new NullPointerException();
		this.logger = logger;
	}

	public Calendar getCalendar() {
		return this.calendar;
	}

	public void setCalendar(Calendar cal) {
		if (cal == null)
			throw new NullPointerException();
		calendar = cal;
	}

	// ---------------------------------------------------------------------------

	protected int secondsSince1900() {
		long millis = ts.currentTimeMillis();
		// This cancels the local shift in jan01_1900 when the calendar's zone matches the default
		// zone. With an offset of +1h, jan01_1900 lies 1h before UTC midnight, and millis is moved
		// back by the same hour.
		millis -= calendar.getTimeZone().getOffset(jan01_1900);
		// The cast keeps the low 32 bits. Counts past 1968 exceed Integer.MAX_VALUE and turn
		// negative, yet writeInt still sends the four bytes that an unsigned reader expects.
		return (int) ((millis - jan01_1900) / 1000) + 1;
	}

	public void shutdown() {
		// The flag is cleared before the socket is closed, so the IOException this causes in
		// accept() is not logged.
		enabled = false;
		try {
			this.logger.log(this, Level.CONFIG, "shutting down");
			serverSocket.close();
		} catch (IOException ex) {
		}
	}

	@Override
	public void run() {
		// A second call while the loop is running returns at once.
		if (enabled)
			return;
		enabled = true;
		this.logger.log(this, Level.CONFIG, "server starting");

		while (enabled) {
			try (Socket socket = serverSocket.accept()) {

				OutputStream out = socket.getOutputStream();
				DataOutputStream dout = new DataOutputStream(out);
				dout.writeInt(secondsSince1900());
				dout.flush();
				this.logger.log(this, Level.FINE, socket.toString());

				dout.close();
				socket.close();
			} catch (java.io.IOException ex) {
				if (enabled) // catch only unexpected exceptions
					this.logger.log(this, ex);
			}
		}
	}
}
