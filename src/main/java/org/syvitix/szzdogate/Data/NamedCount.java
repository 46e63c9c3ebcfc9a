/*
 * Pairs a name with an int count. Outside this package the values can only be read, through the
 * getters.
 */
package org.syvitix.szzdogate.Data;

public class NamedCount {

    String name;
    int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
