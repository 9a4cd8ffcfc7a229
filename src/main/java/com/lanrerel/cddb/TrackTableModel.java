/*
 * Presents a list of tracks as a three-column Swing table of track number, title and length. Every
 * constructor ends in the List one, which sorts the given list in place, so a caller's list or
 * array is reordered too. Only the title column can be edited, and only after setEditable(true);
 * edits change the Track objects themselves.
 */
package com.lanrerel.cddb;

import com.lanrerel.util.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class TrackTableModel extends AbstractTableModel {

private static final long serialVersionUID = 2083343558382459556L;
List<Track> tracks;
boolean editable = false;

public TrackTableModel() {
  this(new ArrayList<Track>());
}

public TrackTableModel(Set<Track> tracks) {
  this(Sets.asList(tracks));
}

public TrackTableModel(Track[] tracks) {
  this(Arrays.asList(tracks));
}

public TrackTableModel(List<Track> tracks) {
  if (tracks == null) throw new NullPointerException();
  Collections.sort(tracks);
  this.tracks = tracks;
}

/**
 * Returns the model's own list, not a copy, so changes made to it show up in the table.
 */
public List<Track> getTracks() {
  return tracks;
}

public boolean isEditable() {
  return editable;
}

public void setEditable(boolean flag) {
  editable = flag;
}

@SuppressWarnings("rawtypes")
public Class getColumnClass(int column) {
  switch (column) {
	case 0: return Integer.class;
	case 1: return String.class;
	case 2: return Integer.class;
	default: assert false; throw new Error();
  }
}

public String getColumnName(int column) {
  switch (column) {
	case 0: return "track#";
	case 1: return "title";
	case 2: return "length";
	default: assert false; throw new Error();
  }
}

public boolean isCellEditable(int row, int column) {
  if (!editable) return false;
  return column == 1;
}

/**
 * The editable flag is not checked here; the title becomes value.toString() on the shared Track.
 */
public void setValueAt(Object value, int row, int column) {
  if (column != 1) throw new IllegalArgumentException("wrong column: " + column);
  Track t = tracks.get(row);
  t.setTitle(value.toString());
}

public int getColumnCount() {
  return 3;
}

public int getRowCount() {
  synchronized (tracks) {
	return tracks.size();
  }
}

/**
 * Reads under the list's lock, the same one getRowCount takes.
 */
public synchronized Object getValueAt(int row, int column) {
  synchronized (tracks) {
	Track t = tracks.get(row);
	switch (column) {
	  case 0: return new Integer(t.getTrackNo());
	  case 1: return t.getTitle();
	  case 2: return t.getLength();
	  default: assert false; throw new Error();
	}
  }
}

}
