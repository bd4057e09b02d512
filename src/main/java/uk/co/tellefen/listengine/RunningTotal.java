/*
 * Package-private holder for a time in milliseconds, a count and a ratio.
 */
package uk.co.tellefen.listengine;

public class RunningTotal {
    long timeMillis;
    int count;
    double ratio;
}
