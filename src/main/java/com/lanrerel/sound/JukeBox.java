package com.lanrerel.sound;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.io.MyFile;
import com.lanrerel.util.Misc;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Plays sound files from a given directory in random order or in
 * a specified order.<br>
 * Modifications of the playlist are possible at any time - 
 * the music is not stopped.<br>
 * Notifications are sent to listeners:
 * <dl>
 * <dt>Call:</dt><dd>stateChange(com.lanrerel.sound.JukeBox jukeBox, int type)</dd>
 * <dt>Listenerinterface:</dt><dd>com.lanrerel.sound.JukeBox.Listener</dd>
 * <dt>Sender:</dt><dd>com.lanrerel.sound.JukeBox</dd>
 * <dt>Types:</dt><dd><b>JukeBox.Listener.NEXT_REQUESTED : next song requested</b></dd>
 * <dd><b>JukeBox.Listener.MUSIC_STOPPED : music stopped</b></dd>
 * <dd><b>JukeBox.Listener.MUSIC_RESUMED : music resumed</b></dd>
 * <dd><b>JukeBox.Listener.END_OF_SONG : song ended</b></dd>
 * <dd><b>JukeBox.Listener.PLAYING_NEW_SONG : playing new song</b></dd>
 * </dl>
 */
@ThirdParty("de.vdheide.mp3")
public class JukeBox implements SoundPlayer.Listener{
	MP3Player player;
	Vector<Object> playlist;
	Vector<Listener> listeners;
	int index;
	ExtensionFileFilter filter;
	boolean musicStopped=false;

	/**
	 * Manages listeners of a JukeBox instance.<br>
	 * When a listener has been added to a JukeBox it gets
	 * notified about certain state changes.<br>
	 * Listeners ned to implement the <code>stateChange</code>
	 * method which gets called as soon as the state of the
	 * JukeBox has changed (i.e. the next song is requested etc.)
	 */
	public interface Listener extends EventListener{

		/**
		 * Notification type:
		 * observed juke box jukeBox is to play the next song soon
		 */
		public static final int NEXT_REQUESTED=1;
		/**
		 * Notification type:
		 * observed juke box jukeBox stopped playing music
		 */
		public static final int MUSIC_STOPPED=2;
		/**
		 * Notification type:
		 * music of observed juke box jukeBox resumed playing
		 */
		public static final int MUSIC_RESUMED=3;
		/**
		 * Notification type:
		 * current song of observed juke box jukeBox ended
		 * and jukeBox plays next song
		 */
		public static final int END_OF_SONG=4;
		/**
		 * Notification type:
		 * observed juke box jukeBox is playing a new song
		 */
		public static final int PLAYING_NEW_SONG=5;
		
		/**
		 * This method is called by the juke box from which
		 * a notification about a state change has been 
		 * send to this listener.
		 * @param jukeBox sender of notification
		 * @param type of notification; refer to the constants of
		 * Listener.
		 */
		public void stateChange(JukeBox jukeBox,int type);
	}

	/**
	 * Creates a new JukeBox for random play of music from a given
	 * directory (and sub-directories).
	 */
	public JukeBox() {
		try {
			player = new MP3Player();
			player.addListener(this);
		} catch (SoundException e) {
			// A player that cannot be created makes the constructor fail with an unchecked
			// exception.
			throw new RuntimeException(e);
		}

		playlist=new Vector<Object>();
		listeners=new Vector<Listener>();
		index=-1;
		
		filter = new ExtensionFileFilter("mp3",
				"music files",false);
		filter.addType("au");
		filter.addType("mid");
		filter.addType("aif");
		filter.addType("rmf");
		filter.addType("wav");
		filter.addType("aiff");
	}
	
	/**
	 * Returns the MP3Player player driving this jukebox.
	 * @return the internal MP3Player of this jukebox
	 */
	protected MP3Player getPlayer() {
		return player;
	}
	
	/**
	 * Returns the file filter which is used for reading
	 * files into the juke box by methods like
	 * JukeBox.addFromFile(java.io.File) and
	 * JukeBox.addFromDirectory(java.io.File).
	 * You may add or remove new file extensions to this
	 * file filter to accept more or less file formats
	 * when adding files to a jukebox.
	 * @return the current file filter
	 */
	public ExtensionFileFilter getFileFilter() {
		return filter;
	}
	
