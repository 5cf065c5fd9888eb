/*
 * Stand-in for the smart card token, a device (not its firmware): a card terminal whose card keeps
 * its files in memory and answers the commands that the plug-in sends.
 *
 * Files: the master file 0x3F00; the folder 0x7F01 with the profile 0x50E1 (17 bytes, left out on
 * request), the templates 0x5000 to 0x5007 of the container files (file number n: 28 data bytes
 * for 1 and 4, 65 for 2 and 5, 254 otherwise, with the chosen access conditions) and the key
 * file 0x6300; container files are created by the plug-in. Every file id is unique, so SELECT
 * finds a file wherever it lies. An access condition is 0x00 (always), 0x4X (secure messaging),
 * 0xFF (never) or anything else (PIN verified).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public final class TokenTerminal extends CardTerminal {

    private static final byte[] ATR_BYTES = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01,
            0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x0F};

    private static final class CardFile {
        final boolean folder;
        final byte[] data;
        final byte read;
        final byte update;
        final boolean conditions;

        CardFile(boolean folder, int size, byte read, byte update, boolean conditions) {
            this.folder = folder;
            this.data = new byte[size];
            this.read = read;
            this.update = update;
            this.conditions = conditions;
        }
    }

    private final Map<Integer, CardFile> files = new HashMap<>();
    private final Map<Integer, byte[]> keyRecords = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] serial = new byte[8];
    private final int keyId;
    private final boolean encrypting;
    private byte[] pin;
    private int triesLeft = 3;
    private boolean verified;
    private int current = 0x3F00;
    private byte[] challenge;
    private boolean authenticated;
    private byte[] sessionMacKey;
    private byte[] sessionEncKey;

    /**
     * @param pin the PIN of the card
     * @param profile "none" for a card without the profile, else the secure messaging mode and
     *                the key id in hex, e.g. "00:01"
     * @param conditions the READ and UPDATE conditions of the container files in hex, e.g. "00:01"
     */
    public TokenTerminal(String pin, String profile, String conditions) {
        this.pin = pinBlock(pin.getBytes());
        random.nextBytes(serial);
        files.put(0x3F00, new CardFile(true, 0, (byte) 0, (byte) 0, false));
        files.put(0x7F01, new CardFile(true, 0, (byte) 0, (byte) 0, false));
        byte read = (byte) Integer.parseInt(conditions.split(":")[0], 16);
        byte update = (byte) Integer.parseInt(conditions.split(":")[1], 16);
        for (int n = 0; n < 8; n++) {
            int size = n == 1 || n == 4 ? 28 : n == 2 || n == 5 ? 65 : 254;
            files.put(0x5000 | n, new CardFile(false, size + 1, read, update, true));
        }
        files.put(0x6300, new CardFile(false, 0, (byte) 0xFF, (byte) 1, true));
        int smMode = 0;
        int id = 0;
        if (!profile.equals("none")) {
            smMode = Integer.parseInt(profile.split(":")[0], 16);
            id = Integer.parseInt(profile.split(":")[1], 16);
            CardFile profileFile = new CardFile(false, 17, (byte) 0, (byte) 0xFF, true);
            profileFile.data[0] = 1;
            profileFile.data[14] = (byte) id;
            profileFile.data[15] = (byte) smMode;
            files.put(0x50E1, profileFile);
        }
        keyId = id & 0x7F;
        encrypting = (smMode & 0xC0) != 0;
        if (smMode != 0) {
            keyRecords.put(keyId, keyRecord(1));
            keyRecords.put(keyId + 1, keyRecord(2));
        }
    }

    private final CardChannel channel = new CardChannel() {
        public Card getCard() {
            return card;
        }

        public int getChannelNumber() {
            return 0;
        }

        public ResponseAPDU transmit(CommandAPDU command) {
            // Every command goes straight to process, with no check in this stub. In
            // javax.smartcardio a MANAGE CHANNEL command (INS 0x70) is refused with
            // IllegalArgumentException. Here it reaches execute and gets 0x6D00.
            return process(command);
        }

        public int transmit(ByteBuffer command, ByteBuffer response) {
            byte[] bytes = new byte[command.remaining()];
            command.get(bytes);
            byte[] answer = process(new CommandAPDU(bytes)).getBytes();
            response.put(answer);
            return answer.length;
        }

        public void close() {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    };

    private final Card card = new Card() {
        public ATR getATR() {
            return new ATR(ATR_BYTES);
        }

        public String getProtocol() {
            return "T=1";
        }

        public CardChannel getBasicChannel() {
            return channel;
        }

        // This stub throws the unchecked UnsupportedOperationException. In javax.smartcardio, a
        // logical channel that cannot be opened gives a CardException.
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException("No logical channels");
        }

        // Exclusive access is not enforced in this stub: beginExclusive and endExclusive do
        // nothing. In javax.smartcardio, after beginExclusive only the calling thread may talk to
        // the card until endExclusive, and other threads get a CardException.
        public void beginExclusive() {
        }

        public void endExclusive() {
        }

        // This stub throws the unchecked UnsupportedOperationException for every control code.
        // javax.smartcardio reports a failed control command with a CardException.
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException("No control commands");
        }

        // The reset flag is ignored and the card stays usable after disconnect in this stub. In
        // javax.smartcardio, later use of a disconnected Card throws IllegalStateException. Here
        // only a new connect clears the session state.
        public void disconnect(boolean reset) {
        }
    };

    public String getName() {
        return "Token stand-in";
    }

    /**
     * A new connection resets the card: no PIN verified, no secure messaging session.
     */
    public synchronized Card connect(String protocol) {
        // The protocol argument is ignored, so "*", any name or even null gives the same T=1 card
        // object. javax.smartcardio throws NullPointerException for null and CardException when
        // the requested protocol cannot be used.
        verified = false;
        current = 0x3F00;
        challenge = null;
        authenticated = false;
        sessionMacKey = null;
        sessionEncKey = null;
        return card;
    }

    public boolean isCardPresent() {
        return true;
    }

    public boolean waitForCardPresent(long timeout) {
        return true;
    }

    /**
     * This returns false at once whatever the timeout. In javax.smartcardio the call blocks until
     * the card is removed or the timeout runs out, and a timeout of 0 waits indefinitely.
     */
    public boolean waitForCardAbsent(long timeout) {
        return false;
    }

    private synchronized ResponseAPDU process(CommandAPDU command) {
        try {
            return (command.getCLA() & 0x0C) == 0x0C ? secure(command) : execute(command, false);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private ResponseAPDU execute(CommandAPDU command, boolean secured) throws GeneralSecurityException {
        byte[] data = command.getData();
        int p1 = command.getP1();
        int p2 = command.getP2();
        CardFile file = files.get(current);
        switch (command.getINS()) {
            case 0x14:
                byte[] info = p1 == 6 ? new byte[]{0, 0, 0, 0, 0, 1, 2, 0} : serial;
                return answer(info, 0x9000);
            case 0xA4: {
                int id = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                CardFile selected = files.get(id);
                if (selected == null) {
                    return answer(null, 0x6A82);
                }
                current = id;
                return answer(fcp(id, selected), 0x9000);
            }
            case 0xB0:
            case 0xD6: {
                boolean read = command.getINS() == 0xB0;
                if (file.folder) {
                    return answer(null, 0x6986);
                }
                if (!allowed(read ? file.read : file.update, secured)) {
                    return answer(null, 0x6982);
                }
                int offset = ((p1 & 0x7F) << 8) | p2;
                int length = read ? command.getNe() : data.length;
                if (offset + length > file.data.length) {
                    return answer(null, 0x6B00);
                }
                if (read) {
                    return answer(Arrays.copyOfRange(file.data, offset, offset + length), 0x9000);
                }
                System.arraycopy(data, 0, file.data, offset, length);
                return answer(null, 0x9000);
            }
            case 0xE0: {
                byte[] fcp = tlv((byte) 0x62, data);
                byte[] id = tlv((byte) 0x83, fcp);
                byte[] size = tlv((byte) 0x80, fcp);
                byte[] attributes = tlv((byte) 0x8C, fcp);
                int fileId = ((id[0] & 0xFF) << 8) | (id[1] & 0xFF);
                if (files.containsKey(fileId)) {
                    return answer(null, 0x6A89);
                }
                boolean conditions = attributes != null;
                files.put(fileId, new CardFile(false, ((size[0] & 0xFF) << 8) | (size[1] & 0xFF),
                        conditions ? attributes[attributes.length - 1] : 0,
                        conditions ? attributes[attributes.length - 2] : 0, conditions));
                current = fileId;
                return answer(null, 0x9000);
            }
            case 0xE4: {
                int id = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                return answer(null, files.remove(id) == null ? 0x6A82 : 0x9000);
            }
            case 0x20:
                if (triesLeft == 0) {
                    return answer(null, 0x6983);
                }
                verified = Arrays.equals(pinBlock(data), pin);
                triesLeft = verified ? 3 : triesLeft - 1;
                return answer(null, verified ? 0x9000 : 0x63C0 | triesLeft);
            case 0x24:
                if (!verified) {
                    return answer(null, 0x6982);
                }
                pin = pinBlock(data);
                return answer(null, 0x9000);
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                authenticated = false;
                return answer(challenge, 0x9000);
            case 0xDC:
                if (current != 0x6300 || !allowed(file.update, secured)) {
                    return answer(null, 0x6982);
                }
                keyRecords.put(p1, data);
                return answer(null, 0x9000);
            case 0x82:
                authenticated = challenge != null
                        && Arrays.equals(des(true, staticKey(p2 & 0x7F), null, challenge), data);
                return answer(null, authenticated ? 0x9000 : 0x6300);
            case 0x88: {
                if (!authenticated) {
                    return answer(null, 0x6985);
                }
                // The session keys come from both challenges, as the plug-in derives them.
                byte[] derivation = new byte[24];
                System.arraycopy(challenge, 4, derivation, 0, 4);
                System.arraycopy(data, 0, derivation, 4, 4);
                System.arraycopy(challenge, 0, derivation, 8, 4);
                System.arraycopy(data, 4, derivation, 12, 4);
                System.arraycopy(data, 0, derivation, 16, 4);
                System.arraycopy(challenge, 4, derivation, 20, 4);
                byte[] macKey = des(true, staticKey(keyId), null, derivation);
                byte[] encKey = des(true, staticKey(p2 & 0x7F), null, derivation);
                System.arraycopy(macKey, 0, macKey, 16, 8);
                System.arraycopy(encKey, 0, encKey, 16, 8);
                byte[] proof = des(true, staticKey(p2 & 0x7F), null, data);
                sessionMacKey = macKey;
                sessionEncKey = encKey;
                return answer(proof, 0x9000);
            }
            default:
                return answer(null, 0x6D00);
        }
    }

    /**
     * A command under secure messaging: checks the MAC, decrypts the data, runs the command and
     * wraps the answer, the send sequence counter going up by one each way.
     */
    private ResponseAPDU secure(CommandAPDU command) throws GeneralSecurityException {
        byte[] data = command.getData();
        int macAt = data.length - 6;
        if (challenge == null || macAt < 0 || data[macAt] != (byte) 0x8E) {
            return answer(null, 0x6988);
        }
        byte[] header = {(byte) 0x89, 4, (byte) command.getCLA(), (byte) command.getINS(),
                (byte) command.getP1(), (byte) command.getP2()};
        byte[] objects = Arrays.copyOf(data, macAt);
        increment(challenge);
        if (!Arrays.equals(mac(concat(header, objects)), Arrays.copyOfRange(data, macAt + 2, data.length))) {
            return answer(null, command.getINS() == 0x20 ? 0x6984 : 0x6988);
        }
        byte[] body = tlv((byte) 0x81, objects);
        byte[] cryptogram = tlv((byte) 0x87, objects);
        if (cryptogram != null) {
            body = des(false, encKey(), challenge, Arrays.copyOfRange(cryptogram, 1, cryptogram.length));
            if (cryptogram[0] == 1) {
                int end = body.length - 1;
                while (body[end] == 0) {
                    end--;
                }
                body = Arrays.copyOf(body, end);
            }
        }
        byte[] le = tlv((byte) 0x97, objects);
        int cla = command.getCLA() & ~0x0C;
        CommandAPDU plain = body != null
                ? new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2(), body)
                : new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2(),
                        le == null ? 0 : le[0] == 0 ? 256 : le[0] & 0xFF);
        ResponseAPDU response = execute(plain, true);
        increment(challenge);
        byte[] out = response.getData();
        byte[] dataObject = new byte[0];
        if (out.length > 0 && encrypting) {
            // The data always gets padding; the first byte tells whether it was whole blocks.
            byte[] padded = Arrays.copyOf(out, (out.length / 8 + 1) * 8);
            padded[out.length] = (byte) 0x80;
            byte[] encrypted = des(true, encKey(), challenge, padded);
            dataObject = concat(new byte[]{(byte) 0x87, (byte) (encrypted.length + 1),
                    (byte) (out.length % 8 == 0 ? 0 : 1)}, encrypted);
        } else if (out.length > 0) {
            dataObject = concat(new byte[]{(byte) 0x81, (byte) out.length}, out);
        }
        byte[] status = {(byte) 0x99, 2, (byte) response.getSW1(), (byte) response.getSW2()};
        byte[] mac = mac(concat(header, status, dataObject));
        return answer(concat(dataObject, status, new byte[]{(byte) 0x8E, 4}, mac), 0x9000);
    }

    private boolean allowed(byte condition, boolean secured) {
        if (condition == 0) {
            return true;
        }
        if ((condition & 0xF0) == 0x40) {
            return secured;
        }
        return condition != (byte) 0xFF && verified;
    }

    private static byte[] fcp(int id, CardFile file) {
        byte[] fid = {(byte) 0x83, 2, (byte) (id >> 8), (byte) id};
        if (file.folder) {
            return concat(new byte[]{0x62, 7, (byte) 0x82, 1, 0x38}, fid);
        }
        byte[] size = {(byte) 0x80, 2, (byte) (file.data.length >> 8), (byte) file.data.length, (byte) 0x82, 1, 1};
        byte[] attributes = file.conditions ? new byte[]{(byte) 0x8C, 3, 3, file.update, file.read} : new byte[0];
        return concat(new byte[]{0x62, (byte) (11 + attributes.length)}, size, fid, attributes);
    }

    private static byte[] tlv(byte tag, byte[] data) {
        for (int i = 0; i + 2 <= data.length; i += 2 + (data[i + 1] & 0xFF)) {
            if (data[i] == tag) {
                return Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF));
            }
        }
        return null;
    }

    private static byte[] pinBlock(byte[] pin) {
        byte[] block = new byte[8];
        Arrays.fill(block, (byte) 0xFF);
        System.arraycopy(pin, 0, block, 0, Math.min(pin.length, 8));
        return block;
    }

    /**
     * The key record of the card's PIN: reference, five header bytes, then the 16-byte key that
     * the PIN gives for this direction (1: MAC, 2: encryption).
     */
    private byte[] keyRecord(int direction) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(pin, "HmacSHA1"));
            byte[] block = new byte[12];
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) (~pin[i] ^ direction);
            }
            block[11] = 1;
            byte[] key = new byte[20];
            for (int i = 0; i < 4096; i++) {
                block = hmac.doFinal(block);
                for (int j = 0; j < key.length; j++) {
                    key[j] ^= block[j];
                }
            }
            return concat(new byte[]{(byte) (keyId + direction - 1 | 0x80), 3, 0, 0, 0, 4}, Arrays.copyOf(key, 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] staticKey(int slot) {
        byte[] key = Arrays.copyOfRange(keyRecords.get(slot), 6, 22);
        return concat(key, Arrays.copyOf(key, 8));
    }

    private byte[] macKey() {
        return sessionMacKey != null ? sessionMacKey : staticKey(keyId);
    }

    private byte[] encKey() {
        return sessionEncKey != null ? sessionEncKey : staticKey(keyId + 1);
    }

    private byte[] mac(byte[] input) throws GeneralSecurityException {
        byte[] padded = Arrays.copyOf(input, (input.length / 8 + 1) * 8);
        padded[input.length] = (byte) 0x80;
        byte[] encrypted = des(true, macKey(), challenge, padded);
        return Arrays.copyOfRange(encrypted, encrypted.length - 8, encrypted.length - 4);
    }

    /**
     * Triple DES: CBC with the given initial vector, or ECB without one.
     */
    private static byte[] des(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, "DESede");
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null) {
            cipher.init(mode, spec);
        } else {
            cipher.init(mode, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static void increment(byte[] counter) {
        if (++counter[7] == 0) {
            ++counter[6];
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static ResponseAPDU answer(byte[] data, int sw) {
        return new ResponseAPDU(concat(data == null ? new byte[0] : data, new byte[]{(byte) (sw >> 8), (byte) sw}));
    }
}
