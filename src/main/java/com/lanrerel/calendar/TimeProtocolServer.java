package com.lanrerel.calendar;

import com.lanrerel.Todo;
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

/**
 * implementation of the time protocol as specified in RFC 868. This
 * allows to offer a server time to other networked machines which use this
 * protocol as a method to synchronize their local clock time.
 */
@Deprecated
@Todo("UDP support")
public class TimeProtocolServer implements Runnable {

    /**
     * this is the value of 01.01.1900 at 00:00 in the default time zone. Use it
     * as basis when offering your local time online.
     */
    static final long jan01_1900;

    static {
        try {
            // The fields abut, so MM and dd take two digits each and yyy takes the rest as a
            // literal year. Parsing in the default time zone makes the value local midnight; in
            // UTC it is -2,208,988,800,000.
            SimpleDateFormat format = new SimpleDateFormat("MMddyyy");
            jan01_1900 = format.parse("01011900").getTime();
        } catch (ParseException ex) {
            // Fails class initialization rather than leaving jan01_1900 unset.
            throw new RuntimeException(ex);
        }
    }
    private Logger logger = new Logger();
    private volatile boolean enabled = false;
    private TimeSystem ts;
    Calendar calendar = Calendar.getInstance();
    ServerSocket serverSocket;
    int port;
    /*
     * the low level socket implementation timeout in milliseconds. defaults to
     * 10s.
     */
    int timeout = 10 * 1000;

    /**
     * Constructor to create a new TimeProtocolServer server offering the system clock
     * on port 37. This constructor will create a server associated with the system
     * clock {@link TimeSystem#SYSTEM_TIME}.
     *
     * @throws IOException port may be already in use
     */
    public TimeProtocolServer() throws IOException {
        this(TimeProtocolClient.DEFAULT_PORT);
    }

    /**
     * Constructor to create a new TimeProtocolServer server offering a virtual clock
     * on port 37. This constructor will create a server associated with the given
     * TimeSystem instance. The TimeSystem interface can be used to create virtual clocks.
     *
     * @param ts the TimeSystem instance to use as the clock.
     * @exception IOException if the TimeProtocolServer server cannot be created on the specified port
     * @see TimeSystem TimeSystem instance
     */
    public TimeProtocolServer(TimeSystem ts) throws IOException {
        this(TimeProtocolClient.DEFAULT_PORT, ts);
    }

    /**
     * Constructor to create a new TimeProtocolServer server offering the
     * system/local clock. This constructor will create a server associated with
     * the system clock.
     *
     * @param port the port
     * @exception IOException if the TimeProtocolServer server cannot be created on the specified port
     */
    public TimeProtocolServer(int port) throws IOException {
        this(port, TimeSystem.SYSTEM_TIME);
    }

    /**
     * Constructor to create a new TimeProtocolServer server. This constructor will
     * create a server associated with the passed TimeSystem instance. The
     * TimeSystem interface allows users of this class to use other clocks,
     * rather than the local system clock.
     *
     * @param port the port
     * @param ts the TimeSystem instance to use as the clock.
     * @exception IOException if the TimeProtocolServer server cannot be created on the specified port
     * @see TimeSystem TimeSystem instance
     */
    public TimeProtocolServer(int port, TimeSystem ts) throws IOException {
        this.port = port;
        this.ts = ts;
        // The port is bound here, so a conflict fails construction, while accepting starts only in
        // run(). On Unix-like systems port 37 usually requires privileges.
        serverSocket = new ServerSocket(port);
    }

    /**
     * gives the TimeSystem instance associated with this TimeProtocolServer
     * server.
     *
     * @return the TimeSystem instance used by this TimeProtocolServer server
     */
    public TimeSystem getTimeSystem() {
        return ts;
    }

