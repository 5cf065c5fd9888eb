package unnamed;

import java.util.Arrays;

/**
 * The simple TLV objects of the card's answers: one tag byte, one length byte, then the value.
 */
public final class TlvVersion {

    private TlvVersion() {
    }

    /**
     * True when data is a run of whole objects with nothing left over.
     */
    public static boolean isValidTlv(byte[] data) {
        int i = 0;
        while (i + 2 <= data.length) {
            i += 2 + (data[i + 1] & 0xff);
        }
        return i == data.length;
    }

    /**
     * The value of the first object with this tag, or null when there is none.
     */
    public static byte[] findTlv(byte tag, byte[] data) {
        for (int i = 0; i + 2 <= data.length; i += 2 + (data[i + 1] & 0xff)) {
            int end = i + 2 + (data[i + 1] & 0xff);
            if (data[i] == tag && end <= data.length) {
                return Arrays.copyOfRange(data, i + 2, end);
            }
        }
        return null;
    }
}
