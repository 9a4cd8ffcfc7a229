package com.lanrerel.calendar;

import com.lanrerel.Settings;
import com.lanrerel.util.Strings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The NTPClient communicates with a Network Time Protocol server to obtain the current UTC time.
 *
 */
public class NTPClient extends AbstractTimeSystem {
	public static final String DEFAULT_SERVER_KEY = "NTPClient.server";
	public static final String DEFAULT_SERVER_LIST_KEY = "NTPClient.server.list";
	public static final int DEFAULT_PORT = 123;

	// number of seconds between Jan 1, 1900 and Jan 1, 1970
	// 70 years plus 17 leap days
	public static final double TIME_OFFSET = (70.0 * 365.0 + 17.0) * 24 * 60 * 60;	

	private String serverName;
	private int port;
	/**
	 * Milliseconds. If no reply arrives in time, receive throws SocketTimeoutException, an
	 * IOException.
	 */
	private int timeout = 5000;

	/**
	 * Constructs a new NTPClient  using the default port and the default server.
	 */
	public NTPClient() {
		this(getDefaultServer(), DEFAULT_PORT);
	}
	
	/**
	 * Constructs an NTPClient connecting to the specified server using the default port.
	 * 
	 * @param server the name of the NTP server
	 */
	public NTPClient(String server) {
	    this(server, DEFAULT_PORT);
	}
	
    /**
     * Constructs an NTPClient connecting to the specified server using the given port
     * 
     * @param server the name of the NTP server
     * @param port the port
     */
	public NTPClient(String server, int port) {
		serverName = server;
		this.port = port;
	}

	public String getServer() {
	    return serverName;
	}
	
	public void setServer(String name) {
	    serverName = name;
	}
	
	public int getPort() {
	    return port;
	}
	
	public void setPort(int port) {
	    this.port = port;
	}
	
    /**
     * Sets the socket timeout in milliseconds.
     * @param length the socket timeout.
     */
    public void setTimeout(int length) {
        this.timeout = length;
    }

    /**
     * Retrieves the socket timeout in milliseconds. 
     */
    public int getTimeout() {
        return timeout;
    }
	
	@Override
    protected long aquireDelta() throws IOException {		
		DatagramSocket socket = new DatagramSocket();
		DatagramPacket packet;
		try {
			socket.setSoTimeout(timeout);
			
			InetAddress address = InetAddress.getByName(serverName);
			byte[] buf = new NtpMessage().toByteArray();
			packet = new DatagramPacket(buf, buf.length, address, port);

			//Set the transmit timestamp *just* before sending the packet
			NtpMessage.encodeTimestamp(packet.getData(), 40, (System.currentTimeMillis() / 1000.0) + TIME_OFFSET);

			socket.send(packet);
			// The request buffer is reused and overwritten by the reply.
			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
		} finally {
			socket.close();
		}

		//Record the incoming timestamp
		double destinationTimestamp = (System.currentTimeMillis() / 1000.0) + TIME_OFFSET;

		//Process response
		NtpMessage msg = new NtpMessage(packet.getData());

		// NTP clock offset ((T2 - T1) + (T3 - T4)) / 2 in seconds. Example: T1 = 100.0, T2 =
		// 100.6, T3 = 100.6 and T4 = 100.2 give 0.5, which is returned negated as -500 ms.
		double localOffset = ((msg.receiveTimestamp - msg.originateTimestamp)
				+ (msg.transmitTimestamp - destinationTimestamp)) / 2;
	
		return (long)-(localOffset * 1000);
    }
	
    @Override
    public String toString() {
    	return super.toString() + "(server: " + serverName + ", port: " + port + ")";
    }
	
	public static String getDefaultServer() {
	    return Settings.getProperty(DEFAULT_SERVER_KEY);
	}
	
	public static void setDefaultServer(String server) {
	    Settings.setProperty(DEFAULT_SERVER_KEY, server);
	}
	
	public static String[] getDefaultServerList() {
	    // Splits on commas, semicolons and whitespace, which matches the ", " separator written by
	    // setDefaultServerList.
	    return Strings.getTokens(Settings.getProperty(DEFAULT_SERVER_LIST_KEY), ",; \n\t\r");
	}
	
	public static void setDefaultServerList(String... serverList) {
	    // A null array is rejected. An empty array stores an empty list.
	    if (serverList == null) throw new NullPointerException();
	    
	    StringBuilder sb = new StringBuilder();
	    
	    for (String server: serverList) {
	        if (sb.length() > 0) sb.append(", ");
	        sb.append(server);
	    }
	    
	    Settings.setProperty(DEFAULT_SERVER_LIST_KEY, sb.toString());
	}
}
