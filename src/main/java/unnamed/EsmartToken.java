package unnamed;

import java.util.HexFormat;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The state of one token session: the card and its channel, the open folder, the selected file
 * with its size and access conditions, the profile and the secure messaging keys.
 */
public final class EsmartToken {

    /**
     * The kept bytes of the profile file 0x7F01/0x50E1.
     */
    public static final class Profile {
        public byte byte0;
        public byte byte1;
        public byte byte2;
        public byte keyId;
        /** The secure messaging levels, see SecureMessaging.configure. */
        public byte smMode;
    }

    /**
     * The compact security attributes of the selected file: the access mode byte, then the
     * conditions of READ and UPDATE; 0x45 to 0x48 ask for secure messaging.
     */
    public static final class Flags {
        public byte accessMode;
        public byte readCondition;
        public byte updateCondition;
    }

    public Card card;
    public CardChannel channel;
    public final CardFiles files = new CardFiles(this);
    public SecureMessaging secureMessaging = new SecureMessaging(this);
    public final Profile profile = new Profile();
    public Flags flags = new Flags();
    /** The open folder, e.g. 0x1200; 0 when none is open. */
    public int folderId;
    /** The one-based number of the selected file, 1 to 7. */
    public int fileNumber;
    /** The data length of the selected file, both records of a record file. */
    public int fileSize;
    public boolean atrNotMatched;
    public byte versionMajor;
    public byte versionMinor;

    /**
     * Drops the open folder, the selected file and the secure messaging keys; the card and what
     * init read stay.
     */
    public void reset() {
        folderId = 0;
        fileNumber = 0;
        fileSize = 0;
        flags = new Flags();
        secureMessaging = new SecureMessaging(this);
    }

    /**
     * Opens the folder named in hex, e.g. "1200"; no file is selected afterwards.
     */
    public void selectFolder(String hex) {
        folderId = Integer.parseInt(hex, 16);
        fileNumber = 0;
        fileSize = 0;
    }

    /**
     * The card's serial number in hex, from the 0x80 0x14 command with P1 0.
     */
    public String getSerialNumber() {
        try {
            ResponseAPDU response = channel.transmit(new CommandAPDU(0x80, 0x14, 0, 0, 8));
            if (response.getSW() != 0x9000) {
                throw new CardException("Get serial number failed. SW: 0x" + Integer.toHexString(response.getSW()));
            }
            return HexFormat.of().formatHex(response.getData());
        } catch (CardException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "EsmartToken " + versionMajor + "." + versionMinor + (atrNotMatched ? " (unknown ATR)" : "");
    }
}
