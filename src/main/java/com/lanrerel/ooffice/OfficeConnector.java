package com.lanrerel.ooffice;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.Data;
import com.lanrerel.util.Factory;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lib.util.NativeLibraryLoader;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EventObject;

/**
 * OfficeConnector holds the current office context and desktop, either from a
 * local bootstrap or from a socket connection to an external running office
 * process.
 * 
 * The office connector makes sure, that only one single ComponentContext and
 * its Desktop is used across the whole application runtime. When no context
 * is available, one is created via the context factory, a socket connection
 * to an office process (started if necessary) or a local bootstrap.
 * 
 * Warning: Please be aware, that openoffice frames can cause disposal problems
 * -> make sure, that all frame are disposed and closed correctly via
 * Frame.close(true) ...
 * 
 */
@ThirdParty("using OpenOffice libraries")
public class OfficeConnector {

	/**
	 * Shared by the whole process; every setter and the creating getters synchronize on the class.
	 */
	private static XComponentContext context;
	/**
	 * Created lazily by getDesktop from the current context. If a probe of it throws
	 * DisposedException, it is dropped together with the context.
	 */
	private static XDesktop desktop;
	//the path to the soffice executable
	private static File officeProgramPath;
	/**
	 * Consulted first by getContext when no context is stored. A null result falls through to
	 * bootstrap or socket creation.
	 */
	private static Factory<XComponentContext> contextFactory;

	/**
	 * Static-only holder; no instances.
	 */
	private OfficeConnector() {
	}

	/**
	 * Sets the office ComponentContext to be used by this connector. When a
	 * non-null context is given, the prior desktop is terminated first. With
	 * this method we can set externally started components.
	 * 
	 * This method is for example to be used to store the context to be used
	 * when an office interface instance is called back from within an office
	 * component itself.
	 * 
	 * @param context
	 *            the context instance or null to remove the existing
	 *            context.
	 */
	public static synchronized void setContext(final XComponentContext context) {
		// The prior desktop is terminated before the reference is replaced. With null, terminate
		// is skipped, so a running office keeps running and only the reference is dropped.
		if (context != null) {
			OfficeConnector.terminate();
		}

		OfficeConnector.context = context;
	}
	
	/**
	 * Sets the factory object that is used to create instances of the
	 * XComponentContext when needed.
	 * 
	 * @param factory the factory or null
	 */
	public static synchronized void setContextFactory(
			final Factory<XComponentContext> factory) {
		OfficeConnector.contextFactory = factory;
	}
	
	/**
	 * Returns the program directory of an installed OpenOffice application.
	 * 
	 * @return the program directory of the current AOO/OpenOffice application:
	 * 	 Windows-OpenOffice4 = ProgramFiles/OpenOffice 4/program
	 * 	 Windows-OpenOffice3 = ProgramFiles/OpenOffice.org 3/program
	 *   MacOSX              = /Applications/OpenOffice.app/contents/program
	 *   else null
	 */
	public static File findOfficeDir(){
		// Only Windows and macOS locations are checked; every other system gets null. If
		// ProgramFiles is unset, the null parent makes the path relative.
		final String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			//check for AOO at first
			File dir = new File(System.getenv("ProgramFiles"), "OpenOffice 4\\program");
			if (dir.exists())
				return dir;
			
			dir = new File(System.getenv("ProgramFiles"), "OpenOffice.org 3\\program");
			if (dir.exists())
				return dir;
		} else if (Strings.containsIgnoreCase(osName, "mac")){
			final File dir = new File("/Applications/OpenOffice.app/contents/program");
			if (dir.exists())
				return dir;
		}
		
