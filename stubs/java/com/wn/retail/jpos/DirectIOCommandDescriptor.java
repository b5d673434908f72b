// Stand-in for the outside JavaPOS helper library (com.wn.retail.jpos): describes one directIO
// command of a service (number, description, data and the object it expects) for directIO 999.
package com.wn.retail.jpos;

import java.util.Arrays;

public class DirectIOCommandDescriptor {

    private final int command;
    private final String description;
    private final int[] data;
    private final Object object;

    public DirectIOCommandDescriptor(final int command, final String description, final int[] data, final Object object) {
        this.command = command;
        this.description = description;
        this.data = data;
        this.object = object;
    }

    @Override
    public String toString() {
        final String obj = object == null ? "null"
                : object.getClass().getSimpleName() + ":" + (object instanceof Object[] ? Arrays.toString((Object[]) object) : object);
        return command + ": " + description + " (data=" + Arrays.toString(data) + ", object=" + obj + ")";
    }
}