	/**
	 * Returns the number of sounds in the current playlist.
	 * @return the size of the playlist
	 */
	public int size() {
		return playlist.size();
	}
	
	/**
	 * Notification method used by the observed player.
	 * @see com.lanrerel.sound.SoundPlayer.Listener
	 */
	public synchronized void musicStopped(SoundPlayer sound) {
		// The callback is ignored while the player still reports playing, so only a real stop
		// advances the list.
		if (player.isPlaying())
			return;

		// The flag makes the following playNext skip NEXT_REQUESTED, so an automatic advance
		// reports END_OF_SONG, PLAYING_NEW_SONG and MUSIC_RESUMED in that order.
		musicStopped=true;
		notifyListeners(Listener.END_OF_SONG);
		playNext();
		musicStopped=false;
	}
	
	/**
	 * Sets the current index to the given integer and
	 * plays the next song after it.
	 * @param i the new index
	 * @return the loaded sound object
	 */
	public synchronized Object play(int i) {
		// The song at i+1 plays, not the one at i. Use i-1 to play entry i.
		index=i;

		return playNext();
	}

	/**
	 * Plays the next song from the play list in the
	 * order of the list, starting over at the beginning
	 * when the end is reached. Sounds that cannot be
	 * loaded are removed from the playlist.
	 * Listeners of this jukebox have been notified about
	 * that event.
	 * @return sound object which is played next; null
	 * if no sound could be loaded
	 * @see com.lanrerel.sound.JukeBox.Listener
	 */
	public synchronized Object playNext(){
		Object nextSound=null;
		boolean soundLoaded=false;
		int lastIndex=index-1;
		if(!musicStopped) {
			// Sent before the empty check, so listeners hear NEXT_REQUESTED even when nothing will
			// play.
			notifyListeners(Listener.NEXT_REQUESTED);
		}

		if (playlist.isEmpty()) {
			return null;
		}

		// discover next playable index
		while(lastIndex!=index){
			try {
				index++;
				// Vector.get throws ArrayIndexOutOfBoundsException for an index past the end or
				// below 0. The catch below turns that into a wrap to the start of the list.
				nextSound=playlist.get(index);
				if(nextSound instanceof File) {
					player.load(nextSound);
					soundLoaded=true;
				}
				else if(nextSound instanceof URL) {
					player.load(nextSound);
					soundLoaded=true;
				}
				else
					continue;
			} catch (SoundException e) {
				// if file was not playable .. remove from playlist
				playlist.remove(nextSound);
				// Later entries shift down after the removal, so stepping back makes the next
				// increment land on the entry that moved into this slot.
				index--;
				if(playlist.isEmpty())
					break;
				continue;
			} catch (ArrayIndexOutOfBoundsException e) {
				// past the end of the list .. start over at the beginning
				index=-1;
				// when playback started at entry 0, still try entry 0 again
				if(lastIndex==-1)
					lastIndex=0;
				continue;
			}
			break;
		}

		if (soundLoaded) {
			notifyListeners(Listener.PLAYING_NEW_SONG);
			// Every new song also fires MUSIC_RESUMED right after PLAYING_NEW_SONG.
			resume();
			return nextSound;
		}
		
		return null;
	}

	/**
	 * Stops the music.
	 */
	public void stop() {
		player.stop();
		notifyListeners(Listener.MUSIC_STOPPED);
	}

	/**
	 * Resumes the music if playing has been stopped.<br>
	 * Notifies listeners about that event.
	 */
	public synchronized void resume() {
		player.play();
		notifyListeners(Listener.MUSIC_RESUMED);
	}

	/**
	 * Causes the juke box to load and play the previous
	 * song in the playlist.
	 */
	public synchronized void playLast() {
		// playNext adds 1 before loading, so stepping back 2 plays the previous entry. For
		// example, index 5 becomes 3 and entry 4 plays. From index 0, get(-1) wraps the index to
		// -1 and entry 0 plays again.
		index-=2;
		playNext();
	}
	
	public synchronized void playCurrentSongFromStart() {
		// Stepping back 1 before playNext's increment reloads the same entry, so it starts from
		// the beginning.
		index--;
		playNext();
	}
	
