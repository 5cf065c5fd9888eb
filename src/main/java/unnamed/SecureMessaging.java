/*
 * Wraps smart-card command APDUs in secure messaging and unwraps the card's replies. configure
 * turns a control byte into encryption and MAC levels, and derives two 3DES keys from a key of at
 * most eight bytes through chained HMAC-SHA1. transmit takes a fresh challenge as the send
 * sequence counter, chooses protection from the instruction byte, builds 97/87/81 data objects
 * plus a four-byte 8E MAC computed with 3DES-CBC, and sends the result over card.channel.
 * unwrapResponse then verifies the reply's MAC, decrypts any 87 object and restores the inner
 * status word. configure must run before transmit, and the counter, keys and status bytes are
 * unsynchronized instance state shared by these steps.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Holds one card's secure-messaging state in mostly public fields, so code that sets keys or
 * sessionOpen directly changes what the next transmit uses.
 */
public final class SecureMessaging {
    /**
     * Set true by configure for a nonzero encryption level and reassigned by transmit;
     * unwrapResponse accepts 87 objects only while it is true and 81 objects only while it is
     * false.
     */
    private boolean encEnabled;
    /**
     * transmit refuses to run while this is false, and unwrapResponse returns reply data without
     * any MAC check when it is false.
     */
    private boolean macEnabled;
    /**
     * When true, encrypt, computeMac and decrypt use sessionEncKey and sessionMacKey instead of
     * the keys from configure; this class never sets it, so those arrays must already hold DESede
     * keys.
     */
    public boolean sessionOpen = false;
    /**
     * Written by updateFlags: lowFlagSet alone for condition byte 0x45, both flags for 0x46, 0x47
     * or 0x48.
     */
    boolean lowFlagSet = false;
    boolean highFlagSet = false;
    public EsmartToken card;
    /**
     * Bits 0xc0 enable encryption, with bits 4-5 picking its level; bits 0x0c enable MAC, with
     * bits 0-1 picking its level.
     */
    public byte controlByte;
    public byte[] keyData;
    /**
     * Status bytes appended to transmit's result; unwrapResponse copies the outer status and, when
     * MAC is on, replaces it with the value of the 99 object.
     */
    private byte sw1 = 0;
    private byte sw2 = 0;
    /**
     * Nested masks 0, 1, 3, 7 or 0xf, tested in transmit against a single bit per instruction
     * group.
     */
    public byte encLevel;
    public byte macLevel;
    /**
     * 24-byte K1||K2||K1 keys from configure; macKey is derived with direction 1 and encKey with
     * direction 2.
     */
    public byte[] macKey;
    public byte[] encKey;
    public byte[] sessionMacKey;
    public byte[] sessionEncKey;
    /**
     * Serves as the DESede CBC IV, so it must be eight bytes; transmit reloads it from the
     * challenge on each call.
     */
    public byte[] sendSequence;
    
    /**
     * Both levels stay zero and macEnabled false, so transmit throws until configure has run.
     */
    SecureMessaging(EsmartToken card) {
        this.card = card;
    }

