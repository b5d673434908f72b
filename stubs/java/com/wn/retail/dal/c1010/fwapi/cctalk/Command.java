// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.fwapi.cctalk): one
// ccTalk request, framed as [destination][data length][source][header][data...][checksum] where the
// checksum makes the sum of all bytes 0 modulo 256.
package com.wn.retail.dal.c1010.fwapi.cctalk;

public final class Command {

    private final String mnemonic;
    private final int destination;
    private final int source;
    private final int header;
    private final byte[] data;

    public Command(final String mnemonic, final int destination, final int source, final int header) {
        this(mnemonic, destination, source, header, new byte[0]);
    }

    public Command(final String mnemonic, final int destination, final int source, final int header, final byte[] data) {
        this.mnemonic = mnemonic;
        this.destination = destination;
        this.source = source;
        this.header = header;
        this.data = data.clone();
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public int getDestination() {
        return destination;
    }

    public int getSource() {
        return source;
    }

    public byte[] toFrame() {
        final byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) destination;
        frame[1] = (byte) data.length;
        frame[2] = (byte) source;
        frame[3] = (byte) header;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    /** @return the byte that makes the sum of the first length bytes and itself 0 modulo 256 */
    public static byte checksum(final byte[] frame, final int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) (-sum);
    }

    @Override
    public String toString() {
        return mnemonic + "(header=" + header + ", data=" + data.length + " bytes)";
    }
}
