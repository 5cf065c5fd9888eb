/*
 * Reads or writes a card file in chunks, sending READ BINARY (0xB0) or UPDATE BINARY (0xD6) APDUs
 * either directly or through the token's secure messaging. Each transfer call loops until the
 * requested length is done. Each pass picks a chunk size, checks bounds against the file size and
 * selects the file on the card. For record files it also clips chunks at record boundaries, or
 * grows the file when a write runs past its end. The public offset field starts at zero and
 * advances with each chunk, so consecutive calls continue where the last one ended.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final public class CardFileReader {

    /**
     * Byte count of the chunk being sent in the current pass, after clipping to the chunk limit,
     * remaining bytes and record boundary.
     */
    private int chunkLength;
    private boolean secureChannel = false;
    public int offset;

    public EsmartToken file;

    /**
     * Rejects a negative file size up front; reading and writing start at offset zero.
     */
    public CardFileReader(EsmartToken file) {
        this.file = file;
        offset = 0;
        chunkLength = 0;
        if(file.fileSize < 0) {
            throw new RuntimeException("Invalid file size: " + file.fileSize);
        }
    }

    /**
     * A read returns a new array of length bytes; a write sends data[0..length) and returns null.
     * A length of zero sends no APDU.
     */
    public final byte[] transfer(int length, byte[] data, boolean isRead) throws IOException {
        byte[] retVal = null;
        byte ins;
        if (isRead) {
            ins = (byte) 0xB0;
            retVal = new byte[length];
        } else {
            ins = (byte) 0xD6;
        }
        /**
         * The total count of bytes that we have already read from "offset". i.e:
         *  The next uncommitted offset will be "offset" + "read"
         */
        int read = 0;
        if (isRead) {
            file.secureMessaging.updateFlags(true);
        } else {
            file.secureMessaging.updateFlags(false);
        }
        // Once set, secureChannel is never cleared, so later calls on this reader also use secure
        // messaging.
        if (file.secureMessaging.isSecured() && ((file.secureMessaging.lowFlagSet) || (file.secureMessaging.highFlagSet))) {
            this.secureChannel = true;
        }

        ResponseAPDU resp;
        CommandAPDU apdu;

        int remaining = length;
        while (remaining != 0) {
            /*
             * Compute the file id for this chunk.
             */
            int fileId = file.folderId | file.fileNumber;
            // File number 7 always uses the fixed id 0xf007, whatever the folder.
            if (file.fileNumber == 7) {
                fileId = 0xf007;
            }
            /**
             * The maximum length of a chunk
             */
            int maxLen = 0xff;
            if (secureChannel) {
                // Over the secure channel a chunk is at most 232 bytes instead of 255.
                maxLen = 0xff - 23;
            }
            /**
             * The length of this chunk of data to read
             */
            int len = maxLen;
            if (len > remaining) {
                len = remaining;
            }

            // Verify read bounds
            if (offset >= file.fileSize) {
                throw new IOException("Invalid read offset");
            }
            // For example, fileSize 28, offset 20 and len 10 gives 30 > 28. A write to record type
            // 1 creates file fileId|0x0010 of 28 bytes, and fileSize becomes 56, so it passes. A
            // read throws.
            if ((offset + len) > file.fileSize) {
                boolean grew = false;
                /**
                 * If we are trying to write past the end of a record file,
                 * expand it.
                 */
                if (!isRead && isRecordType(file.fileNumber)) {
                    int nextFileId = fileId | 0x0010;
                    boolean isFlagPresent = file.flags.accessMode != 0;
                    int newRecordFileSize;
                    switch (file.fileNumber) {
                        case 1:
                        case 4: {
                            newRecordFileSize = 28;
                            break;
                        }
                        case 2:
                        case 5: {
                            newRecordFileSize = 65;
                            break;
                        }
                        default: {
                            throw new IOException("Invalid remfile");
                        }
                    }
                    // The new record file gets the access flag only if the token's accessMode is
                    // nonzero.
                    file.files.createFile(nextFileId, newRecordFileSize, isFlagPresent);
                    file.fileSize += newRecordFileSize;
                    grew = (offset + len) <= file.fileSize;
                }
                if (!grew) {
                    throw new IOException("Requested data out of bounds. Read offset + requested data length must be less that or equal to the file size");
                }
            }

            // If this a record file, find the right record
            int recordSize;
            try {
                recordSize = file.files.select(fileId);
            } catch (FileNotFoundCardException e) {
                throw new IOException(e);
            }
            if (recordSize > file.fileSize) {
                throw new IOException("Invalid file size");
            }

            if (!isRecordType(file.fileNumber)) {
                this.chunkLength = len;
            } else {
                // If offset lies past the first record, the next record (fileId|0x0010) is
                // selected and offset is rebased into it. For example, recordSize 28 and offset 30
                // gives offset 2.
                if (offset >= recordSize) {
                    // Get the next fileId
                    int nextRecordSize;
                    try {
                        nextRecordSize = file.files.select(fileId | 0x0010);
                    } catch (FileNotFoundCardException e) {
                        throw new IOException("Card is full");
                    }
                    if (recordSize + nextRecordSize < file.fileSize) {
                        throw new IOException("Invalid file size");
                    }
                    offset -= recordSize;
                } // Did we cross a record boundary?
                else {
                    // For example, recordSize 28, offset 20 and 20 bytes remaining gives len 8.
                    // The next pass finds offset 28 and continues in the next record.
                    if ((offset < recordSize) && ((offset + remaining) > recordSize)) {
                        len = recordSize - offset;
                        if (len > maxLen) {
                            len = maxLen;
                        }
                    }
                }

                this.chunkLength = len;
            }

            byte[] cmdData = null;
            // The offset sent in the APDU is one past the stored offset
            offset++;
            if (isRead) {
                // READ BINARY
                apdu = new CommandAPDU(0x00, ins, (offset >>> 8), (offset & 0x00ff), chunkLength);
            } else {
                // UPDATE BINARY
                cmdData = Arrays.copyOfRange(data, read, read + chunkLength);
                apdu = new CommandAPDU(0x00, ins, (offset >>> 8), (offset & 0x00ff), cmdData);
                // Clears the temporary copy of the caller's bytes once the APDU is built.
                Arrays.fill(cmdData, (byte) 0);
            }
            offset--;
            int sw;
            try {
                // Send the APDU over the secure channel, if there is one
                resp = secureChannel ? file.secureMessaging.transmit(apdu) : file.channel.transmit(apdu);
                // Any status word other than 0x9000 aborts, and progress from earlier chunks stays
                // in offset.
                if ((sw = resp.getSW()) != 0x9000) {
                    throw new IOException("APDU failed. SW: 0x" + Integer.toHexString(sw));
                }
                // Copy our chunk data into the final array
                if (isRead) {
                    // The response must hold at least chunkLength bytes, or arraycopy throws.
                    System.arraycopy(resp.getData(), 0, retVal, read, chunkLength);
                }
                read += chunkLength;
                remaining -= chunkLength;
                offset += chunkLength;

            } catch (CardException e) {
                throw new IOException(e);
            }
        }
        return retVal;
    }

    /**
     * Only types 1 and 4 (grown by 28 bytes) and 2 and 5 (grown by 65) count as record files.
     */
    static boolean isRecordType(int type) {
        return (type == 1) || (type == 2) || (type == 4) || (type == 5);
    }

}
