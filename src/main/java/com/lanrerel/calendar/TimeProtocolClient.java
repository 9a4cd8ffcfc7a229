package com.lanrerel.calendar;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimerTask;

/**
 * a simple TimeProtocolServer implementation which acts as a client to a
 * TimeProtocolServer server.
 */
@Deprecated
public class TimeProtocolClient implements TimeSystem {

    /**
     * Default host to connect to for the time, currently set to "0.pool.ntp.org"
     * which is one of the pool.ntp.org server clusters.
     */
    public static final String DEFAULT_SERVER = "0.pool.ntp.org";
    /**
     * Default port. Currently set to 37 which is the port reserved for the RFC
     * 868 protocol.
     */
    public static final int DEFAULT_PORT = 37;
    /**
     * a list of TimeProtocolServer servers and addresses which are known to be
     * functional.
     */
    protected static String[] knownServerList = {
        "pool.ntp.org",
        "ntp0.fau.de", "ntp1.fau.de", "time-b.nist.gov",
        "ntps1-1.uni-erlangen.de", "ntps1-2.uni-erlangen.de",
        "0.pool.ntp.org", "1.pool.ntp.org", "2.pool.ntp.org",
        "de.pool.ntp.org", "europe.pool.ntp.org"
    };

    public static String[] getKnownServerList() {
        // Returns a copy, so callers cannot change the shared array through it.
        return knownServerList.clone();
    }

    /**
     * sets the known server list to be the passed field. It is assumed that the
     * first entries in the list are the most accurate ones.
     */
    public static void setKnownServerList(String[] newList) {
        if (newList == null) {
            throw new NullPointerException();
        }
        // The passed array is kept as it is, not copied.
        knownServerList = newList;
    }
    /**
     * Only the time zone's raw offset is read from it, in currentTimeMillisOnline.
     */
    private java.util.Calendar calendar = Calendar.getInstance();
    private String serverName;
    private int port;
    private int timeout = 10 * 1000;
    /**
     * In milliseconds; a positive value means the local clock is ahead. It stays 0 until
     * adjustDelta or setDelta runs.
     */
    private volatile int delta = 0;
    private volatile long lastDeltaCheck = 0L;
    /**
     * true selects TCP. false selects the UDP path, which throws UnsupportedOperationException.
     */
    private boolean tcpOverUdp = true;

    /**
     * creates a client for the default server on the default port.
     */
    public TimeProtocolClient() {
        this(DEFAULT_SERVER);
    }

    /**
     * Creates a client that connects to the passed serverName on
     * port 37.
     */
    public TimeProtocolClient(String serverName) {
        this(serverName, DEFAULT_PORT);
    }

    /**
     * Creates a client that connects to the passed serverName on
     * the passed port.
     */
    public TimeProtocolClient(String serverName, int port) {
        this.serverName = serverName;
        this.port = port;
    }

    /**
     * if this flag is enabled the RFC 868 is implemented over TCP otherwise the
     * protocol will be implemented over UDP.
     */
    public synchronized void setTcp(boolean flag) {
        this.tcpOverUdp = flag;
    }

    public String getServer() {
        return serverName;
    }

