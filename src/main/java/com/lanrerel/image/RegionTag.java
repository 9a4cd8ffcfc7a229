package com.lanrerel.image;

import com.lanrerel.db.Tag;

import java.awt.Shape;

/**
 * Pairs a Tag with the image area it refers to.
 */
public interface RegionTag{

	public Tag getTag();
	
	// the region corresponding to the tag
	public Shape getRegion();
}
