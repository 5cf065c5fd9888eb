/*
 * Adapts a smart card token to the CryptoPro reader media interfaces by delegating every container
 * operation to one impl object, which carries the card, channel, open folder, selected file,
 * profile and secure messaging state. init must run first: it binds the card that the superclass
 * opened, then reads the version and the optional profile. open then selects a folder. The file
 * methods require that folder (folderId nonzero) and map the caller's zero-based file index to a
 * card file id one higher. Card and I/O failures are rethrown unchecked through sneakyThrow, while
 * changePassword wraps its failures in SecurityException.
 */
package com.zenravel.smartcard.esmarttoken.jcp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import ru.CryptoPro.JCP.KeyStore.ContainerChangePassword;
import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.J6CF.ReaderMedia;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

import unnamed.CardFiles;
import unnamed.CardFileReader;
import unnamed.FileNotFoundCardException;
import unnamed.SecureMessaging;

public class EsmartToken extends ReaderMedia
        implements ContainerChangePassword, ContainerReaderInterface, MediaInterface {

    /**
     * Holds all card session state; every method shares this one instance, and close and
     * removeFolder clear it through reset.
     */
    private unnamed.EsmartToken impl = new unnamed.EsmartToken();

    @Override
    public void close() {
        impl.reset();
    }

    @Override
    public int fileSize(int file) {
        try {
            unnamed.EsmartToken token = impl;
            // File indexes are zero-based for callers and one-based on the card, so file 0 becomes
            // id 1.
            int fileId = file + 1;
            if (token.folderId == 0) {
                throw new IOException("No folder is opened.");
            }
            if (!token.files.selectFile(fileId, false, false)) {
                throw new IOException("File not found.");
            }
            // The size is read right after the selection above and before the folder is selected
            // again.
            int size = token.fileSize;
            // Re-select the folder after the file has been selected
            token.selectFolder(Integer.toHexString(token.folderId));
            return size;
        } catch (Throwable thrown) {
            // Checked exceptions leave here unchanged even though the interface method declares
            // none; see sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String folder() {
        // Hex text without leading zeros, e.g. folderId 0x1A00 gives "1a00"; gives "0" when no
        // folder is open.
        return Integer.toHexString(impl.folderId);
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public MediaInterface getMedia() {
        return this;
    }

    @Override
    public boolean login(char[] pin) {
        try {
            unnamed.EsmartToken token = impl;
            if (pin == null) {
                throw new UnrecoverableKeyException();
            }
            // String.getBytes uses the platform default charset, so a non-ASCII PIN can encode
            // differently on another system.
            byte[] pinBytes = new String(pin).getBytes();
            // The PIN bytes are installed as the secure messaging key for the profile's mode
            // before verification, so verifyPin runs with that key in place.
            token.secureMessaging.configure(token.profile.smMode, pinBytes);
            // Returns the card's verdict; a null PIN never reaches the card and ends as an
            // UnrecoverableKeyException.
            return token.files.verifyPin(pinBytes);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public byte[] readFile(int file, int offset, int size) {
        try {
            unnamed.EsmartToken token = impl;
            int fileId = file + 1;
            if (token.folderId == 0) {
                throw new IOException("No folder is opened.");
            }
            if (!token.files.selectFile(fileId, false, false)) {
                throw new IOException("File not found.");
            }
            // The reader starts at the caller's offset within the selected file.
            CardFileReader reader = new CardFileReader(token);
            reader.offset = offset;
            int length = size;
            // -1 means the whole file
            if (size == -1) {
                length = reader.file.fileSize;
            }
            // Passes no buffer and true, the opposite of storeFile's write call, and returns what
            // transfer produces.
            return reader.transfer(length, null, true);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void removeFile(int file) {
        try {
            unnamed.EsmartToken token = impl;
            int fileId = file + 1;
            if (token.folderId == 0) {
                throw new IOException("No folder is opened.");
            }
            // Folder id and one-based file id are OR-ed, e.g. folder 0x1200 and file 2 give
            // 0x1203.
            int fullId = token.folderId | fileId;
            // For id 0xF007 nothing is sent to the card and the method returns normally.
            if (fullId != 0xF007) {
                int length;
                try {
                    // The length returned by select decides how many zero bytes are written.
                    length = token.files.select(fullId);
                } catch (FileNotFoundCardException e) {
                    throw new IOException("File not found", e);
                }
                // The file is overwritten with zeros
                byte[] zeros = new byte[255];
                // With select returning 10, eleven zeros are written; from 254 upward the full
                // 255-byte buffer is sent, so one command covers at most 255 bytes.
                length++;
                byte[] data = zeros;
                if (length < 255) {
                    data = Arrays.copyOfRange(zeros, 0, length);
                }
                // ISO 7816-4 UPDATE BINARY at offset 0 of the selected file.
                CommandAPDU apdu = new CommandAPDU(0, 0xD6, 0, 0, data);
                try {
                    // Goes through secure messaging when updateFlags(false) reports it active,
                    // otherwise straight to the basic channel.
                    ResponseAPDU response = token.secureMessaging.updateFlags(false)
                            ? token.secureMessaging.transmit(apdu)
                            : token.channel.transmit(apdu);
                    int sw = response.getSW();
                    if (sw != 0x9000) {
                        throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(sw));
                    }
                } catch (CardException e) {
                    throw new IOException(e);
                }
                // Clears the cached selection so later calls do not treat the overwritten file as
                // still selected with its old size.
                token.fileNumber = 0;
                token.fileSize = 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void removeFolder() {
        try {
            unnamed.EsmartToken token = impl;
            if (token.folderId == 0) {
                throw new IOException("No folder is opened.");
            }
            // Deletes the open folder on the card, then drops all cached session state.
            token.files.deleteFolder(token.folderId);
            token.reset();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void storeFile(int file, byte[] data, boolean append) {
        try {
            unnamed.EsmartToken token = impl;
            int fileId = file + 1;
            if (token.folderId == 0) {
                throw new IOException("No folder is opened.");
            }
            // append is passed only to selectFile; the transfer below starts at offset 0 and
            // writes all of data.
            token.files.selectFile(fileId, true, append);
            CardFileReader writer = new CardFileReader(token);
            writer.offset = 0;
            writer.transfer(data.length, data, false);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    @Override
    public ContainerReaderInterface open(String folder, boolean useForce) {
        impl.selectFolder(folder);
        return this;
    }

    @Override
    public Enumeration enumExisting(String prefix) {
        // enumExisting and enumNew return the same CardFiles folder list.
        return CardFiles.listFolders();
    }

    @Override
    public Enumeration enumNew(String prefix) {
        return CardFiles.listFolders();
    }

    @Override
    public String mediaUnique() {
        return impl.getSerialNumber();
    }

    @Override
    public void init(CardTerminal cardTerminal) {
        try {
            // The superclass connects to the terminal and sets cCard, so it must run before the
            // card and its basic channel are copied into impl.
            super.init(cardTerminal);
            unnamed.EsmartToken token = impl;
            token.card = cCard;
            token.channel = cCard.getBasicChannel();

            byte[] atr = token.files.token.card.getATR().getBytes();
            // An empty ATR leaves the flag true.
            boolean atrNotMatched = true;
            if (atr.length > 0) {
                // The primary ATR must also be exactly 19 bytes long, while the secondary one is
                // matched by content alone.
                if (atr.length == 19 && Arrays.equals(atr, CardFiles.ATR_PRIMARY)) {
                    atrNotMatched = false;
                } else if (Arrays.equals(atr, CardFiles.ATR_SECONDARY)) {
                    atrNotMatched = false;
                }
            }
            token.atrNotMatched = atrNotMatched;

            CardFiles files = token.files;
            // Proprietary class 0x80 command asking for 8 bytes of version data; major and minor
            // come from bytes 5 and 6, so a reply shorter than 7 bytes throws
            // ArrayIndexOutOfBoundsException, which is not wrapped.
            ResponseAPDU versionResponse = files.token.channel.transmit(new CommandAPDU(0x80, 0x14, 6, 0, 8));
            int sw = versionResponse.getSW();
            if (sw != 0x9000) {
                throw new CardException("Get version failed. SW: 0x" + Integer.toHexString(sw));
            }
            byte[] version = versionResponse.getData();
            token.versionMajor = version[5];
            token.versionMinor = version[6];

            try {
                try {
                    // The profile is reached by selecting 0x7F01 and then 0x50E1; if either is
                    // missing, init ends with the version set and the profile fields left as they
                    // were.
                    files.select(0x7F01);
                    files.select(0x50E1);
                } catch (FileNotFoundCardException e) {
                    // The token has no profile
                    return;
                }
                // Reads the first 17 bytes of the profile file with READ BINARY.
                ResponseAPDU profileResponse = files.token.channel.transmit(new CommandAPDU(0, 0xB0, 0, 0, 17));
                int profileSw = profileResponse.getSW();
                if (profileSw != 0x9000) {
                    throw new CardException("APDU failed while reading profile. SW: 0x"
                            + Integer.toHexString(profileSw));
                }
                byte[] profileData = profileResponse.getData();
                if (profileData.length != 17) {
                    throw new ArrayIndexOutOfBoundsException("Invalid profile data length: must be 17 bytes long");
                }
                // Only bytes 0, 1, 2, 14 and 15 are kept; byte 15 is the secure messaging mode
                // that login uses.
                files.token.profile.byte0 = profileData[0];
                files.token.profile.byte1 = profileData[1];
                files.token.profile.byte2 = profileData[2];
                files.token.profile.keyId = profileData[14];
                files.token.profile.smMode = profileData[15];
            } catch (IOException e) {
                throw new CardException(e);
            } catch (ArrayIndexOutOfBoundsException e) {
                // A short reply fails the length check above; both that and I/O errors surface as
                // CardException.
                throw new CardException("Invalid profile length", e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Card getCard() {
        return impl.card;
    }

    @Override
    public void changePassword(char[] curPin, char[] newPin) {
        unnamed.EsmartToken token = impl;
        // Same default-charset encoding as login, so one PIN yields the same bytes in both places.
        byte[] newPinBytes = new String(newPin).getBytes();
        try {
            CardFiles files = token.files;
            // The PIN is padded with 0xFF to 8 bytes, e.g. "1234" gives 31 32 33 34 FF FF FF FF; a
            // PIN over 8 bytes makes arraycopy throw IndexOutOfBoundsException, which the catches
            // below do not handle.
            byte[] pinBlock = new byte[8];
            Arrays.fill(pinBlock, (byte) -1);
            System.arraycopy(newPinBytes, 0, pinBlock, 0, newPinBytes.length);
            // ISO 7816-4 CHANGE REFERENCE DATA with P1 1 and reference 0x81, carrying only the new
            // PIN block.
            CommandAPDU changeApdu = new CommandAPDU(0, 0x24, 1, 0x81, pinBlock);
            try {
                SecureMessaging sm = files.token.secureMessaging;
                // Uses secure messaging whenever any session is active, unlike removeFile, which
                // asks updateFlags.
                ResponseAPDU changeResponse = sm.isSecured()
                        ? sm.transmit(changeApdu)
                        : files.token.channel.transmit(changeApdu);
                int sw = changeResponse.getSW();
                if (sw != 0x9000) {
                    throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(sw));
                }

                // Key references: the profile key id with its high bit set, and a second id
                // computed by CardFiles.
                byte firstKeyRef = (byte) (files.token.profile.keyId | 0x80);
                byte secondKeyRef = CardFiles.secondKeyId(files.token.profile.keyId);
                // Reinstalls the current key; a control byte of 0 skips the key record update and
                // the session rebuild entirely.
                sm.configure(sm.controlByte, sm.keyData);
                if (sm.controlByte != 0) {
                    // Bit value 2 in either the encryption or MAC level marks a secured session;
                    // the levels are sampled before verifyPin below.
                    boolean secured = (sm.encLevel & 2) != 0 || (sm.macLevel & 2) != 0;
                    // Key records derived from the new PIN
                    byte[] firstKeyRecord = {firstKeyRef, 3, 0, 0, -1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0};
                    byte[] secondKeyRecord = {secondKeyRef, 3, -1, -1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0};
                    // Two keys are derived from the new PIN block and copied from offset 6 of each
                    // 22-byte record, after the six header bytes written above.
                    byte[] firstKey = SecureMessaging.deriveKey(pinBlock, 1);
                    byte[] secondKey = SecureMessaging.deriveKey(pinBlock, 2);
                    System.arraycopy(firstKey, 0, firstKeyRecord, 6, firstKey.length);
                    System.arraycopy(secondKey, 0, secondKeyRecord, 6, secondKey.length);
                    try {
                        // A missing 0x6300 aborts with IOException, which the outer catch turns
                        // into SecurityException.
                        sm.card.files.select(0x6300);
                    } catch (FileNotFoundCardException e) {
                        throw new IOException(e);
                    }
                    // The key data from before verifyPin is reinstalled immediately after it.
                    byte[] savedKeyData = sm.keyData;
                    sm.card.files.verifyPin(pinBlock);
                    sm.configure(sm.controlByte, savedKeyData);
                    if (secured) {
                        // Mutual authentication to open a new secure messaging session
                        SecretKeySpec encSpec = new SecretKeySpec(sm.encKey, "DESede");
                        SecretKeySpec macSpec = new SecretKeySpec(sm.macKey, "DESede");
                        Cipher encCipher;
                        Cipher macCipher;
                        try {
                            // Both ciphers are raw DESede in ECB without padding, so every input
                            // must be a whole number of 8-byte blocks.
                            encCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                            macCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                            throw new IOException(e);
                        }
                        try {
                            macCipher.init(Cipher.ENCRYPT_MODE, macSpec);
                            encCipher.init(Cipher.ENCRYPT_MODE, encSpec);
                        } catch (InvalidKeyException e) {
                            throw new IOException(e);
                        }
                        // The card challenge is stored on sm, and a copy is kept because it feeds
                        // the derivation block below.
                        sm.sendSequence = sm.card.files.getChallenge();
                        byte[] cardChallenge = Arrays.copyOf(sm.sendSequence, sm.sendSequence.length);
                        byte[] cryptogram;
                        try {
                            // The cryptogram is the challenge encrypted under the static MAC key,
                            // sent as EXTERNAL AUTHENTICATE with the first key reference.
                            cryptogram = macCipher.doFinal(cardChallenge);
                        } catch (IllegalBlockSizeException | BadPaddingException e) {
                            throw new IOException(e);
                        }
                        int authSw = sm.card.channel.transmit(new CommandAPDU(0, 0x82, 0, firstKeyRef, cryptogram))
                                .getSW();
                        if (authSw != 0x9000) {
                            throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(authSw));
                        }
                        // Eight random host bytes go out as INTERNAL AUTHENTICATE with the second
                        // key reference; only the status word is checked, and the card's reply
                        // data is not used.
                        byte[] hostChallenge = new byte[8];
                        new SecureRandom().nextBytes(hostChallenge);
                        int internalSw = sm.card.channel
                                .transmit(new CommandAPDU(0, 0x88, 0, secondKeyRef, hostChallenge)).getSW();
                        if (internalSw != 0x9000) {
                            throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(internalSw));
                        }
                        // Derivation block layout in 4-byte pieces: card[4..7], host[0..3],
                        // card[0..3], host[4..7], host[0..3], card[4..7]; this needs a card
                        // challenge of at least 8 bytes.
                        byte[] derivation = new byte[24];
                        System.arraycopy(cardChallenge, 4, derivation, 0, 4);
                        System.arraycopy(hostChallenge, 0, derivation, 4, 4);
                        System.arraycopy(cardChallenge, 0, derivation, 8, 4);
                        System.arraycopy(hostChallenge, 4, derivation, 12, 4);
                        System.arraycopy(hostChallenge, 0, derivation, 16, 4);
                        System.arraycopy(cardChallenge, 4, derivation, 20, 4);
                        byte[] sessionMacKey;
                        byte[] sessionEncKey;
                        try {
                            // ECB encrypts the three 8-byte blocks independently, giving 24-byte
                            // session keys.
                            sessionMacKey = macCipher.doFinal(derivation);
                            sessionEncKey = encCipher.doFinal(derivation);
                        } catch (IllegalBlockSizeException | BadPaddingException e) {
                            throw new IOException(e);
                        }
                        // Bytes 0 to 7 overwrite bytes 16 to 23, so each session key takes the
                        // form K1 K2 K1.
                        System.arraycopy(sessionMacKey, 0, sessionMacKey, 16, 8);
                        System.arraycopy(sessionEncKey, 0, sessionEncKey, 16, 8);
                        sm.sessionMacKey = sessionMacKey;
                        sm.sessionEncKey = sessionEncKey;
                        // The new session is marked open before the key records are stored below.
                        sm.sessionOpen = true;
                    }
                    // Storage slots drop the high bit: keyId 0x03 gives reference 0x83 and slot
                    // 0x03.
                    sm.updateRecord(firstKeyRef & 0x7f, firstKeyRecord);
                    sm.updateRecord(secondKeyRef & 0x7f, secondKeyRecord);
                }

                try {
                    // The status file 0x50E0 is selected, or created under 0x7F01 when it is
                    // missing.
                    files.select(0x50E0);
                } catch (FileNotFoundCardException e) {
                    // The status file is missing and gets created
                    try {
                        files.select(0x7F01);
                        // File control parameters sent with CREATE FILE, INS 0xE0.
                        byte[] fcp = {98, 23, -128, 2, 0, 100, -126, 1, 1, -125, 2, 80, -32, -118, 1, 1, -116, 7, 123,
                                -1, -1, -1, -1, 1, 0};
                        int createSw = files.token.channel.transmit(new CommandAPDU(0, 0xE0, 0, 0, fcp)).getSW();
                        if (createSw != 0x9000) {
                            throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(createSw));
                        }
                    } catch (FileNotFoundCardException e2) {
                        throw new IOException(e2);
                    }
                }
                // Reads 14 status bytes from the currently selected file; a shorter reply throws
                // ArrayIndexOutOfBoundsException at the accesses up to index 13, which is not
                // caught here.
                ResponseAPDU statusResponse = files.token.channel.transmit(new CommandAPDU(0, 0xB0, 0, 0, 14));
                int statusSw = statusResponse.getSW();
                if (statusSw != 0x9000) {
                    throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(statusSw));
                }
                byte[] status = statusResponse.getData();
                // Byte 8 zero means the flags were never filled: it is set to 1, and bytes 9 to 13
                // take the flags of files 0x5007, 0x5004, 0x5003, 0x5001 and 0x5000 in that order.
                if (status[8] == 0) {
                    status[8] = 1;
                    status[9] = files.fileFlag(0x5007);
                    status[10] = files.fileFlag(0x5004);
                    status[11] = files.fileFlag(0x5003);
                    status[12] = files.fileFlag(0x5001);
                    status[13] = files.fileFlag(0x5000);
                    try {
                        files.select(0x50E0);
                    } catch (FileNotFoundCardException e) {
                        throw new IOException(e);
                    }
                    // Writes all 14 bytes back from offset 0.
                    int updateSw = files.token.channel.transmit(new CommandAPDU(0, 0xD6, 0, 0, status)).getSW();
                    if (updateSw != 0x9000) {
                        throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(updateSw));
                    }
                }

                // Increment the PIN change counter
                ResponseAPDU counterResponse = files.token.channel.transmit(new CommandAPDU(0, 0xB0, 0, 0, 8));
                int counterSw = counterResponse.getSW();
                if (counterSw != 0x9000) {
                    throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(counterSw));
                }
                byte[] counter = counterResponse.getData();
                // Byte 1 is the counter; as a byte it wraps, so 0x7F becomes 0x80 and 0xFF becomes
                // 0x00.
                counter[1]++;
                int writeSw = files.token.channel.transmit(new CommandAPDU(0, 0xD6, 0, 0, counter)).getSW();
                if (writeSw != 0x9000) {
                    throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(writeSw));
                }
            } catch (CardException e) {
                // Card transport errors become IOException, and every IOException or
                // UnrecoverableKeyException reaches the caller as SecurityException.
                throw new IOException(e);
            }
        } catch (UnrecoverableKeyException e) {
            throw new SecurityException(e);
        } catch (IOException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Rethrows any exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts a checked
        // exception here; the erased cast lets the original object be thrown unchanged. Callers
        // write throw sneakyThrow(x) only to satisfy flow analysis, since this never returns.
        throw (T) thrown;
    }
}