    public void setServer(String serverName) {
        this.serverName = serverName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * timeout in milliseconds used by the implementing socket to the specified
     * value.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * returns the timeout in milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * returns the base/default calendar that will be used to calculate the
     * returned time.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * returns the current time in milliseconds since 1970;
     */
    public long currentTimeMillis() {
        // Example: with delta 250 the local clock is 250 ms ahead, so 250 is subtracted.
        return System.currentTimeMillis() - delta;
    }

    /**
     * this method returns the time as passed by the TimeProtocolServer protocol:
     * "Time: The time is the time as a 32 bit binary number. It should be
     * interpreted as the use of 32 bits of an unsigned 32 bit integer to record
     * the time in seconds since 00:00 (midnight) 1 January 1900 GMT, with bit 0
     * being the most significant bit."
     */
    protected int secondsSince1900() throws IOException {
        if (tcpOverUdp) {
            return secondsSince190OTcp();
        } else {
            return secondsSince1900Udp();
        }
    }

    /**
     * this method receives the seconds since 1900 expected by the TimeProtocolServer
     * protocol over UDP; not supported.
     */
    protected int secondsSince1900Udp() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * this method receives the seconds since 1900 expected by the TimeProtocolServer
     * protocol over TCP.
     */
    protected int secondsSince190OTcp() throws IOException {
        // One connection per call. Reading stops after four bytes, and fewer bytes end in an
        // EOFException. The timeout applies to the read, not to connecting.
        Socket socket = new Socket(serverName, port);
        try {
            socket.setSoTimeout(timeout);
            InputStream is = socket.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            int secs = dis.readInt();
            dis.close();
            return secs;
        } finally {
            socket.close();
        }
    }

    /**
     * this method connects to the TimeProtocolServer server and retrieves the
     * exact time and date from the server. However note that the same
     * calculation described to obtain this number is also being used by the
     * local server so it is quite likely that the calculation inaccuracy is the
     * same for both sides.
     */
    public long currentTimeMillisOnline() throws IOException {
        Stopwatch sw = new Stopwatch(true);
        // The reply is an unsigned 32-bit count held in a signed int. Counts of 2^31 seconds or
        // more arrive negative.
        long time = secondsSince1900();
        // shift the signed 32 bit value into the unsigned range
        time &= 0xFFFFFFFFL;
        // move the reference point from 1900 to 1970 and convert to milli
        time = (time + TimeProtocolServer.jan01_1900 / 1000L) * 1000L;
        // Reverses the server's step (1): the offset in effect on 01.01.1900.
        time += getCalendar().getTimeZone().getOffset(TimeProtocolServer.jan01_1900);
        // Adds the whole time spent connecting and reading, as measured by the Stopwatch created
        // before the request.
        time += sw.elapsed();
        return time;
    }

    /**
     * calculates and returns the difference of the remote server and the local
     * time. A positive number here means that our time is ahead of the server
     * time. The returned value will be in milliseconds.
     *
     * @return
     */
    public int currentDelta() throws IOException {
        long online = currentTimeMillisOnline();
        long system = System.currentTimeMillis();
        // Positive means the local clock is ahead. The int cast holds about ±24.8 days
        // (2,147,483,647 ms).
        return (int) (system - online);
    }

    public int getDelta() {
        return this.delta;
    }

    /**
     * sets the delta manually. Only rarely used, mostly automatically handled by
     * the client in order to minimize the actual delta setting.
     */
    public void setDelta(int delta) {
        this.delta = delta;
    }

    public long getLastDeltaAdjustmentTime() {
        return this.lastDeltaCheck;
    }

    /**
     * This method sets the system time to the server time by adjusting the
     * delta accordingly. This is achieved by connecting to the server and
     * calculating/measuring the delta between the server time and the local
     * system/process time. Additionally the network load with the server which
     * is already used for the request-response communication is also used in
     * order to minimize the delta accuracy error by calculating/measuring the
     * network connection time between the local system and the server.
     */
    public synchronized int adjustDelta() throws IOException {
        // Synchronized so that delta and lastDeltaCheck are written together. Readers rely on the
        // volatile fields without locking. On an IOException neither field changes.
        int d = currentDelta();
        this.delta = d;
        this.lastDeltaCheck = System.currentTimeMillis();
        return d;
    }

    public TimerTask createTimerTask(final Logger logger) {
        return new TimerTask() {
            @Override
            public void run() {
                int d;
                // Only IOException is caught. Any other exception leaves run(), which in a
                // java.util.Timer ends that timer.
                try {
                    d = adjustDelta();
                    if (logger != null) {
                        logger.log(TimeProtocolClient.this, Level.NORMAL, "delta adjusted to: " + d);
                    }
                } catch (IOException ex) {
                    if (logger != null) {
                        logger.log(TimeProtocolClient.this, ex);
                    }
                }
            }
        };
    }

    @Override
    public String toString() {
        return super.toString()
                + "(server: " + serverName + ", port: " + port + ")";
    }

    /**
     * command-line entry point printing the delta to the given server.
     * <pre>
     * java com.lanrerel.net.NTPClient [server] [port]
     * </pre>
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 3) {
            System.out.println("usage: \"java com.lanrerel.net.NTPClient [server] [port]\"");
        }

        TimeProtocolClient ac;
        // Any count above two reaches the default branch, which prints usage and returns.
        switch (args.length) {
            case 0:
                ac = new TimeProtocolClient();
                break;
            case 1:
                ac = new TimeProtocolClient(args[0]);
                break;
            case 2:
                ac = new TimeProtocolClient(args[0], Integer.parseInt(args[1]));
                break;
            default: {
                String cname = TimeProtocolClient.class.getName();
                System.out.println("usage: \"" + cname + " [server] [port]\"");
                return;
            }
        }

        // currentDelta only measures; the stored delta stays unchanged.
        System.out.println("delta: " + ac.currentDelta());
    }
}
