package com.lanrerel;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation marks code that depends on a third party library or product; the value names it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ThirdParty
{
	String[] value() default {};
}