		return null;
	}

	/**
	 * Initializes the Office Connector with a socket context that will access
	 * an external running Office Application. Please note that when terminate
	 * is called from within this application, the external running application
	 * will be terminated, too!
	 * 
	 * In case there is no external running instance, then a new application
	 * process will be started.
	 * 
	 * @param ooProgramDir
	 *            the directory where the office program file including the soffice
	 *            executable is located
	 * @throws OfficeException 
	 * @throws IOException 
	 * @see #createSocketContext(File)
	 */
	public static synchronized void setSocketContext(
			final File ooProgramDir) throws OfficeException, IOException {
		// The connection is made before setContext terminates anything, so a failure here leaves
		// the current context in place.
		final XComponentContext socketContext = OfficeConnector
				.createSocketContext(ooProgramDir);
		OfficeConnector.setContext(socketContext);
	}

	/**
	 * Tests whether the connection to an office context is established or not.
	 * 
	 * @return true when the context in use, false otherwise
	 */
	public static synchronized boolean isContextAvailable() {
		// False only means nothing is stored yet; getContext would still create a context on
		// demand.
		return OfficeConnector.context != null;
	}

	/**
	 * Returns a reference to the office directory.
	 * 
	 * @return the office program directory or null
	 */
	public static File getOfficeProgramPath() {
		return officeProgramPath;
	}

	/**
	 * Sets the current office directory.
	 * 
	 * @param officeProgramPath the directory where the office executables are located
	 */
	public static synchronized void setOfficeProgramPath(final File officeProgramPath) {
		OfficeConnector.officeProgramPath = officeProgramPath;
	}

	/**
	 * Returns the current context or null if there is none.
	 * 
	 * @return the current instance of the context
	 * @see #getContext()
	 */
	public static XComponentContext getCurrentContext() {
		// Unlike getContext, this never creates a context or starts an office.
		return OfficeConnector.context;
	}

	/**
	 * Gets the stored context, that maintains further service manager
	 * instances. If no context is stored, then a new context is created using
	 * the context factory or else the officeProgramPath field. If no
	 * officeProgramPath is available, then a local bootstrap context is used.
	 * 
	 * @return the current OpenOffice context
	 * @throws OfficeException 
	 * @see #terminate()
	 * @see #setOfficeProgramPath(File)
	 * @see Bootstrap#bootstrap() 
	 */
	public static synchronized XComponentContext getContext()
			throws OfficeException {
		// Creation order: context factory first, then a local bootstrap when no program path is
		// set, otherwise a socket connection to an office started if needed.
		if (OfficeConnector.context == null) {
			//try to create a context via client side
			if (OfficeConnector.contextFactory != null){
				try {
					// OfficeExceptions from the factory pass through unchanged; any other
					// exception is wrapped.
					OfficeConnector.context = OfficeConnector.contextFactory
							.createInstance(new EventObject(OfficeConnector.class));
				} catch (OfficeException ex){
					throw ex;
				} catch (Exception ex) {
					throw new OfficeException(ex);
				}
				if (OfficeConnector.context != null) {
					return OfficeConnector.context;
				}
			}
			
			if (OfficeConnector.officeProgramPath == null) {
				try {
					OfficeConnector.context = Bootstrap.bootstrap();
				} catch (final BootstrapException ex) {
					throw new OfficeException(ex);
				}
			} else {
				try {
					// The class lock is reentrant, so these nested synchronized calls proceed. The
					// new context is stored through setContext.
					OfficeConnector.setSocketContext(
							OfficeConnector.officeProgramPath);
				} catch (final IOException ex) {
					throw new OfficeException(ex);
				}
			}
		}

		return OfficeConnector.context;
	}

	/**
	 * Creates a new context for a running office instance on the given host
	 * at port 8100.
	 * 
	 * @param host
	 *            the host to connect to
	 * @return the new remote ComponentContext
	 * @throws OfficeException 
	 * @see #createRemoteContext(String, int)
	 */
	public static XComponentContext createRemoteContext(final String host) throws OfficeException {
		// 8100 must match the port in the accept option used by startOfficeProcess(File).
		return OfficeConnector.createRemoteContext(host, 8100);
	}

	/**
	 * Creates a new context for a running office instance, running on the
	 * given address and port and using a preconfigured UrlResolver (again the
	 * remote context here is a new local context that acts as a proxy to an
	 * external OpenOffice application.
	 * 
	 * @param host
	 *            the address to connect to, can be an IP e.g. localhost
	 * @param port
	 *            the port to receive incoming connections
	 * @return the new remote ComponentContext
	 * @throws OfficeException 
	 */
	public static XComponentContext createRemoteContext(
			final String host,
			final int port) throws OfficeException {
		// Get the remote office component context
		final String hp = "host=" + host + ",port=" + port;
		// For host "localhost" and port 8100 this gives
		// "uno:socket,host=localhost,port=8100;urp;StarOffice.ComponentContext", mirroring
		// getStandardAcceptOptions.
		final String connectString = "uno:socket," + hp
				+ ";urp;StarOffice.ComponentContext";

		XComponentContext localContext = null;
		try {
			// A fresh local context whose only job here is to build the resolver for the remote
			// office.
			localContext = Bootstrap.createInitialComponentContext(null);
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}

		if (localContext == null) {
			throw new OfficeException("no remote component context!");
		}

		// Get the office service manager
		final XMultiComponentFactory xLocalServiceManager = localContext
				.getServiceManager();
		if (xLocalServiceManager == null) {
			throw new OfficeException("no initial service manager!");
		}

		// create the URL Resolver
		final XUnoUrlResolver xUrlResolver = UnoUrlResolver
				.create(localContext);
		Object firstContext;
		try {
			// When no office is listening, the cause is NoConnectException; createSocketContext
			// retries only on that cause.
			firstContext = xUrlResolver.resolve(connectString);
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}

		// query for the XComponentContext interface of the remote
		final XComponentContext xContext = OfficeUtils.query(
				XComponentContext.class,
				firstContext);
		if (xContext == null) {
			throw new OfficeException("no component context available!");
		}

		return xContext;
	}
	
	/**
	 * Creates a socket context to an office running on localhost:8100; if none
	 * is found, a new office process is started and waited for up to 30 seconds.
	 * 
	 * @param ooProgramDir
	 *            the program directory where the office executable is hosted
	 * @return the new socket OpenOffice context
	 * @throws OfficeException 
	 * @throws IOException 
	 * @see #createSocketContext(File, long)
	 */
	public synchronized static XComponentContext createSocketContext(
			final File ooProgramDir) throws OfficeException, IOException {
		// Default wait of 30000 ms, which gives 60 connection attempts 500 ms apart.
		return OfficeConnector.createSocketContext(ooProgramDir, 30000);
	}
	
	/**
	 * Creates a socket context to an office running on localhost:8100; if none
	 * is found, a new office process is started and waited for.
	 * 
	 * @param ooProgramDir
	 *            the program directory where the office executable is hosted
	 * @param timeoutMillis
	 *            the max. creation timeout for a new process
	 * @return the new socket OpenOffice context
	 * @throws OfficeException 
	 * @throws IOException 
	 */
	public synchronized static XComponentContext createSocketContext(
			final File ooProgramDir,
			final long timeoutMillis) throws OfficeException, IOException {
		// first try to create remote context
		try {
			// Any OfficeException on this first attempt leads to starting a new office process,
			// not only a refused connection.
			return OfficeConnector.createRemoteContext("localhost");
		} catch (final OfficeException ex) {
			// start the process listening on the standard port
			final Process process = OfficeConnector.startOfficeProcess(ooProgramDir);
			// Per the Process contract, unread output of a child can block it, so its output is
			// drained.
			Data.drainOutput(process);
			
			//wait for a client connection
			XComponentContext xContext = null;
			// Attempts = timeoutMillis / 500 with integer division: 30000 gives 60, and anything
			// below 500 gives 0 attempts and an immediate timeout failure.
			for (int i = 0; i < (timeoutMillis / 500); i++){
				try {
					xContext = OfficeConnector.createRemoteContext("localhost");
					break;
				} catch (OfficeException ex1){
					final Throwable cause = ex1.getCause();
					// Only a refused connection is retried; any other failure ends the wait at
					// once.
					if (cause instanceof NoConnectException){
						Misc.pause(500);
					} else{
						throw ex1;
					}
				}
			}
			
			if (xContext == null)
				throw new OfficeException("process not available on time");
			return xContext;
		}
	}

	/**
	 * Returns a set of basic process options that will prohibit splash
	 * screens from OpenOffice appearing and other things like auto recovery etc.
	 * 
	 * @return an array of server options without server accept options
	 */
	public static String[] getStandardProcessOptions(){
		// A new array on each call, so callers may change it freely.
		return new String[]{
				"-nologo",
				"-nodefault",
				"-norestore",
				"-nocrashreport",
				"-nolockcheck"};
	}

	/**
	 * Returns the accept option for a socket connection on the given host and port.
	 * 
	 * @param host the host server where the office is found
	 * @param port the port where the office instance is accepting connections
	 * @return the accept option string
	 */
	public static String getStandardAcceptOptions(
			String host,
			int port){
		// For ("localhost", 8100) this gives "-accept=socket,host=localhost,port=8100;urp;".
		return "-accept=socket,host="+host+",port="+port+";urp;";
	}

	/**
	 * Starts a new OpenOffice process located in the given program folder 
	 * on localhost and listening on port 8100.
	 *
	 * @param ooProgramFolder the program folder where the soffice executable is found.
	 * @return the started process of the soffice instance
	 * @throws OfficeException 
	 * @throws IOException 
	 */
	public static Process startOfficeProcess(
			File ooProgramFolder) throws OfficeException, IOException{
		return startOfficeProcess(ooProgramFolder, 
				getStandardAcceptOptions("localhost", 8100));
	}
	
	/**
	 * Starts a new OpenOffice process located in the given program folder 
	 * using basic options that prohibit splash screens from OpenOffice appearing.
	 * 
	 * @param ooProgramFolder the program folder where the soffice executable is found.
	 * @param acceptOption the host/port accepting option like "-accept=socket,host=localhost,port=8100;urp;"
	 * @return the started process of the soffice instance
	 * @throws OfficeException 
	 * @throws IOException 
	 * @throws IllegalArgumentException in case no Office application could be found in the given directory
	 */
	public static Process startOfficeProcess(
			File ooProgramFolder,
			String acceptOption) throws OfficeException, IOException{
		return startOfficeProcess(ooProgramFolder, 
				acceptOption, getStandardProcessOptions());
	}
	
	/**
	 * Starts a new OpenOffice process located in the given program folder 
	 * using the specified process options.
	 * 
	 * @param ooProgramFolder
	 *            the program folder where the soffice executable is found.
	 *            
	 * @param acceptOption
	 *            the host/port accepting option like "-accept=socket,host=localhost,port=8100;urp;"
	 * @param options
	 *            the options to be use by the new process, except the "-accept"
	 *            option. Example { "-nologo", "-nodefault", "-norestore",
	 *            "-nocrashreport", "-nolockcheck" }.
	 * @return the started process of the soffice instance
	 * @throws OfficeException 
	 * @throws IOException 
	 * @throws IllegalArgumentException in case no office application could be found in the given directory
	 * @see #getStandardProcessOptions()
	 */
	public static Process startOfficeProcess(
			File ooProgramFolder,
			String acceptOption,
			String[] options)  throws OfficeException, IOException, IllegalArgumentException  {
		//pick the name of the office executable for the current OS
		String sOffice = System.getProperty("os.name").startsWith("Windows") ?
				"soffice.exe" : "soffice";

		final URL[] oooExecFolderURL = new URL[] { ooProgramFolder.toURI().toURL() };
		
		// The program folder is wrapped in a class loader so NativeLibraryLoader can resolve the
		// executable as a resource of that folder.
		final URLClassLoader loader = new URLClassLoader(oooExecFolderURL);
		
		final File fOffice = NativeLibraryLoader.getResource(
				loader,
				sOffice);

		// Signalled as an unchecked IllegalArgumentException, not OfficeException.
		if (fOffice == null) {
			throw new IllegalArgumentException("No office executable found in "
					+ ooProgramFolder);
		}
		
		// start the new process
		final ArrayList<String> list = new ArrayList<String>();
		// Argument order: executable first, then the process options, with the accept option last.
		list.add(fOffice.getPath());
		
		if (options != null){
			for (int i = 0; i < options.length; i++){
				list.add(options[i]);
			}
		}
		
		if (acceptOption != null){
			list.add(acceptOption);
		}
		
		// The array form of exec does no tokenizing, so a path with spaces such as "OpenOffice 4"
		// stays a single argument.
		return Runtime.getRuntime().exec(list.toArray(new String[list.size()]));
	}

	/**
	 * Returns the main desktop application of the OpenOffice process obtained
	 * from the current context. A disposed desktop is discarded together with
	 * the context and created anew.
	 * 
	 * Warning: Please be aware, that openoffice frames can cause disposal
	 * problems -> make sure, that all frame are disposed and closed
	 * correctly!
	 * 
	 * @return the desktop instance of the OpenOffice process
	 * @throws OfficeException 
	 * @see #getContext()
	 * @see #terminate()
	 */
	public static synchronized XDesktop getDesktop()
			throws OfficeException {
		
		if (OfficeConnector.desktop == null) {
			// create service manager
			try {
				// getContext may create and store a context here, which can start an office
				// process.
				final XMultiComponentFactory factory = OfficeConnector
						.getContext().getServiceManager();
				// create instance of desktop
				final Object oDesktop = factory.createInstanceWithContext(
						"com.sun.star.frame.Desktop",
						OfficeConnector.getContext());
				
				OfficeConnector.desktop = OfficeUtils.query(
						XDesktop.class,
						oDesktop);
			} catch (final com.sun.star.uno.Exception ex) {
				throw new OfficeException(ex);
			}
		} else{
			try{
				// probe the desktop; a disposed one throws
				UnoRuntime.queryInterface(XComponentLoader.class, OfficeConnector.desktop);
			} catch (DisposedException ex){
				// Both references are dropped, so the recursive call rebuilds the context and the
				// desktop from scratch.
				OfficeConnector.desktop = null;
				OfficeConnector.context = null;
				return getDesktop();
			}
		}

		return OfficeConnector.desktop;
	}

	/**
	 * Terminates the current OpenOffice desktop if one is available. If no
	 * desktop could be obtained, the context and desktop references are
	 * discarded.
	 * 
	 * @return true when the current desktop is terminated, false otherwise
	 */
	public static synchronized boolean terminate() {
		// Neither reference is held, so there is nothing to terminate.
		if (OfficeConnector.context == null
				&& OfficeConnector.desktop == null) {
			return false;
		}

		// ensure, that the desktop instance exists
		try {
			// May create a desktop, and a context, just to terminate it. Errors are only printed,
			// so terminate never throws OfficeException.
			OfficeConnector.getDesktop();
		} catch (final OfficeException ex) {
			ex.printStackTrace();
		}

		if (OfficeConnector.desktop == null) {
			OfficeConnector.context = null;
			OfficeConnector.desktop = null;
			return false;
		} else {
			// With a socket context this also ends the external office process, including one this
			// application did not start.
			OfficeConnector.desktop.terminate();
			OfficeConnector.desktop = null;
			return true;
		}
	}
}
