/*
 * Drives an EsmartToken through init, folder listing, open and close, login, file storage and
 * removal, and password change. Each test builds a fresh token over a TokenTerminal with PIN 1234
 * and chosen profile and condition strings. The assertions compare returned values and also exact
 * exception messages, so a change of wording in the token breaks these tests. The last three tests
 * repeat the login and file work under secure messaging.
 */
package com.zenravel.smartcard.esmarttoken.jcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;

import org.junit.Test;

import standin.TokenTerminal;

/**
 * The token jobs, called as the host calls the reader, against the stand-in token.
 */
public class EsmartTokenTest {

    /**
     * Both strings go unchanged to TokenTerminal; "none" gives a token without a profile, as the
     * first test relies on.
     */
    private static EsmartToken token(String profile, String conditions) {
        return token(new TokenTerminal("1234", profile, conditions));
    }

    private static EsmartToken token(TokenTerminal terminal) {
        EsmartToken token = new EsmartToken();
        // init connects through the terminal and reads what later calls need, such as the version
        // that toString shows.
        token.init(terminal);
        return token;
    }

    /**
     * Fills the array with 1, 2, 3 and so on, so a shifted or zeroed byte shows in an array
     * comparison; bytes(44) ends with 44.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i + 1);
        }
        return data;
    }

    @Test
    public void initReadsTheVersionWithOrWithoutAProfile() {
        assertEquals("EsmartToken 1.2", token("00:01", "00:01").toString());
        assertEquals("EsmartToken 1.2", token("none", "00:01").toString());
    }

    @Test
    public void listsTheFoldersAndTheSerial() {
        EsmartToken token = token("00:01", "00:01");
        // Expects the 16 names that CardFiles.listFolders gives, 1000 up to 1f00 in lower-case hex
        // steps of 0x100, with 1a00 among them.
        List<?> folders = Collections.list(token.enumExisting(null));
        assertEquals(16, folders.size());
        assertTrue(folders.contains("1a00"));
        assertEquals(folders, Collections.list(token.enumNew(null)));
        // Sixteen lower-case hex digits is the shape of eight serial bytes formatted by HexFormat;
        // the second call must give the same value.
        assertTrue(token.mediaUnique().matches("[0-9a-f]{16}"));
        assertEquals(token.mediaUnique(), token.mediaUnique());
    }

    @Test
    public void opensClosesAndOpensAgain() {
        EsmartToken token = token("00:01", "00:01");
        assertEquals("1200", token.open("1200", false).folder());
        token.close();
        // After close the folder reads "0", the hex form of folderId 0, which means no folder is
        // open.
        assertEquals("0", token.folder());
        assertEquals("1a00", token.open("1a00", false).folder());
    }

    @Test
    public void loginGivesTheCardsVerdict() {
        EsmartToken token = token("00:01", "00:01");
        // A wrong PIN answers false rather than throwing, while a null PIN must throw the same
        // exception type that a blocked PIN raises.
        assertFalse(token.login("9999".toCharArray()));
        assertTrue(token.login("1234".toCharArray()));
        assertThrows(UnrecoverableKeyException.class, () -> token.login(null));
        // Three wrong PINs block it.
        for (int i = 0; i < 3; i++) {
            // The test relies on the successful login above restoring the full count, so these
            // three wrong PINs are what block it; the right PIN then fails too.
            assertFalse(token.login("9999".toCharArray()));
        }
        assertEquals("PIN blocked",
                assertThrows(UnrecoverableKeyException.class, () -> token.login("1234".toCharArray())).getMessage());
    }

    @Test
    public void storesAndReadsRecordAndTransparentFiles() {
        EsmartToken token = token("00:01", "00:01");
        // No folder is open yet, so a file call fails before any card file is touched.
        assertEquals("No folder is opened.",
                assertThrows(Exception.class, () -> token.readFile(0, 0, 4)).getMessage());
        token.open("1200", false);
        token.login("1234".toCharArray());
        // 44 bytes need the second 28-byte record.
        token.storeFile(0, bytes(44), false);
        // fileSize counts both records of file 0, 2 × 28 = 56, and a full read with length -1
        // gives the 44 bytes zero-padded to 56.
        assertEquals(56, token.fileSize(0));
        assertArrayEquals(Arrays.copyOf(bytes(44), 56), token.readFile(0, 0, -1));
        // Offset 30 lies in the second record, which holds bytes 28 to 55, so this read uses
        // elements 30 to 34, whose values are 31 to 35.
        assertArrayEquals(Arrays.copyOfRange(bytes(44), 30, 35), token.readFile(0, 30, 5));
        token.storeFile(2, bytes(5), false);
        // File 2 is transparent and takes the size of its template, 254 data bytes, not the five
        // bytes written.
        assertEquals(254, token.fileSize(2));
        assertArrayEquals(bytes(5), token.readFile(2, 0, 5));
        // File 1 was never written, and fileSize does not create it.
        assertEquals("File not found.", assertThrows(Exception.class, () -> token.fileSize(1)).getMessage());
        // Two records hold 56 bytes at most.
        assertTrue(assertThrows(Exception.class, () -> token.storeFile(3, bytes(57), false)).getMessage()
                .startsWith("Requested data out of bounds"));
    }

    @Test
    public void removesFilesAndFolders() {
        EsmartToken token = token("00:01", "00:01");
        token.open("1200", false);
        token.login("1234".toCharArray());
        token.storeFile(2, bytes(5), false);
        token.removeFile(2);
        // A removed file still reads, as zeros, rather than being missing.
        assertArrayEquals(new byte[5], token.readFile(2, 0, 5));
        // File 4 never existed; this message has no trailing period, unlike the one from fileSize.
        assertEquals("File not found", assertThrows(Exception.class, () -> token.removeFile(4)).getMessage());
        token.removeFolder();
        // removeFolder also closes the folder, and after reopening, the file stored before is
        // gone.
        assertEquals("0", token.folder());
        token.open("1200", false);
        assertEquals("File not found.", assertThrows(Exception.class, () -> token.fileSize(2)).getMessage());
    }

    @Test
    public void changesThePasswordAndCountsTheChange() throws Exception {
        EsmartToken token = token("00:01", "00:01");
        token.open("1200", false);
        token.login("1234".toCharArray());
        token.changePassword("1234".toCharArray(), "5678".toCharArray());
        assertFalse(token.login("1234".toCharArray()));
        assertTrue(token.login("5678".toCharArray()));

        // The raw basic channel goes around the token to select and read the file 0x50E0 directly.
        CardChannel channel = token.getCard().getBasicChannel();
        assertEquals(0x9000, channel.transmit(new CommandAPDU(0, 0xA4, 0, 0, new byte[]{0x50, (byte) 0xE0})).getSW());
        byte[] status = channel.transmit(new CommandAPDU(0, 0xB0, 0, 0, 14)).getData();
        // Byte 1 of this file counts PIN changes: 1 after the first change, 2 after the second one
        // below.
        assertEquals(1, status[1]);
        assertArrayEquals(new byte[]{1, 3, 3, 3, 3, 3}, Arrays.copyOfRange(status, 8, 14));
        token.changePassword("5678".toCharArray(), "4321".toCharArray());
        channel.transmit(new CommandAPDU(0, 0xA4, 0, 0, new byte[]{0x50, (byte) 0xE0}));
        // Eight bytes are enough to reach the counter at byte 1.
        assertEquals(2, channel.transmit(new CommandAPDU(0, 0xB0, 0, 0, 8)).getData()[1]);
    }

    // Secure messaging: the container files (45 read, 46 write) take no plain READ or UPDATE, and
    // profile 04 asks for MAC alone, 54 for encryption and the authenticated session as well.

    @Test
    public void loginUnderSecureMessagingGivesTheCardsVerdict() {
        EsmartToken token = token("04:01", "45:46");
        // A wrong PIN still answers false under secure messaging, because verifyPin maps the
        // card's 6984 to false rather than to an exception.
        assertFalse(token.login("9999".toCharArray()));
        assertTrue(token.login("1234".toCharArray()));
    }

    @Test
    public void storesReadsAndRemovesThroughSecureMessaging() {
        EsmartToken mac = token("04:01", "45:46");
        mac.open("1200", false);
        mac.login("1234".toCharArray());
        mac.storeFile(2, bytes(10), false);
        assertArrayEquals(bytes(10), mac.readFile(2, 0, 10));
        // MAC inputs of whole blocks: the command of an 8-byte write, the answer of a 28-byte read.
        mac.storeFile(1, bytes(8), false);
        // 28 bytes exactly fill the first record of file 0, so no second record is involved.
        mac.storeFile(0, bytes(28), false);
        assertArrayEquals(bytes(28), mac.readFile(0, 0, 28));

        EsmartToken encrypted = token("54:01", "45:46");
        encrypted.open("1200", false);
        encrypted.login("1234".toCharArray());
        encrypted.storeFile(0, bytes(44), false);
        // Under encryption the 44-byte write still spans both records, and a full read gives it
        // back padded to 56.
        assertArrayEquals(Arrays.copyOf(bytes(44), 56), encrypted.readFile(0, 0, -1));
        encrypted.storeFile(2, bytes(10), false);
        encrypted.removeFile(2);
        // The remove also goes through the encrypted session, and the cleared file reads back as
        // zeros.
        assertArrayEquals(new byte[10], encrypted.readFile(2, 0, 10));
    }

    @Test
    public void changesThePasswordUnderSecureMessaging() {
        // The terminal is kept so that a second token can connect to the same card state after the
        // change.
        TokenTerminal terminal = new TokenTerminal("1234", "54:01", "45:46");
        EsmartToken token = token(terminal);
        token.open("1200", false);
        token.login("1234".toCharArray());
        token.changePassword("1234".toCharArray(), "5678".toCharArray());
        // The session keys serve the rest of this session.
        assertFalse(token.login("1234".toCharArray()));
        assertTrue(token.login("5678".toCharArray()));
        token.storeFile(2, bytes(10), false);

        // A new session works with the key records of the new PIN.
        EsmartToken next = token(terminal);
        next.open("1200", false);
        assertTrue(next.login("5678".toCharArray()));
        // Data written with the first session's keys is read here with keys of the new PIN.
        assertArrayEquals(bytes(10), next.readFile(2, 0, 10));
    }
}