    public final void configure(byte cryptoMode, byte[] keyData)
        throws IOException
    {
        controlByte = cryptoMode;
        // A copy, so later changes to the caller's array do not alter the stored keyData.
        this.keyData = Arrays.copyOf(keyData, keyData.length);
        encLevel = 0;
        macLevel = 0;

        // Example: 0x5D has 0x40 in the top bits and 1 in bits 4-5, giving encLevel 3, and 0x0C in
        // the MAC bits with 1 in bits 0-1, giving macLevel 3.
        if ((controlByte & 0xc0) != 0) {
            // The byte is sign-extended before the shift, but masking with 3 keeps only bits 4-5,
            // so 0xE6 still selects case 2 and level 7.
            switch ((byte) (controlByte >>> 4 & 3)) {
                case 0:
                    encLevel |= 1;
                    break;
                case 1:
                    encLevel |= 3;
                    break;
                case 2:
                    encLevel |= 7;
                    break;
                case 3:
                    encLevel |= 0xf;
                    break;
            }
        }
        if ((controlByte & 0xc) != 0) {
            switch ((byte) (controlByte & 3)) {
                case 0:
                    macLevel |= 1;
                    break;
                case 1:
                    macLevel |= 3;
                    break;
                case 2:
                    macLevel |= 7;
                    break;
                case 3:
                    macLevel |= 0xf;
                    break;
            }
        }
        // Raising macLevel to encLevel means any group covered by encryption is also covered by
        // MAC.
        if (encLevel > macLevel) {
            macLevel = encLevel;
        }
        // Both keys come from the same keyData with different direction values; a keyData longer
        // than eight bytes fails here in deriveKey with an IOException.
        if ((encLevel != 0) || (macLevel != 0)) {
            macKey = expandTo3DesKey(deriveKey(keyData, 1));
            encKey = expandTo3DesKey(deriveKey(keyData, 2));
        }
        // configure only ever switches these flags on, so configuring again with a weaker byte
        // leaves earlier true values in place.
        if (encLevel != 0) {
            encEnabled = true;
        }
        if (macLevel != 0) {
            macEnabled = true;
        }
    }

    /**
     * copyOf zero-extends the 16-byte K1||K2 to 24 bytes and the arraycopy fills bytes 16-23 with
     * K1; any other input length is rejected.
     */
    private static byte[] expandTo3DesKey(byte[] doubleKey)
        throws IOException
    {
        if (doubleKey.length != 16) {
            throw new IOException("SM failure: invalid key length");
        }
        byte[] key = Arrays.copyOf(doubleKey, 24);
        System.arraycopy(doubleKey, 0, key, 16, 8);
        return key;
    }

