package com.lanrerel.util.gui;

/**
 * How a component lays out its parts.
 */
public enum LayoutOption
{
	COMPACT, BIG, HORIZONTAL, VERTICAL
}
