/*
 * Stand-in for the crash-reporting library (stubs/, not the library): the exception for a
 * configuration that cannot report.
 */
package org.acra;

public class c_2 extends Exception {
    public c_2(String message) {
        super(message);
    }
}
