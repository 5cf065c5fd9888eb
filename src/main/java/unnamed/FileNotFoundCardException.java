package unnamed;

import javax.smartcardio.CardException;

/**
 * The card answered SELECT with "file not found" (SW 0x6A82).
 */
public class FileNotFoundCardException extends CardException {

    public FileNotFoundCardException(String message) {
        super(message);
    }
}
