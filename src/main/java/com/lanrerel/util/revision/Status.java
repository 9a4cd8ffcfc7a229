package com.lanrerel.util.revision;

import java.io.Serializable;

/**
 * This represents a revisable's status
 */
public interface Status extends Serializable {}
