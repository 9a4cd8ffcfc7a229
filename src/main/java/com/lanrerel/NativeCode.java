package com.lanrerel;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation marks code that calls native code or platform programs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeCode
{
	String[] value() default {};
}
