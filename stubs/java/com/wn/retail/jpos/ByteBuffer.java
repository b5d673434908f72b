// Stand-in for the byte FIFO of the outside JavaPOS utility library (com.wn.retail.jpos): bytes are
// appended at the tail and taken from the head. Not synchronised; callers lock.
package com.wn.retail.jpos;

public final class ByteBuffer {

    private byte[] bytes = new byte[64];
    private int length = 0;

    public int length() {
        return length;
    }

    public void append(final byte b) {
        if (length == bytes.length) {
            final byte[] larger = new byte[bytes.length * 2];
            System.arraycopy(bytes, 0, larger, 0, length);
            bytes = larger;
        }
        bytes[length++] = b;
    }

    public void append(final byte[] data) {
        for (final byte b : data) {
            append(b);
        }
    }

    /** @return a copy of the first count bytes */
    public byte[] head(final int count) {
        final byte[] ret = new byte[count];
        System.arraycopy(bytes, 0, ret, 0, count);
        return ret;
    }

    /** removes the first count bytes */
    public void clearHead(final int count) {
        System.arraycopy(bytes, count, bytes, 0, length - count);
        length -= count;
    }

    public void clear() {
        length = 0;
    }
}
