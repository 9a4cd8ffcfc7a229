/*
 * Declares a runnable unit of work whose thrown checked exception type is chosen by the type
 * parameter.
 */
package com.lanrerel.util;

public interface Task<EX extends Exception> {
    public void runTask() throws EX;
}
