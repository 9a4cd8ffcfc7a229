/*
 * Declares a function from one double to a double, evaluated through f.
 */
package com.lanrerel.math;

public interface Function2D {
    double f(double x);
}