    /**
     * sets/changes the TimeSystem instance associated with this server. Note
     * that you can change the TimeSystem on the fly. If the given value is null
     * then the default value TimeSystem#SYSTEM_TIME will be used.
     *
     * @param ts the new TimeSystem instance to be used
     */
    public void setTimeSystem(TimeSystem ts) {
        // The constructors store ts as passed; only this setter maps null.
        this.ts = ts == null ? TimeSystem.SYSTEM_TIME : ts;
    }

    /**
     * gets the Logger instance used by the TimeProtocolServer server to report
     * log entries. The default logger is a new Logger instance.
     *
     * @return the actual Logger used by this TimeProtocolServer server
     * @see Logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * sets/changes the Logger instance associated with this server. Note that
     * you can change the Logger on the fly. If the given value is null then a
     * new default Logger will be used.
     *
     * @param logger the new Logger instance to be used
     * @see Logger
     */
    public void setLogger(Logger logger) {
        this.logger = logger == null ? new Logger() : logger;
    }

    /**
     * gives the actual (default) calendar used by this server instance.
     *
     * @return the Calendar instance of this TimeProtocolServer server
     */
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * sets/changes the Calendar instance associated with this server. Note that
     * you can change the Calendar on the fly. This method won't accept null
     * values.
     *
     * @param cal the Calendar instance to be used
     *
     * @throws NullPointerException is the passed Calendar is null
     */
    public void setCalendar(Calendar cal) {
        if (cal == null) {
            throw new NullPointerException();
        }
        calendar = cal;
    }

    /**
     * this method offers the TimeProtocolServer time. TimeProtocolServer stipulates
     * that each time advertisement must be the number of seconds elapsed since
     * 00:00 (midnight) 1 January 1900 GMT, as an unsigned 32-bit integer
     * (returned as signed 32-bit integer).
     *
     * @return the number of seconds elapsed since 0:00 1 Jan 1900.
     */
    protected int secondsSince1900() {
        // The offset subtracted in (1) cancels the offset built into jan01_1900 only when the
        // calendar's zone is the default zone.
        // Example in UTC: millis plus 2,208,988,800,000, then / 1000, then + 1.
        long millis = ts.currentTimeMillis();
        // (1) subtract the time difference to UTC time in effect on 01.01.1900
        millis -= getCalendar().getTimeZone().getOffset(jan01_1900);
        // (2) calculate the millis since 1900
        millis -= jan01_1900;
        // (3) to seconds
        long seconds = (int) (millis / 1000L);
        // (4) round up always by adding 1 second
        seconds++;
        // Counts of 2^31 or more wrap to negative; that bit pattern is the unsigned value written
        // to the wire.
        return (int) seconds;
    }

    /**
     * Shuts the server down by setting its enabled field to <code>false</code>.
     */
    public void shutdown() {
        // Cleared before closing, so the exception from the blocked accept() is not logged.
        enabled = false;
        try {
            logger.log(this, Level.CONFIG, "shutting down");
            serverSocket.close();
        } catch (IOException ex) {
        }
    }

    /**
     * each time this TCP server accepts a new connection this thread will write
     * the seconds since 1900 as a 32 bit integer to the client.
     */
    public void run() {
        // A second call while the server runs returns at once.
        if (enabled) {
            return;
        }
        enabled = true;
        logger.log(this, Level.CONFIG, "server starting");
        while (enabled) {
            try {
                // Clients are served one at a time on this thread. Nothing is read from them;
                // connecting alone triggers the reply.
                Socket socket = serverSocket.accept();
                try {
                    OutputStream out = socket.getOutputStream();
                    DataOutputStream dout = new DataOutputStream(out);

                    // Four bytes, big-endian.
                    dout.writeInt(secondsSince1900());
                    dout.flush();

                    logger.log(this, Level.FINE, socket.toString());
                    dout.close();
                } finally {
                    socket.close();
                }
            } // errors are only logged while the server is still enabled
            catch (IOException ex) {
                if (enabled) {
                    logger.log(this, ex);
                }
            }
        }
    }
}
