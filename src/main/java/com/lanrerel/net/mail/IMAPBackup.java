/*
 * Backs up IMAP messages by loading them from a list of folders on a background thread while the
 * calling thread passes each one to a pluggable handler. runTask refuses a second concurrent run
 * and resets the monitor. runBackup then starts the loader, which pushes filtered messages into a
 * shared IteratorQueue and raises the monitor maximum for each one, while processMessages drains
 * the queue, calls the handler and increments the monitor. Setters reject changes while a run is
 * active. The bundled handlers write .eml files into a directory tree that mirrors the folders, or
 * into one zip per folder, and backupToDir and backupToDB wire logging, a Swing progress monitor
 * and a handler together, then close the store.
 */
package com.lanrerel.net.mail;

import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.io.Data;
import com.lanrerel.io.MyFile;
import com.lanrerel.util.CancellationWarning;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Handler;
import com.lanrerel.util.IteratorQueue;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.MonitorDelegate;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.Strings;
import com.lanrerel.util.Task;
import com.lanrerel.util.logging.AbstractExceptionWriter;
import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.LogException;
import com.lanrerel.util.logging.LogFile;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.URLName;
import javax.swing.ProgressMonitor;

public class IMAPBackup implements Runnable, Task<Exception>, LoggerProvider {
	/**
	 * Writes each message as an .eml file under baseDir, nested in subdirectories named after the
	 * folder chain from the root down to the message's own folder.
	 */
	public static class DirArchiver implements Handler<Message, Exception> {
		private File baseDir;
		private DecimalFormat nf = new DecimalFormat("000000");
		/**
		 * Shared across all folders, so with useCounter the prefixes number messages in handling
		 * order over the whole run, not per folder.
		 */
		private int counter = 1;
		boolean useCounter;

		public DirArchiver(File dir, boolean useCounter) {
			baseDir = dir;
			this.useCounter = useCounter;
		}

		@Override
		public void handle(Object callbackSource, Message msg) throws Exception {
			// When extractID yields null a generated id is used; callbackSource must be an
			// IMAPBackup here, because its logger is read through a cast.
			String uid = MessageEntry.extractID(msg);
			if (uid == null) {
				uid = generateLocalUID();
				((IMAPBackup) callbackSource).logger.log(this,
						Level.WARNING,
						"no UID found im message; used alternative id", msg,
						uid);
			}

			ArrayList<String> names = new ArrayList<>();
			// Walking up through getParent and inserting at index 0 leaves the names root-first,
			// e.g. a folder Work under INBOX gives INBOX before Work.
			for (Folder folder = msg.getFolder(); folder != null; folder = folder
					.getParent())
				names.add(0, MyFile.stripToWindowsFilename(folder.getName()));
			File dir = baseDir;
			for (String name : names)
				dir = new File(dir, name);
			dir.mkdirs();

			String fileName = MyFile.stripToWindowsFilename(uid) + ".eml";
			if (useCounter) {
				// E.g. the third message handled gets the prefix "000003-" before the stripped
				// uid; without the counter, two messages with the same uid in one folder map to
				// one file and the later FileOutputStream truncates the earlier.
				fileName = nf.format(counter++) + "-" + fileName;
			}

			File file = new File(dir, fileName);
			MessageEntry message = new MessageEntry(uid, msg);
			message.exportEML(new FileOutputStream(file));
		}
	}

	/**
	 * Collects messages into one zip archive per folder, keeping each ZipOutputStream open in map
	 * until close(); only finish() writes an archive's central directory, so callers must call
	 * close() after the run.
	 */
	public static class ZipDirArchiver implements Handler<Message, Exception>,
			Closeable {
		private File dir;
		private DecimalFormat nf = new DecimalFormat("000000");
		private int counter = 1;
		private HashMap<File, ZipOutputStream> map = new HashMap<>();
		boolean useCounter;

		public ZipDirArchiver(File dir, boolean useCounter) {
			this.dir = dir;
			this.useCounter = useCounter;
		}

		@Override
		public void handle(Object callbackSource, Message msg) throws Exception {
			String uid = MessageEntry.extractID(msg);
			if (uid == null) {
				uid = generateLocalUID();
				((IMAPBackup) callbackSource).logger.log(this,
						Level.WARNING,
						"no UID found im message; used alternative id", msg,
						uid);
			}

			MessageEntry message = new MessageEntry(uid, msg);
			// The message is exported to memory first, so a failure in exportEML throws before any
			// zip entry is opened.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			message.exportEML(bout);

			ZipOutputStream zip;
			// The full folder name is flattened into one file name, so nested folders become
			// sibling zips directly in dir; msg.getFolder() must be non-null here.
			File file = new File(dir, MyFile.stripToWindowsFilename(msg
					.getFolder().getFullName()) + ".zip");
			// The first message of a folder creates the archive, replacing any existing file of
			// that name, and stamps a creation comment; later messages reuse the open stream.
			if (map.containsKey(file))
				zip = map.get(file);
			else {
				zip = new ZipOutputStream(new FileOutputStream(file));
				StringBuilder sb = new StringBuilder(IMAPBackup.class.getName()
						+ " created ");
				sb.append(DateFormat.getDateTimeInstance().format(
						new Date()));
				zip.setComment(sb.toString());
				map.put(file, zip);
			}

			String fileName = MyFile.stripToWindowsFilename(uid) + ".eml";
			// Without the counter a repeated uid in one folder gives a duplicate entry name, which
			// makes putNextEntry throw ZipException; processMessages logs that message and goes
			// on.
			if (useCounter) {
				fileName = nf.format(counter++) + "-" + fileName;
			}

			zip.putNextEntry(new ZipEntry(fileName));
			Data.transfer(new ByteArrayInputStream(bout.toByteArray()), zip,
					false);
			zip.closeEntry();
		}

		@Override
		public void close() throws IOException {
			for (ZipOutputStream zip : map.values()) {
				zip.flush();
				zip.finish();
				zip.close();
			}
		}
	}

