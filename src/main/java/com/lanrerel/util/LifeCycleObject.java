package com.lanrerel.util;

import java.util.Date;

/**
 * Objects that exist between a begin and an end time; null leaves that side open.
 */
public interface LifeCycleObject
{
	Date getBeginTime();

	Date getEndTime();
}