    /**
     * The key, padded with 0xff to eight bytes, keys an HMAC-SHA1 whose chained outputs are folded
     * into one 16-byte key over a seed built from the complemented padded key mixed with
     * direction, so directions 1 and 2 give different seeds.
     */
    public static byte[] deriveKey(byte[] pin, int direction)
            throws IOException {
        byte[] derivedKey = new byte[8], tempKey = new byte[8];

        if (pin.length > 8) {
            throw new IOException("Unknown");
        }
        // Example: bytes 31 32 33 34 become 31 32 33 34 FF FF FF FF, whose complement CE CD CC CB
        // 00 00 00 00 starts the seed before the XORs below.
        Arrays.fill(derivedKey, (byte) 0xff);
        System.arraycopy(pin, 0, derivedKey, 0, pin.length);
        for (int i = 0; i < 8; i++) {
            tempKey[i] = (byte) (~derivedKey[i]);
        }
        byte[] constant = {0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder salt
        for (int i = 0; i < 8; i++) {
            tempKey[i] ^= constant[i];
            // The compound XOR narrows the int back to a byte, so only the low eight bits of
            // direction reach the seed.
            tempKey[i] ^= direction;
        }
        Arrays.fill(constant, (byte) 0);

        SecretKeySpec keySec = new SecretKeySpec(derivedKey, "HmacSHA1");
        Mac sha1Mac;
        try {
            sha1Mac = Mac.getInstance("HmacSHA1");
            sha1Mac.init(keySec);
            // With HmacSHA1 hashLen is 20, so iterations is ceil(16/20) = 1 and finalLen is 16; as
            // 16 < 20, the 20-byte block is cut to its first 16 bytes.
            int hashLen = sha1Mac.getMacLength(),
                    iterations = (int) Math.ceil(16.0 / hashLen),
                    finalLen;
            finalLen = 16 - (iterations - 1) * hashLen;
            byte[] key = new byte[iterations * hashLen];
            for (int i = 1; i <= iterations; i++) {
                pbkdf2Block(key, sha1Mac, tempKey);
            }
            if (finalLen >= hashLen) {
                return key;
            } else {
                byte[] tempKey1 = new byte[16];
                System.arraycopy(key, 0, tempKey1, 0, 16);
                return tempKey1;
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SM key initialization failed");
        } catch (InvalidKeyException ex) {
            throw new IOException("SM key initialization failed");
        }
    }

    /**
     * Writes into key[0..20) the XOR of 4096 chained HMAC outputs; the first HMAC input is the
     * 8-byte seed plus the 4-byte block index 1 (12 bytes), and each later input is the previous
     * 20-byte output.
     */
    private static void pbkdf2Block(byte[] key, Mac pseudoMac, byte[] pin) {
        /*
         Пусть n(0) = pin || 00 00 00 01
         Пусть n(i+1) = pseudoMac(n(i))
         Тогда pbkdf2Block = n(1) ^ n(2) ^ ... ^ n(4096).
         */
        byte[] part1 = new byte[pseudoMac.getMacLength()],
                part2 = new byte[12];
        System.arraycopy(pin, 0, part2, 0, 8);
        part2[8] = 0;
        part2[9] = 0;
        part2[10] = 0;
        part2[11] = 1;

        // doFinal resets the Mac after each use, so every round depends only on the key set in
        // deriveKey and the previous output.
        for (int i = 0; i < 4096; i++) {//4096 итераций
            part2 = pseudoMac.doFinal(part2);
            for (int j = 0; j < part1.length; j++) {//Результаты xorятся
                part1[j] ^= part2[j];
            }
        }
        // key must have room for getMacLength() bytes or arraycopy throws.
        System.arraycopy(part1, 0, key, 0, pseudoMac.getMacLength());
        Arrays.fill(part1, (byte) 0);//Очистка
        Arrays.fill(part2, (byte) 0);
    }

    /**
     * Tests the raw byte rather than the levels: 0x01 has none of the 0xc0 or 0x0c bits, so
     * configure leaves both levels zero while this still returns true.
     */
    public final boolean isSecured() {
        if (controlByte != 0) {
            return true;
        }
        return false;
    }

    /**
     * Bytes 6 and 7 act as a 16-bit big-endian counter: 00 FF becomes 01 00, while bytes 0-5 never
     * change and byte 6 wraps from FF to 00 without carrying further.
     */
    private void incrementSendCounter() {
        if (++sendSequence[7] == 0) {
            ++sendSequence[6];
        }
    }

    /**
     * Pads with 0x80 then zeros to a multiple of eight and reports through the flag whether it
     * did; input that is already whole blocks, including empty input, comes back as the same array
     * with the flag false.
     */
    private static byte[] addPadding(byte[] cleartext, AtomicBoolean sm_swapped_padding) {
        byte[] paddedData;

        if (cleartext.length % 8 == 0) {
            sm_swapped_padding.set(false);
            return cleartext;
        } else {
            // Example: 13 bytes become 14 ending in 0x80, the loop advances i to 16, and copyOf
            // appends two zero bytes.
            paddedData = Arrays.copyOf(cleartext, cleartext.length + 1);

            paddedData[paddedData.length - 1] = (byte) 0x80;
            int i;
            for (i = paddedData.length; i % 8 != 0; i++);
            paddedData = Arrays.copyOf(paddedData, i);
            sm_swapped_padding.set(true);
            return paddedData;
        }
    }

    /**
     * NoPadding means data must already be a multiple of eight bytes, or the
     * IllegalBlockSizeException surfaces as an IOException; every JCE failure is wrapped the same
     * way, and the output keeps the input's length.
     */
    private byte[] encrypt(byte[] data) throws IOException {
        byte[] encData;

        SecretKeySpec desKey;
        if (sessionOpen) {
            desKey = new SecretKeySpec(sessionEncKey, "DESede");
        } else {
            desKey = new SecretKeySpec(encKey, "DESede");
        }

        IvParameterSpec iv = new IvParameterSpec(sendSequence);
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (NoSuchPaddingException e) {
            throw new IOException(e);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, desKey, iv);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }

        try {
            encData = cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new IOException(e);
        } catch (BadPaddingException e) {
            throw new IOException(e);
        }

        return Arrays.copyOf(encData, data.length);
    }

    /**
     * Returns the first four bytes of the last cipher block, so a 24-byte input yields cipher
     * bytes 16-19; callers must supply whole blocks with padding already applied.
     */
    private byte[] computeMac(byte[] dataPadded) throws IOException {
        byte[] encData,
                mac;
        SecretKeySpec desKey;

        if (sessionOpen) {
            desKey = new SecretKeySpec(sessionMacKey, "DESede");
        } else {
            desKey = new SecretKeySpec(macKey, "DESede");
        }

        IvParameterSpec iv = new IvParameterSpec(sendSequence);
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (NoSuchPaddingException e) {
            throw new IOException(e);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, desKey, iv);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }

        try {
            encData = cipher.doFinal(dataPadded);
        } catch (IllegalBlockSizeException e) {
            throw new IOException(e);
        } catch (BadPaddingException e) {
            throw new IOException(e);
        }

        mac = new byte[4];
        System.arraycopy(encData, dataPadded.length - 8, mac, 0, 4);

        return mac;
    }