	private final Logger logger = new Logger();
	private ArrayList<Folder> folderList = new ArrayList<>();
	private Handler<Message, ? extends Exception> messageHandler;
	private Filter<javax.mail.Message> messageFilter;
	/**
	 * Both threads poll disabled() to stop with a CancellationWarning.
	 */
	private Monitor monitor = new Monitor();
	/**
	 * Restarted at each run; the elapsed time goes into the end and failure log messages.
	 */
	private Stopwatch sw = new Stopwatch();
	/**
	 * Set inside the instance lock by runTask and cleared in its finally block; setters check it
	 * to block reconfiguration during a run.
	 */
	private boolean running = false;

	public IMAPBackup() {
	}

	public IMAPBackup(Store store) throws MessagingException {
		this();
		addAllFolders(store);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * get cloned list of Folders stored by this instance
	 */
	public synchronized Folder[] getFolders() {
		return folderList.toArray(new Folder[0]);
	}

	/**
	 * adds the Folder to the current Folder list; if includeSubFolders is
	 * set, its sub-folders are added as well.
	 */
	public synchronized void addFolder(Folder folder,
			boolean includeSubFolders) throws MessagingException {
		if (running)
			throw new IllegalStateException("backup is running");

		folderList.add(folder);
		if (includeSubFolders) {
			IMAPAccount.addFoldersFor(folder, folderList);
		}
	}

	/**
	 * Requires a connected store; folders are backed up in the order listAllFolders returns them.
	 */
	public void addAllFolders(Store store) throws MessagingException {
		if (!store.isConnected())
			throw new IllegalArgumentException("store is not connected");

		addFolders(IMAPAccount.listAllFolders(store));
	}

	public void addFolders(ArrayList<Folder> folders) {
		addFolders(folders.toArray(new Folder[folders.size()]));
	}

	public void addFolders(Folder... folders) {
		if (running)
			throw new IllegalStateException("backup is running");

		for (Folder f : folders)
			folderList.add(f);
	}

	public synchronized void clearFolders() {
		if (running)
			throw new IllegalStateException("backup is running");

		folderList.clear();
	}

	public Handler<Message, ? extends Exception> getMessageHandler() {
		return messageHandler;
	}

	public synchronized void setMessageHandler(
			Handler<Message, ? extends Exception> messageHandler) {
		if (running)
			throw new IllegalStateException("backup is running");

		this.messageHandler = messageHandler;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * get Monitor object of this object. cannot be null.
	 */
	public Monitor getMonitor() {
		return monitor;
	}

	public Filter<Message> getMessageFilter() {
		return messageFilter;
	}

	public synchronized void setMonitor(Monitor monitor)
			throws IllegalStateException {
		if (running)
			throw new IllegalStateException("backup is running");

		if (monitor == null)
			throw new NullPointerException();

		this.monitor = monitor;
	}

	public synchronized void setMessageFilter(Filter<Message> filter)
			throws IllegalStateException {
		if (running)
			throw new IllegalStateException("backup is running");

		this.messageFilter = filter;
	}

	@Override
	public void run() {
		try {
			runTask();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void runTask() throws Exception {
		synchronized (this) {
			if (running) {
				logger.log(this, Level.WARNING,
						"attempting to start backup while backup is already running");
				return;
			}

			running = true;
		}

		try {
			monitor.reInitialize();
			monitor.setMin(0);
			// The maximum starts at 1 and the loader adds one for each queued message, e.g. 10
			// messages give a maximum of 11 while increment reaches 10 before done() is called.
			monitor.setMax(1);
			monitor.setMessage("loading messages ..");
			monitor.setNumber(0);
			sw.restart();

			runBackup();
		} catch (Exception ex) {
			logger.log(this, ex);
			logger.log(
					this,
					ex instanceof CancellationWarning ? Level.WARNING
							: Level.FAILURE,
					ex instanceof CancellationWarning ? "backup cancelled"
							: "backup ended abnormally", sw.elapsedAsString());
		} finally {
			monitor.done();
			running = false;
		}
	}

	private void runBackup() throws Exception {
		// These checks run after running is set, so the exception reaches runTask's catch and is
		// logged as an abnormal end.
		if (messageHandler == null)
			throw new RuntimeException("no message handler set");

		if (folderList.isEmpty())
			throw new RuntimeException("no folders to backup");

		logger.log(this, Level.BEGIN, "start backing up Folders", folderList);

		// load the messages of all folders in a separate thread
		final IteratorQueue<Message> queue = new IteratorQueue<>(new Message[0]);
		// Holds a loader failure for rethrow after join, since an exception in the other thread
		// would not otherwise reach this one.
		final Placeholder<Exception> loaderException = new Placeholder<>();
		Thread messageLoader = new Thread() {
			public void run() {
				try {
					loadMessages(queue);
				} catch (Exception ex) {
					loaderException.setValue(ex);
					queue.close();
				}
			}
		};
		messageLoader.start();

		// process each message in the queue
		try {
			processMessages(queue);
		} finally {
			// Joining first ensures the loader no longer uses the folders before they are closed;
			// close(false) leaves deleted-flagged messages unexpunged.
			messageLoader.join();

			// closing folders
			for (Folder folder : folderList) {
				try {
					if (folder.isOpen())
						folder.close(false);
				} catch (MessagingException ex) {
					logger.log(this, ex);
				}
			}
		}

		// Only reached when processing itself did not throw; a loader failure, including its
		// CancellationWarning, is rethrown so runTask logs it.
		if (!loaderException.isEmpty())
			throw loaderException.getValue();

		logger.log(this, Level.END, "finished backing up Folders in "
				+ sw.elapsedAsString(), folderList);
	}

	private void loadMessages(IteratorQueue<Message> queue) {
		for (Folder folder : folderList) {
			if (monitor.disabled())
				throw new CancellationWarning();

			String fullFolderName = folderString(folder, true);
			logger.log(this, Level.NORMAL, "processing Folder: "
					+ fullFolderName);

			// Folders that cannot be opened or listed are logged and skipped, so one bad folder
			// does not end the run; already open folders are used in their current mode.
			if (!folder.isOpen()) {
				try {
					folder.open(Folder.READ_ONLY);
				} catch (MessagingException ex) {
					logger.log(this, Level.EXCEPTION, ex,
							"unable to open Folder " + fullFolderName);
					continue;
				}
			}

			Message[] msgList;
			try {
				msgList = folder.getMessages();
				logger.log(this, Level.FINE,
						"found " + msgList.length + " messages in folder "
								+ fullFolderName);
			} catch (MessagingException ex) {
				logger.log(this, Level.EXCEPTION, ex,
						"failed to get messages for folder " + fullFolderName);
				continue;
			}

			int count = 0;
			for (Message msg : msgList) {
				if (monitor.disabled())
					throw new CancellationWarning();

				// A null filter accepts every message.
				if (messageFilter == null || messageFilter.accept(msg)) {
					queue.add(msg);
					logger.log(this, Level.FINEST,
							"message added: " + msgString(msg));
					monitor.setMax(monitor.getMax() + 1);
					count++;
				}
			}

			// The count is of messages queued, not yet handled.
			logger.log(this, Level.NORMAL, "archived " + count
					+ " messages in folder " + fullFolderName);
		}

		queue.close();
	}

	private void processMessages(IteratorQueue<Message> queue) {
		while (queue.hasNext()) {
			if (monitor.disabled())
				throw new CancellationWarning();

			Message msg = queue.next();
			String msgStr = msgString(msg);
			logger.log(this, Level.FINER, "processing message: " + msgStr);
			monitor.setMessage("processing message " + msgStr);

			// Handler failures are logged per message and the loop goes on; only cancellation
			// stops it early.
			try {
				messageHandler.handle(this, msg);
			} catch (Exception ex) {
				logger.log(this, Level.EXCEPTION, ex,
						"couldn't handle Message", msg);
			}

			monitor.increment();
		}
	}

	/**
	 * Yields the folder's full name, a dash and the message id, e.g. "INBOX-<id>"; a null id
	 * prints as "null".
	 */
	private String msgString(Message msg) {
		try {
			StringBuilder sb = new StringBuilder(folderString(msg.getFolder(),
					false));
			sb.append("-" + MessageEntry.extractID(msg));
			return sb.toString();
		} catch (MessagingException ex) {
			logger.log(this, Level.WARNING, ex, ex.getMessage());
			return msg.toString();
		}
	}

	/**
	 * The complete form prefers the folder's URL name and falls back to toString when that is null
	 * or throws.
	 */
	private String folderString(Folder folder, boolean complete) {
		if (folder == null)
			return "[n/a]";

		if (!complete)
			return folder.getFullName();

		try {
			URLName uname = folder.getURLName();
			if (uname != null)
				return uname.toString();
		} catch (MessagingException ex) {
		}

		return folder.toString();
	}

	public static String generateLocalUID() {
		StringBuilder sb = new StringBuilder("<");
		sb.append(IMAPBackup.class.getSimpleName());
		sb.append(Long.toString(System.nanoTime(), 36));
		sb.append("-");
		sb.append(Strings.randomChars(5));
		sb.append("@localhost>");
		return sb.toString();
	}

	/**
	 * Clears backup.log in the target directory and logs to the console, that file and printed
	 * stack traces. If adding folders fails, the log file and store are closed before rethrowing;
	 * after the run the handler is closed, which finishes any zip archives, and then the log and
	 * store.
	 */
	public static void backupToDir(Store imapStore, File targetBaseDir,
			Filter<Message> filter, boolean zip, boolean useCounter)
			throws Exception {
		IMAPBackup backup = new IMAPBackup();
		backup.getLogger().addWriter(new ConsoleLog());
		MyFile lfile = new MyFile(targetBaseDir, "backup.log");
		lfile.clear();
		LogFile logFile = new LogFile(lfile);
		backup.getLogger().addWriter(logFile);
		backup.getLogger().addWriter(new AbstractExceptionWriter() {
			@Override
			protected void writeLogPattern(Throwable ex) throws LogException {
				ex.printStackTrace();
			}
		});

		try {
			backup.addAllFolders(imapStore);
		} catch (Exception ex) {
			logFile.close();
			imapStore.close();
			throw ex;
		}
		backup.setMessageFilter(filter);

		Handler<Message, ? extends Exception> handler;
		if (zip)
			handler = new ZipDirArchiver(targetBaseDir, useCounter);
		else
			handler = new DirArchiver(targetBaseDir, useCounter);
		backup.setMessageHandler(handler);

		ProgressMonitor pmon = new ProgressMonitor(null, "imap backup", "..",
				0, 1);
		backup.setMonitor(new MonitorDelegate(pmon));

		try {
			backup.run();
		} finally {
			if (handler instanceof Closeable)
				((Closeable) handler).close();
			logFile.close();
			imapStore.close();
		}
	}

	/**
	 * Same wiring as backupToDir, but each message is inserted as a MessageEntry into dbstore, and
	 * a missing UID is replaced silently without a warning.
	 */
	public static void backupToDB(Store imapStore,
			final DBClassStore<MessageEntry> dbstore,
			Filter<Message> filter, File logFile) throws Exception {
		IMAPBackup backup = new IMAPBackup();
		backup.getLogger().addWriter(new ConsoleLog());
		LogFile loggingFile = new LogFile(logFile);
		backup.getLogger()
				.addWriter(loggingFile);
		backup.getLogger().addWriter(new AbstractExceptionWriter() {
			@Override
			protected void writeLogPattern(Throwable ex) throws LogException {
				ex.printStackTrace();
			}
		});

		try {
			backup.addAllFolders(imapStore);
		} catch (Exception ex) {
			loggingFile.close();
			imapStore.close();
			throw ex;
		}
		backup.setMessageFilter(filter);

		Handler<Message, ? extends Exception> handler = new Handler<Message, Exception>() {
			@Override
			public void handle(Object callbackSource, Message msg)
					throws Exception {
				String uid = MessageEntry.extractID(msg);
				if (uid == null) {
					uid = generateLocalUID();
				}

				dbstore.insert(new MessageEntry(uid, msg));
			}
		};
		backup.setMessageHandler(handler);

		ProgressMonitor pmon = new ProgressMonitor(null, "imap backup", "..",
				0, 1);
		backup.setMonitor(new MonitorDelegate(pmon));

		try {
			backup.run();
		} finally {
			// The anonymous handler above is not Closeable, so this step is skipped.
			if (handler instanceof Closeable)
				((Closeable) handler).close();
			loggingFile.close();
			imapStore.close();
		}
	}

}
