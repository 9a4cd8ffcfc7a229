/*
 * Tests the change relay over a loopback socket. The first test starts the relay server through
 * Main on a free port, attaches one client to each of two GDB instances, and waits for the insert
 * made through the first to reach the second's listener. The second test speaks the object-stream
 * protocol by hand and sends an arbitrary serialized value in place of the handshake answer. It
 * checks that the server never deserialized that value.
 */
package com.lanrerel.db.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrerel.Main;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBUpdateEvent;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.db.GDB;
import com.lanrerel.genealogy.db.GDBTestDatabase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The relay started from Main passes a committed change of one program's database
 * to the other program over 127.0.0.1.
 */
public class ChangeNotificationTest {

    @Test
    public void relaysCommittedChange() throws Throwable {
        // Recreates the schema before either GDB opens it.
        GDBTestDatabase.create();
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the relay can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Starts the relay from Main with the arguments ChangeNotificationServer, gdb and the
        // chosen port.
        Main.main(new String[] {"ChangeNotificationServer", "gdb", String.valueOf(port)});

        GDB db1 = new GDB(GDBTestDatabase.factory());
        GDB db2 = new GDB(GDBTestDatabase.factory());
        ChangeNotificationClient sender = new ChangeNotificationClient("gdb", db1, "127.0.0.1", port, true);
        ChangeNotificationClient receiver = new ChangeNotificationClient("gdb", db2, "127.0.0.1", port, true);
        // The listener can run on another thread, so a blocking queue hands the events to the test
        // thread; addAll throws IllegalStateException once more than ten events wait unread.
        BlockingQueue<DBUpdateEvent> received = new ArrayBlockingQueue<>(10);
        receiver.addListener((db, events) -> received.addAll(java.util.Arrays.asList(events)));
        try {
            GPerson anna = new GPerson(db1.getIDFactory().generateNewID(GPerson.class));
            anna.setContactName("Anna Berg");
            db1.getStore(GPerson.class).insert(anna);

            // Waits up to 20 seconds; null means nothing was relayed in that time.
            DBUpdateEvent ev = received.poll(20, TimeUnit.SECONDS);
            assertTrue("no change notification arrived", ev != null);
            assertEquals(GPerson.class, ev.getSource().getEntryClass());
            assertEquals(DBClassStore.DBMethod.INSERT, ev.getType());
            // Events handed to the receiver's listeners must carry a RemoteDBUpdateEvent.Option.
            assertTrue(ev.getOption() instanceof RemoteDBUpdateEvent.Option);
        } finally {
            sender.close();
            receiver.close();
            db1.close();
            db2.close();
        }
    }

    /** A value that notes when the server reads it. */
    static class Noted implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Static and volatile because the server's thread deserializes the value in this JVM and
         * the test thread reads the flag afterwards.
         */
        static volatile boolean read;

        /**
         * Serialization calls this private hook while reading a Noted, so the flag is set only if
         * the server actually deserializes it.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    @Test
    public void readsOnlyHandshakeValuesBeforeTheHandshake() throws Exception {
        // Port 0 binds any free port; the null third argument is passed as is.
        ChangeNotificationServer server = new ChangeNotificationServer("gdb", 0, null);
        server.getServer().start();
        try (Socket socket = new Socket("127.0.0.1", server.getServer().getLocalPort())) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            // The flush sends the stream header at once, so the server's ObjectInputStream can
            // finish its constructor, which blocks until the header arrives.
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            // The server writes first, so its question must be read before answering.
            in.readObject(); // the question
            out.writeObject(new Noted()); // in place of the answer
            out.flush();
            // The server may close the connection or send nothing usable; the IOException is
            // ignored because only the flag decides the test.
            try {
                in.readObject();
            } catch (IOException refused) {
            }
        }
        assertFalse("the server read a value before the handshake", Noted.read);
    }
}