    /**
     * Uses the same key choice and counter IV as encrypt, so the counter must hold the value used
     * for the reply MAC; the key and doFinal exceptions go to unwrapResponse, which wraps them.
     */
    private byte[] decrypt(byte[] cryptogramm) throws IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec desKey;

        if (sessionOpen) {
            desKey = new SecretKeySpec(sessionEncKey, "DESede");
        } else {
            desKey = new SecretKeySpec(encKey, "DESede");
        }

        IvParameterSpec iv = new IvParameterSpec(sendSequence);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (NoSuchPaddingException e) {
            throw new IOException(e);
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }
        return cipher.doFinal(cryptogramm);
    }

    /**
     * Unflagged data only has to be a positive multiple of eight long; flagged data is scanned
     * back from the end over zeros to the 0x80 marker. Example: 16 bytes with 0x80 at index 13 and
     * zeros at 14-15 yield 13 bytes. A nonzero byte other than 0x80, or more than seven trailing
     * zeros, sets success false, so callers must check it before using the result.
     */
    private static byte[] removePadding(byte[] data, boolean sm_swapped_padding, AtomicBoolean success) {
        if (data.length < 8 || data.length % 8 != 0) {
            success.set(false);
            return data;
        }
        int last = data.length - 1;
        if (!sm_swapped_padding) {
            success.set(true);
            return data;
        }
        int i = last;
        while (data[i] != (byte) 0x80) {
            if (data[i] != 0x00) {
                success.set(false);
                return data;
            }
            i--;
            // Stopping after eight zeros also keeps i from dropping below zero, since the length
            // is at least eight.
            if ((data.length - (i + 1)) > 7) {
                success.set(false);
                return Arrays.copyOf(data, i + 1);
            }
        }
        success.set(true);
        return Arrays.copyOf(data, i);
    }

    /**
     * Returns the plaintext from a decrypted 87 or a plain 81 object, or null when the reply
     * carries neither, and leaves sw1/sw2 set to the inner status from 99 when MAC is on.
     */
    private byte[] unwrapResponse(ResponseAPDU responseAPDU, byte[] command) throws IOException {
        byte[] plainText = null, cryptogramm, simpleData;
        sw1 = (byte) responseAPDU.getSW1();
        sw2 = (byte) responseAPDU.getSW2();

        int sw;
        sw = responseAPDU.getSW();
        if (sw != 0x9000) {
            throw new IOException("SM Error: APDU SW = 0x"
                    + Integer.toHexString(sw));
        }

        byte[] response = responseAPDU.getData();

        // Without MAC the data is returned as received and sw1/sw2 keep the outer status.
        if (!macEnabled) {
            return response;
        }

        // The reply is MACed with the counter one past the command's: a challenge ending 00 05
        // gives 00 06 for the command in transmit and 00 07 here.
        incrementSendCounter();

        if (!TlvVersion.isValidTlv(response)) {
            throw new IOException("SM failure: invalid response data");
        }

        ByteArrayOutputStream pt = new ByteArrayOutputStream();

        // command must be at least four bytes; its header, sent with CLA|0x0C, opens the reply MAC
        // input.
        pt.write((byte) 0x89);
        pt.write((byte) 4);//длина
        for (int i = 0; i < 4; i++) {
            pt.write(command[i]);
        }

        // The 99 object is required and must be two bytes; objects enter the MAC in the fixed
        // order 99, 87, 81, whatever their order in the reply.
        byte[] sw12 = TlvVersion.findTlv((byte) 0x99, response);
        byte[] expectedMac, responseMac;

        if ((sw12 == null) || (sw12.length != 2)) {
            throw new IOException("SM failed: invalid response structure");
        }

        pt.write((byte) 0x99);
        pt.write((byte) sw12.length);//длина
        pt.write(sw12);

        // The inner status replaces the outer one in transmit's returned APDU.
        sw1 = sw12[0];
        sw2 = sw12[1];

        cryptogramm = TlvVersion.findTlv((byte) 0x87, response);
        if (cryptogramm != null) {
            pt.write((byte) 0x87);
            pt.write((byte) cryptogramm.length);//длина
            pt.write(cryptogramm);
        }
        simpleData = TlvVersion.findTlv((byte) 0x81, response);
        if (simpleData != null) {
            pt.write((byte) 0x81);
            pt.write((byte) simpleData.length);//длина
            pt.write(simpleData);
        }

        AtomicBoolean sm_swapped_padding = new AtomicBoolean(false);
        // Example: 89 04 h h h h 99 02 90 00 is 10 bytes, padded to 16 with 80 and five zeros; a
        // 16-byte input would instead gain the extra block below.
        byte[] padded = addPadding(pt.toByteArray(), sm_swapped_padding);
        if (!sm_swapped_padding.get()) {
            // a MAC input of whole blocks takes a whole block of padding
            padded = Arrays.copyOf(padded, padded.length + 8);
            padded[padded.length - 8] = (byte) 0x80;
        }

        expectedMac = computeMac(padded);
        // The 8E object must hold exactly four bytes, and the comparison runs before anything is
        // decrypted.
        responseMac = TlvVersion.findTlv((byte) 0x8e, response);
        if ((responseMac == null) || (responseMac.length != 4)) {
            throw new IOException("SM failed: invalid response structure");
        }
        if (!Arrays.equals(expectedMac, responseMac)) {
            throw new IOException("SM failed: invalid MAC");
        }

        // The 87 value opens with one indicator byte: nonzero means the plaintext carries 0x80
        // padding, while 00 makes the code drop the last eight ciphertext bytes before decrypting
        // and reject a value holding only one block.
        cryptogramm = TlvVersion.findTlv((byte) 0x87, response);
        if (cryptogramm != null) {
            if (!encEnabled) {
                throw new IOException("SM failed: invalid response structure");
            }
            if (cryptogramm.length <= 0) {
                throw new IOException("SM failed: invalid response structure");
            }
            boolean hasPadding = false;
            if (cryptogramm[0] != (byte) 0x00) {
                hasPadding = true;
            }
            if (cryptogramm.length > 1) {
                byte[] data = Arrays.copyOfRange(cryptogramm, 1, cryptogramm.length);
                // Ciphertext after the indicator must be whole 8-byte blocks.
                if (data.length % 8 != 0) {
                    throw new IOException("SM failed: invalid data length");
                } else {
                    if (!hasPadding) {
                        if (data.length == 8) {
                            throw new IOException("SM failed:invalid data length");
                        }
                        data = Arrays.copyOf(data, data.length - 8);
                    }
                    try {
                        data = decrypt(data);
                    } catch (InvalidKeyException e) {
                        throw new IOException(e);
                    } catch (IllegalBlockSizeException e) {
                        throw new IOException(e);
                    } catch (BadPaddingException e) {
                        throw new IOException(e);
                    }
                    AtomicBoolean success = new AtomicBoolean(false);
                    data = removePadding(data, hasPadding, success);
                    if (!success.get()) {
                        throw new IOException("SM failed: invalid data padding");
                    }
                    // An empty result after unpadding leaves plainText null, the same as a reply
                    // with no data.
                    if (data.length != 0) {
                        plainText = Arrays.copyOf(data, data.length);
                    }
                }
            }
        }
        simpleData = TlvVersion.findTlv((byte) 0x81, response);
        if (simpleData != null) {
            // Mirrors the 87 rule: plain 81 data is refused while encryption is on, and an empty
            // 81 value is refused too.
            if (encEnabled) {
                throw new IOException("SM failed: invalid response structure");
            }
            if (simpleData.length <= 0) {
                throw new IOException("SM failed: invalid response structure");
            }
            plainText = simpleData;
        }
        return plainText;
    }

    /**
     * Both flags are cleared first, so a value left from an earlier call never survives; any
     * condition byte other than 0x45-0x48 leaves both false, and the result tells updateRecord
     * whether to use transmit.
     */
    public final boolean updateFlags(boolean read) {

        byte keyFlags;
        highFlagSet = false;
        lowFlagSet = false;
        if (read) {
            keyFlags = card.flags.readCondition;
        } else {
            keyFlags = card.flags.updateCondition;
        }
        if (keyFlags == (byte) 0x45) {
            lowFlagSet = true;
        }
        if ((keyFlags == (byte) 0x47)
                || (keyFlags == (byte) 0x46)
                || (keyFlags == (byte) 0x48)) {
            lowFlagSet = true;
            highFlagSet = true;
        }
        return highFlagSet || lowFlagSet;
    }

    /**
     * Returns a ResponseAPDU holding the unwrapped plaintext followed by sw1 sw2, and throws
     * unless macEnabled is true.
     */
    public final ResponseAPDU transmit(CommandAPDU capdu) throws IOException {
        if (!macEnabled) {
            throw new IOException("Secure messaging is disabled");
        }
        try {
            // A fresh counter on each call means no counter value carries over between commands; a
            // CardException aborts before the protected command is built.
            sendSequence = card.files.getChallenge();
        } catch (CardException ex) {
            throw new IOException(ex);
        }

        boolean noCommandData = false;
        int len = capdu.getNc();
        // With no command data, the expected response length is the value capped instead.
        if (len == 0) {
            noCommandData = true;
            len = capdu.getNe();
        }
        // Example: 300 data bytes are cut to their first 232 (0xe8), and an Ne of 256 becomes 232.
        if (len > 0xe8) {
            len = 0xe8;
        }
        CommandAPDU limited = capdu;
        if (noCommandData == false && capdu.getNc() > 0xe8) {
            byte[] newData = Arrays.copyOf(capdu.getData(), len);
            limited = new CommandAPDU(capdu.getCLA(), capdu.getINS(), capdu.getP1(), capdu.getP2(), newData);
        } else if (noCommandData == true && capdu.getNe() > 0xe8) {
            limited = new CommandAPDU(capdu.getCLA(), capdu.getINS(), capdu.getP1(), capdu.getP2(), 0xe8);
        }

        Boolean[] enc_backup = new Boolean[2];
        enc_backup[0] = encEnabled;
        enc_backup[1] = macEnabled;
        ResponseAPDU rapdu = null;
        // len is now the encoded length, so 4 to 260 allows anything from a bare header up to a
        // header, Lc and 255 data bytes.
        len = limited.getBytes().length;

        if ((len < 4) || (len > 260)) {
            throw new IOException("SM failure: invalid command length");
        }
        AtomicBoolean enc = new AtomicBoolean(false);
        AtomicBoolean mac = new AtomicBoolean(false);

        final byte INS = (byte) limited.getINS();
        int ops = 0;
        enc.set(false);
        mac.set(false);
        // Instruction bytes map to group bits: 0x20 and 0x24 to 1, the seven listed ones to 2,
        // 0x2a to 4, and any other to 0.
        if (INS == (byte) 0x20 || INS == (byte) 0x24) {
            ops |= 1;
        } else if (INS == (byte) 0xb0
                || INS == (byte) 0xb2
                || INS == (byte) 0xd6
                || INS == (byte) 0xdc
                || INS == (byte) 0xca
                || INS == (byte) 0xda
                || INS == (byte) 0x46) {
            ops |= 2;
        } else if (INS == (byte) 0x2a) {
            ops |= 4;
        }
        // Example: with encLevel 3 and macLevel 7, INS 0xb0 (bit 2) sets enc and mac, INS 0x2a
        // (bit 4) misses encLevel but hits macLevel and sets mac only, and an unlisted INS sets
        // neither.
        if ((ops & encLevel) != 0) {
            enc.set(true);
            mac.set(true);
        } else if ((ops & macLevel) != 0) {
            mac.set(true);
        }
        encEnabled = enc.get();
        macEnabled = mac.get();
        if (enc_backup[0] != null) {
            enc.set(enc_backup[0]);
            encEnabled = enc.get();
        }
        if (enc_backup[1] != null) {
            mac.set(enc_backup[1]);
            macEnabled = mac.get();
        }
        CommandAPDU smCapdu;
        if (!mac.get()) {
            smCapdu = new CommandAPDU(limited.getBytes());
        } else {
            // Advanced once here for the command MAC; unwrapResponse advances it again for the
            // reply.
            incrementSendCounter();
            int cla = limited.getCLA();
            int ins = limited.getINS();
            int p1 = limited.getP1();
            int p2 = limited.getP2();

            int params_len = 0;
            // Byte 4 is Lc when data follows, or Le when the command is a header plus Le.
            if (len > 4) {
                params_len = limited.getBytes()[4] & 0xFF;
            }

            if (len > 5) {
                // Requiring Lc to equal the remaining byte count rejects commands carrying both
                // data and Le: header, Lc 0x10 and 16 data bytes give len 21 and pass, but adding
                // Le makes len 22 and fails.
                if (params_len != (len - 5)) {
                    throw new IOException("SM failure: invalid command length");
                }
                if (params_len > 0xe8) {
                    throw new IOException("SM failure: invalid command length");
                }
            }

            byte[] data = null;
            AtomicBoolean sm_swapped_padding = new AtomicBoolean(false);
            // Data is padded only when it is not already whole blocks, and the flag records which
            // case applied, for the 87 indicator byte.
            if (enc.get()) {
                if (len > 5) {
                    data = encrypt(addPadding(Arrays.copyOfRange(limited.getData(),
                            0, params_len), sm_swapped_padding));
                    if (data == null) {
                        throw new IOException("Encrypted data == null");
                    }
                }
            }

            ByteArrayOutputStream macInput = new ByteArrayOutputStream();
            macInput.write((byte) 0x89);
            macInput.write(4);
            // The MAC covers the header with CLA|0x0C, the same CLA used for the command sent
            // below.
            macInput.write((byte) (cla | 0xc));
            macInput.write((byte) ins);
            macInput.write((byte) p1);
            macInput.write((byte) p2);
            // A header-plus-Le command protects its Le as a 97 object; an Le of 256 is encoded as
            // 00 here.
            if (len == 5) {
                macInput.write((byte) 0x97);
                macInput.write((byte) 1);
                macInput.write((byte) params_len);
            }

            if (len > 5) {
                if (enc.get()) {
                    macInput.write((byte) 0x87);
                    // The length counts the indicator byte: 20 data bytes pad to 24 and give 87 19
                    // 01 plus 24 bytes, while 232 bytes stay unpadded and give length 233 with
                    // indicator 00.
                    macInput.write(data.length + 1);
                    if (sm_swapped_padding.get()) {
                        macInput.write(0x01);
                    } else {
                        macInput.write(0x00);
                    }
                    macInput.write(data);
                } else {
                    // Without encryption the data travels in clear as an 81 object whose length is
                    // Lc.
                    macInput.write((byte) 0x81);
                    macInput.write(params_len);
                    macInput.write(limited.getData());
                }
            }

            // command body without the 4-byte header TLV
            byte[] body = Arrays.copyOfRange(macInput.toByteArray(), 6, macInput.size());

            AtomicBoolean padding = new AtomicBoolean(false);
            byte[] paddedCmd = addPadding(macInput.toByteArray(), padding);
            if (padding.get() == false) {
                // a MAC input of whole blocks takes a whole block of padding
                paddedCmd = Arrays.copyOf(paddedCmd, paddedCmd.length + 8);
                paddedCmd[paddedCmd.length - 8] = (byte) 0x80;
            }
            byte[] mac_bytes;
            mac_bytes = computeMac(paddedCmd);

            // copyOf keeps the body and reserves six bytes for 8E 04 and the four MAC bytes, so a
            // 5-byte body gives an 11-byte data field.
            byte[] commandWithMac = Arrays.copyOf(body, body.length + 6);

            int off = body.length;
            commandWithMac[off++] = (byte) 0x8e;
            commandWithMac[off++] = (byte) 4;

            System.arraycopy(mac_bytes, 0, commandWithMac, off, 4);
            // This CLA matches the header inside the MAC input and the header unwrapResponse reads
            // back from the sent bytes.
            smCapdu = new CommandAPDU((cla | 0xc), ins, p1, p2, commandWithMac);
        }
        int sw = 0;
        try {
            rapdu = card.channel.transmit(smCapdu);
            // Only status 6E00 triggers the follow-up request with Le 1, and its reply replaces
            // the first one.
            if (rapdu.getSW() == 0x6e00) {
                // fetch the response with GET RESPONSE
                final int Le = 1;
                final CommandAPDU cmd = new CommandAPDU(0, 0xC0, 0, 0, Le);
                rapdu = card.channel.transmit(cmd);
            }
            sw = rapdu.getSW();
            if (sw != 0x9000) {
                throw new CardException("APDU failed. SW: 0x" + Integer.toHexString(sw));
            }
        } catch (CardException ex) {
            // sw holds a status only when the exception came from the status check; a failure
            // inside card.channel.transmit leaves it 0 and always ends in IOException, and this
            // early return hands back the raw reply without unwrapping.
            if (sw == 0x6984 && smCapdu.getINS() == 0x20) {
                // a refused protected VERIFY is not sent again without secure messaging: the
                // refusal is the card's verdict
                return rapdu;
            }
            throw new IOException(ex);
        }

        // The sent bytes supply the header for the reply's MAC input.
        byte[] plainText = unwrapResponse(rapdu, smCapdu.getBytes());
        byte[] croppedText = null;
        if (plainText != null) {
            // After a MACed reply, sw1 sw2 are the inner status from 99, appended after the
            // plaintext or alone.
            croppedText = Arrays.copyOf(plainText, plainText.length + 2);
        } else {
            croppedText = new byte[2];
        }
        croppedText[croppedText.length - 2] = sw1;
        croppedText[croppedText.length - 1] = sw2;
        return new ResponseAPDU(croppedText);
    }

    /**
     * Builds 00 DC with record as P1 and 0x04 as P2, and goes through transmit only when
     * updateFlags finds a protected update condition.
     */
    public final void updateRecord(int record, byte[] data)
            throws IOException {

        CommandAPDU commandAPDU = new CommandAPDU(0x00,
                0xdc,
                record,
                0x04, data);
        boolean secured = updateFlags(false);
        ResponseAPDU responseAPDU;
        try {
            // The check below catches a non-9000 status from the plain route and also the inner
            // status that a protected reply carried in its 99 object.
            responseAPDU = (secured) ? transmit(commandAPDU) : card.channel.transmit(commandAPDU);
            int sw;
            sw = responseAPDU.getSW();
            if (sw != 0x9000) {
                throw new IOException("APDU failed. SW: 0x"
                        + Integer.toHexString(sw));
            }
        } catch (CardException ex) {
            throw new IOException(ex);
        }
    }
}
