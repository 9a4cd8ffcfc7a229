package com.lanrerel;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation marks code that needs care when used or changed; the value says why.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Warning
{
	String[] value() default {};
}