	/**
	 * Restarts the playlist at the beginning and plays
	 * the first song in the list.
	 */
	public synchronized void restart(){
		index=-1;
		playNext();
	}
	
	/**
	 * Shuffles the playlist. <br>
	 * This method does not cause the jukebox to immediately stop
	 * playing and load the first song of the (shuffled) playlist.
	 * This has to be done by calling <code>playNext()</code>.
	 */
	public synchronized void shuffle() {
		Collections.shuffle(playlist);
		// Only the index is reset. The loaded sound keeps playing, and getCurrentSound returns
		// null until the next play.
		index=-1;
	}
	
	/**
	 * Returns the playlist of the juke box.
	 * @return the playlist (never null but empty if there is no playlist)
	 */
	public List<Object> getPlayList() {
		// The read-only view reflects later additions and removals.
		return Collections.unmodifiableList(playlist);
	}
	
	
	/**
	 * Returns the current sound object of the player
	 * regardless if that sound is currently playing or not.
	 * @return current sound object or null if there
	 * is currently no sound being played
	 */
	public synchronized Object getCurrentSound() {
		// index is -1 before the first play and after restart or shuffle. It can also sit past the
		// end after entries were removed or the list was cleared.
		if(index<0)
			return null; // not started?
		if(index>=playlist.size())
			return null; // no active song
		return playlist.get(index);
	}

	/**
	 * Removes all entries from the playlist.
	 */
	public void clearList() {
		playlist.clear();
	}
	
	/**
	 * Adds all files in the directory 'directory' to the
	 * playlist.
	 * @param directory the directory to analyze.
	 * @see com.lanrerel.sound.JukeBox#addAll(File[])
	 * @see com.lanrerel.io.ExtensionFileFilter
	 */
	public synchronized void addFromDirectory(File directory){
		File[] playableFiles=new MyFile(directory).listFilesInTree((FileFilter)filter);
 		if(playableFiles!=null)
			addAll(playableFiles);
	}

	/**
	 * Adds the URLs and files listed line by line in the file
	 * 'file' to the playlist; lines starting with '#' are skipped.
	 * Files are only added if they exist and are accepted by
	 * the file filter.
	 * <p>Example: <pre>http://music.example/path/to/song.mp3</pre>.
	 * @param file the file which contains the URLs to be added
	 * to the current playlist<br>
	 * @throws IOException when the file 'file' could not be read
	 * @see com.lanrerel.sound.JukeBox#add(URL)
	 */
	public synchronized void addFromFile(File file) throws IOException {
		String content=new MyFile(file).getContentAsString();
		// Both CR and LF act as delimiters, and StringTokenizer returns no empty tokens. Files
		// written with either line separator therefore read back, and blank lines are dropped.
		StringTokenizer st=new StringTokenizer(content,"\r\n");
		while(st.hasMoreTokens()) {
			String s=st.nextToken();
			if(s.length()<1 || s.substring(0,1).equals("#"))
				continue;
			try {
				// Any line that parses as a URL is added without the file filter. Only lines that
				// do not parse are tried as local paths.
				add(new URL(s));
			}catch(MalformedURLException e) {
				File f=new File(s);
				if(f.exists()&&filter.accept(f))
					add(f);
			}
		}
	}
	
	/**
	 * Adds all URLs in the array <code>urls</code> to the playlist.
	 * @param urls the URLs to be added to the playlist
	 * @see com.lanrerel.sound.JukeBox#add(URL)
	 */
	public void addAll(URL[] urls) {
		playlist.addAll(Arrays.asList(urls));
	}
	
	/**
	 * Adds all files in the array <code>files</code> to the playlist.
	 * Files that are not accepted by the juke boxes file filter
	 * (see <code>getFileFilter()</code> and <code>JukeBox()</code>)
	 * are ignored and not added to the playlist. 
	 * @param files the files to be added
 	 * @see com.lanrerel.sound.JukeBox#add(File)
	 */
	public void addAll(File[] files) {
		for(int i=0;i<files.length;i++)
			if(filter.accept(files[i]))
				playlist.add(files[i]);
	}
	
