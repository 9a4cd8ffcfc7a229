package com.lanrerel;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation marks code that is not finished yet; the value says what is left to do.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Todo
{
	String[] value() default {};
}
