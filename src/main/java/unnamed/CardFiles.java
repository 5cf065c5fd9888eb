package unnamed;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The token's file commands. Container folders are 0x1000 to 0x1F00; file number n of a folder
 * is the card file folderId | n, its second record folderId | n | 0x10, and file number 7 is the
 * shared file 0xF007. The file 0x5000 | n of the profile folder is the template of file number n:
 * a new file takes its size and access conditions.
 */
public final class CardFiles {

    /** The token's ATR. */
    public static final byte[] ATR_PRIMARY = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01,
            0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x0F};
    /** A second ATR that the token may answer with. */
    public static final byte[] ATR_SECONDARY = {0x3B, (byte) 0x8E, (byte) 0x80, 0x01,
            0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x23};

    private static final int FIRST_FOLDER = 0x1000;
    private static final int FOLDER_COUNT = 16;

    public final EsmartToken token;

    CardFiles(EsmartToken token) {
        this.token = token;
    }

    /**
     * The names of the container folders, as folder() prints them.
     */
    public static Enumeration listFolders() {
        Vector folders = new Vector();
        for (int i = 0; i < FOLDER_COUNT; i++) {
            folders.add(Integer.toHexString(FIRST_FOLDER + (i << 8)));
        }
        return folders.elements();
    }

    /**
     * The reference of the encryption key, the key after keyId.
     */
    public static byte secondKeyId(byte keyId) {
        return (byte) ((keyId + 1) | 0x80);
    }

    /**
     * Selects a card file and keeps its access conditions in token.flags.
     *
     * @return the data length, one less than the card file's size
     */
    public int select(int id) throws FileNotFoundCardException, IOException {
        ResponseAPDU response = send(new CommandAPDU(0, 0xA4, 0, 0, new byte[]{(byte) (id >> 8), (byte) id}, 256));
        if (response.getSW() == 0x6A82) {
            throw new FileNotFoundCardException("File not found: 0x" + Integer.toHexString(id));
        }
        check(response);
        byte[] fcp = TlvVersion.findTlv((byte) 0x62, response.getData());
        if (fcp == null) {
            throw new IOException("Invalid file control parameters");
        }
        EsmartToken.Flags flags = new EsmartToken.Flags();
        byte[] attributes = TlvVersion.findTlv((byte) 0x8C, fcp);
        if (attributes != null && attributes.length > 0) {
            flags.accessMode = attributes[0];
            // One condition byte follows for each bit of the access mode byte, from bit 7 down to
            // bit 1; bit 2 is UPDATE and bit 1 is READ.
            int next = 1;
            for (int bit = 0x40; bit != 0 && next < attributes.length; bit >>= 1) {
                if ((flags.accessMode & bit) != 0) {
                    byte condition = attributes[next++];
                    if (bit == 2) {
                        flags.updateCondition = condition;
                    } else if (bit == 1) {
                        flags.readCondition = condition;
                    }
                }
            }
        }
        token.flags = flags;
        byte[] size = TlvVersion.findTlv((byte) 0x80, fcp);
        return size == null ? -1 : (((size[0] & 0xff) << 8) | (size[1] & 0xff)) - 1;
    }

    /**
     * Selects file number fileNumber (1 to 7) of the open folder and sets token.fileNumber and
     * token.fileSize. For a write a missing file is created after its template.
     *
     * @return false when the file is not there and is not to be written
     */
    public boolean selectFile(int fileNumber, boolean write, boolean append) throws IOException {
        int id = fileNumber == 7 ? 0xF007 : token.folderId | fileNumber;
        int size;
        try {
            size = select(id);
        } catch (FileNotFoundCardException e) {
            if (!write) {
                return false;
            }
            try {
                size = select(0x5000 | fileNumber);
            } catch (FileNotFoundCardException noTemplate) {
                throw new IOException(noTemplate);
            }
            createFile(id, size, token.flags.accessMode != 0);
        }
        if (CardFileReader.isRecordType(fileNumber)) {
            try {
                size += select(id | 0x0010);
            } catch (FileNotFoundCardException e) {
                // The file has one record so far
            }
        }
        token.fileNumber = fileNumber;
        token.fileSize = size;
        return true;
    }

    /**
     * Creates a transparent file of size data bytes (the card file has one byte more); with flag
     * it takes the access conditions of the selected file.
     */
    public void createFile(int id, int size, boolean flag) throws IOException {
        byte[] fcp = {0x62, 16, (byte) 0x80, 2, (byte) ((size + 1) >> 8), (byte) (size + 1), (byte) 0x82, 1, 1,
                (byte) 0x83, 2, (byte) (id >> 8), (byte) id, (byte) 0x8C, 3, 3, token.flags.updateCondition, token.flags.readCondition};
        if (!flag) {
            fcp = Arrays.copyOf(fcp, 13);
            fcp[1] = 11;
        }
        check(send(new CommandAPDU(0, 0xE0, 0, 0, fcp)));
    }

    /**
     * VERIFY of the PIN, through secure messaging when the profile asks for it.
     *
     * @return the card's verdict
     * @throws UnrecoverableKeyException when the PIN is blocked
     */
    public boolean verifyPin(byte[] pin) throws CardException, IOException, UnrecoverableKeyException {
        CommandAPDU verify = new CommandAPDU(0, 0x20, 0, 0x81, pin);
        ResponseAPDU response = token.secureMessaging.isSecured()
                ? token.secureMessaging.transmit(verify)
                : token.channel.transmit(verify);
        int sw = response.getSW();
        if (sw == 0x6983) {
            throw new UnrecoverableKeyException("PIN blocked");
        }
        // Under secure messaging the key comes from the PIN, so a wrong PIN gets 6984.
        if ((sw & 0xFFF0) != 0x63C0 && sw != 0x9000 && sw != 0x6984) {
            throw new CardException("PIN verification failed. SW: 0x" + Integer.toHexString(sw));
        }
        return sw == 0x9000;
    }

    /**
     * Deletes the files of a container folder.
     */
    public void deleteFolder(int folderId) throws IOException {
        for (int n = 1; n < 7; n++) {
            for (int id : new int[]{folderId | n, folderId | n | 0x0010}) {
                ResponseAPDU response = send(new CommandAPDU(0, 0xE4, 0, 0, new byte[]{(byte) (id >> 8), (byte) id}));
                if (response.getSW() != 0x6A82) {
                    check(response);
                }
            }
        }
    }

    /**
     * GET CHALLENGE: eight random bytes of the card.
     */
    public byte[] getChallenge() throws CardException {
        ResponseAPDU response = token.channel.transmit(new CommandAPDU(0, 0x84, 0, 0, 8));
        if (response.getSW() != 0x9000) {
            throw new CardException("Get challenge failed. SW: 0x" + Integer.toHexString(response.getSW()));
        }
        return response.getData();
    }

    /**
     * The access mode byte of a file, nonzero when it has access conditions.
     */
    public byte fileFlag(int id) throws FileNotFoundCardException, IOException {
        select(id);
        return token.flags.accessMode;
    }

    private ResponseAPDU send(CommandAPDU command) throws IOException {
        try {
            return token.channel.transmit(command);
        } catch (CardException e) {
            throw new IOException(e);
        }
    }

    private static void check(ResponseAPDU response) throws IOException {
        if (response.getSW() != 0x9000) {
            throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(response.getSW()));
        }
    }
}