	/**
	 * Adds a given sound object to the internal playlist.
	 * @param url the url to be added to the list
	 * @see com.lanrerel.sound.JukeBox#addAll(URL[])
	 */
	public void add(URL url) {
		playlist.add(url);
	}
	
	/**
	 * Adds a given sound object to the internal playlist.
	 * @param file the file to be added to the list
	 * @return true if the sound was added to the playlist
	 */
	public boolean add(File file) {
		if (filter.accept(file)) {
			playlist.add(file);
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a given sound object to the internal playlist
	 * at the desired position.
	 * @param file the file to be added to the list
	 * @return true if the file was added to the playlist
	 */
	public boolean add(int i,File file) {
		if (filter.accept(file)) {
			playlist.add(i,file);
			return true;
		}
		return false;
	}

	/**
	 * Adds a given sound object to the internal playlist
	 * at the desired position.
	 * @param i the index at which position to add the url
	 * @param url the url to be added to the list
	 */
	public void add(int i,URL url) {
		// Inserting at or before index shifts the list under it, so the next playNext skips or
		// repeats an entry.
		playlist.add(i,url);
	}

	/**
	 * Removes the given element from the playlist.
	 * @param listItem the item to remove from 
	 * the playlist
	 * @return true if listItem was successfully removed,
	 * false if not (for instance if listItem was not
	 * in the playlist)
	 */
	public synchronized boolean remove(Object listItem) {
		// Removing at or before index likewise shifts which entry index points to.
		return playlist.remove(listItem);
	}

	/**
	 * Adds a listener to this juke box.<br>
	 * Each listener gets notified about changes in the
	 * player state (for instance when the juke box
	 * plays the next mp3 file).<br>
	 * The notification call-back is the
	 * <code>stateChange</code> method defined in the
	 * <code>com.lanrerel.sound.JukeBox.Listener</code>
	 * interface.<br>
	 * The type of the notification is a constant accessible
	 * from the class constants (static final int) 
	 * <code>com.lanrerel.sound.JukeBox.Listener</code>.
	 * For instance a listener could decide whether to do something
	 * after a new file has been played or the music has been stopped.
	 * May not be null.
	 * @param listener the listener to notify about state changes
	 * of this juke box.
	 */
	public synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Notifies all listeners about a certain state change.
	 * Example usage:
	 * <pre> 
	 * notifyListeners(Listener.MUSIC_STOPPED);</pre>
	 * @param type the type of the state change to notify;
	 * the type is one of the constants defined in 
	 * {@link com.lanrerel.sound.JukeBox.Listener}
	 */
	void notifyListeners(int type) {
		switch(type) {
			case(Listener.PLAYING_NEW_SONG):
			case(Listener.NEXT_REQUESTED):
			case(Listener.MUSIC_STOPPED):
			case(Listener.MUSIC_RESUMED):
			case(Listener.END_OF_SONG):
				// Listeners run on the caller's thread. When called from a synchronized method,
				// they run while this jukebox's lock is held.
				Iterator<Listener> i=listeners.iterator();
				while(i.hasNext()) {
					i.next().stateChange(this,type);
				}
				break;
			default:
				// Only the five Listener constants are accepted.
				throw new IllegalArgumentException(
						"wrong type: "+type);
		};
	}

	/**
	 * Creates a file (given by the parameter 'fileToWrite')
	 * which holds all playable song names and URLs for all
	 * song files in the directory 'directory' (and sub-directories).
	 * <p>For more info about the format of the song file refer
	 * the method <code>JukeBox.addFromFile</code></p>.
	 * @see com.lanrerel.sound.JukeBox#addFromFile(File)
	 */
	public void createSongList(File directory,
				File fileToWrite,boolean appendToFile)
				throws IOException {
		String linebreak=System.getProperty("line.separator");
		MyFile[] plist=new MyFile(directory).
			listFilesInTree((FileFilter)filter);
		MyFile file=new MyFile(fileToWrite);
		String s="";
		for(int i=0;i<plist.length;i++)
			s+=plist[i].toString()+linebreak;
		file.writeText(s,appendToFile);
	}
	
	public static void main(String[] args) throws IOException {
		File file=null;
		File dir=null;
		if (args.length < 1) {
			System.out
					.println("usage: \"java com.lanrerel.sound.JukeBox <dir [or: @file]>\"");
			return;
		}
		// A leading "@" names a playlist file, for example "@songs.txt". Anything else is taken as
		// a directory.
		if (args[0].indexOf("@") == 0) {
			file = new File(args[0]
					.substring(1, args[0].length()));
			System.out.println("playing songs from file: " + file);
		} else {
			dir = new File(args[0]);
			System.out.println("playing songs from directory: " + dir);
		}
		JukeBox jb = new JukeBox();
		jb.addListener(new Listener(){
			public void stateChange(JukeBox j,int type) {
				switch(type) {
				case(Listener.NEXT_REQUESTED):
					System.out.println("next song requested ..");
					break;
				case(Listener.MUSIC_STOPPED):
					System.out.println("music stopped");
					break;
				case(Listener.MUSIC_RESUMED):
					System.out.println("music resumed");
					break;
				case(Listener.END_OF_SONG):
					System.out.println("song ended ..");
					break;
				case(Listener.PLAYING_NEW_SONG):
					System.out.println("playing song: "+j.getCurrentSound());
					break;
				default:
					System.out.println("warning: unknown notification type: "+type);
					break;
				}
			}
		});
		
		if(file!=null)
			jb.addFromFile(file);
		else
			jb.addFromDirectory(dir);

		System.out.println("Songs in list: "+jb.getPlayList().size());

		// An optional second argument "shuffle" shuffles the list before the first song starts.
		if (args.length>1&&"shuffle".equals(args[1])) {
			jb.shuffle();
			System.out.println("(list shuffled)");
		}
		
		System.out.println(
				"Press enter to skip to the next song.");
		System.out.println(
				"Enter \"help\" for command line options while running");
		
		// restart sets index to -1, so play begins with entry 0.
		jb.restart();

		// The loop runs until "quit" or "exit" (or the end of the input) calls System.exit.
		// Unrecognised input is ignored.
		while(true) {
			String s=Misc.getConsoleInput();
			if(s==null) s="quit";
			if("next".equals(s)||"n".equals(s)) {
				jb.playNext();
			}
			else if("stop".equals(s)||"s".equals(s)) {
				jb.stop();
			}
			else if("resume".equals(s)||"r".equals(s)) {
				jb.resume();
			}
			else if("shuffle".equals(s)) {
				jb.shuffle();
				System.out.println("List (re-)shuffled (songs in list: "+
						jb.getPlayList().size()+")");
			}
			else if("restart".equals(s)) {
				jb.restart();
				System.out.println("List restarted (songs"+
						" in list: "+jb.getPlayList().size()+")");
			}
			else if("back".equals(s)||"b".equals(s)) {
				System.out.println("back requested");
				jb.playCurrentSongFromStart();
			}
			else if("last".equals(s)||"l".equals(s)) {
				System.out.println("last requested");
				jb.playLast();
			}
			else if("info".equals(s)||"i".equals(s)) {
				System.out.println("Song info:");
				System.out.println(jb.getPlayer().getSongInfo());
			}
			else if("quit".equals(s)||"exit".equals(s)) {
				System.out.println("Exiting JukeBox app ..");
				System.exit(0);
			}
			else if("help".equals(s)||"h".equals(s)) {
				System.out.println(
						"Help requested; the following commands are allowed:");
				System.out.println(
						"enter \"next\" or \"n\" to advance to the next song");
				System.out.println(
						"enter \"help\" or \"h\" for this message");
				System.out.println(
						"enter \"quit\" or \"exit\" to quit");
				System.out.println(
						"enter \"info\" or \"i\" to display song info");
				System.out.println(
						"enter \"last\" or \"l\" to play the last song");
				System.out.println(
						"enter \"back\" or \"b\" to play replay current song");
				System.out.println(
						"enter \"stop\" or \"s\" to stop the music");
				System.out.println(
						"enter \"resume\" or \"r\" to resume the music");
				System.out.println(
						"enter \"shuffle\" to (re-)shuffle the list");
				System.out.println(
						"enter \"restart\" to restart the list");
				System.out.println(
						"enter \"help\" or \"h\" for this message");
				System.out.println("currently playing: "+
						jb.getCurrentSound());
			}
		}
	}

}
