package com.lanrerel;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation marks code that may only run under a valid license.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Licensed
{
	String[] value() default {};
}
