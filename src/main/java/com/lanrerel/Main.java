package com.lanrerel;

/**
 * The start of the framework: without an argument it names the application, its version and the
 * programs it can start; with a program's name it runs that program with the remaining arguments.
 */
public final class Main
{
	private static final String[] PROGRAMS = {
		"ai.Perceptron", "calendar.TimeProtocolClient", "cddb.JCDChecker", "cddb.JCDCol", "cddb.JCDColBrowser",
		"cddb.Test", "db.JPasswordHash", "db.remote.ChangeNotificationServer", "net.mail.EmailWatcherFrame",
		"net.mail.JNewsletterManager", "sound.JJukeBox", "sound.JMP3FileEditor", "sound.JMP3Player", "sound.JSoundRecorder",
		"sound.JukeBox", "sound.Midi", "util.gui.JCipher", "util.gui.JComboButton", "util.gui.JCustomThemeEditor",
		"util.gui.JSelectableItem", "util.gui.Plot2DFunction" };

	private Main()
	{
	}

	public static void main(String[] args) throws Throwable
	{
		if (args.length == 0)
		{
			System.out.println(Version.getApplicationName()+" "+Version.getReleaseVersion());
			System.out.println("Usage: java com.lanrerel.Main <program> [arguments]; programs:");
			for (String p : PROGRAMS)
				System.out.println("  "+p.substring(p.lastIndexOf('.')+1));
			return;
		}
		for (String p : PROGRAMS)
			if (p.endsWith("."+args[0]) || p.equals(args[0]))
			{
				String[] rest = new String[args.length-1];
				System.arraycopy(args, 1, rest, 0, rest.length);
				Class<?> c = Class.forName("com.lanrerel."+p);
				try
				{
					// JComboButton has its demo as test() rather than main
					java.lang.reflect.Method m = p.endsWith("JComboButton") ? c.getMethod("test") : c.getMethod("main", String[].class);
					// some programs, such as JSelectableItem, are package-private classes
					m.setAccessible(true);
					m.invoke(null, p.endsWith("JComboButton") ? new Object[0] : new Object[] {rest});
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					throw e.getCause();
				}
				return;
			}
		System.err.println("Unknown program: "+args[0]);
		System.exit(1);
	}
}
