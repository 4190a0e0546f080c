/*
 * Stand-in for the crash-reporting library (stubs/, not the library): keeps the last lines added.
 */
package org.acra.c;

import java.util.LinkedList;

public class a extends LinkedList<String> {

    private final int maxSize;

    public a(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(String line) {
        if (size() == maxSize) {
            removeFirst();
        }
        return super.add(line);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (String line : this) {
            sb.append(line);
        }
        return sb.toString();
    }
}
