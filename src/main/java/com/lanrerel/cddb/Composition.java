package com.lanrerel.cddb;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A piece of music: an album, a work or a movement. A composition may have a parent and children,
 * its own tracks and contributions, a genre and a recording year. Its parents may not form a
 * cycle.
 */
public class Composition
	implements Serializable, Comparable<Composition>
{
	private static final long serialVersionUID = 4424000372117519716L;
	String title;
	String description;
	Genre genre;
	int recordingYear;
	Composition parent;
	Set<Composition> children=new LinkedHashSet<Composition>();
	Set<Track> tracks=new LinkedHashSet<Track>();
	Set<Contribution> contributions=new LinkedHashSet<Contribution>();

	public Composition (String title)
	{
		this.title=title;
	}

	public String getTitle () {return title;}
	public String getDescription () {return description;}
	public void setDescription (String description) {this.description=description;}
	public Genre getGenre () {return genre;}
	public void setGenre (Genre genre) {this.genre=genre;}
	public int getRecordingYear () {return recordingYear;}
	public void setRecordingYear (int year) {recordingYear=year;}
	public Composition getParent () {return parent;}

	/**
	 * Makes this a child of parent (null: no parent).
	 * @throws RecursiveCycleException when this is parent or one of its ancestors
	 */
	public void setParent (Composition parent)
	{
		for (Composition c=parent; c!=null; c=c.parent)
		if (c==this) throw new RecursiveCycleException(this);
		if (this.parent!=null) this.parent.children.remove(this);
		this.parent=parent;
		if (parent!=null) parent.children.add(this);
	}

	public Set<Composition> getChildren () {return Collections.unmodifiableSet(children);}

	public void addTrack (Track t) {tracks.add(t);}
	public void addContribution (Contribution c) {contributions.add(c);}

	/**
	 * @return this composition's own tracks
	 */
	public Set<Track> getCompositionTracks () {return new LinkedHashSet<Track>(tracks);}

	/**
	 * @return the tracks of this composition and of all its descendants
	 */
	public Set<Track> getAllTracks ()
	{
		Set<Track> set=getCompositionTracks();
		for (Composition c : children) set.addAll(c.getAllTracks());
		return set;
	}

	public Set<Contribution> getCompositionContributions ()
	{
		return new LinkedHashSet<Contribution>(contributions);
	}

	/**
	 * @return the contributions to this composition and to all its descendants
	 */
	public Set<Contribution> getAllContributions ()
	{
		Set<Contribution> set=getCompositionContributions();
		for (Composition c : children) set.addAll(c.getAllContributions());
		return set;
	}

	/**
	 * Orders by title, ignoring case, then by recording year.
	 */
	public int compareTo (Composition c)
	{
		int n=String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(title), String.valueOf(c.title));
		return n!=0 ? n : Integer.compare(recordingYear, c.recordingYear);
	}

	public String toString () {return title;}
}
