/*
 * Stand-in for the crypto provider host (not its code): the base of a reader media class that
 * the host loads; init connects to the card in the terminal that the host hands in.
 */
package ru.CryptoPro.JCP.KeyStore.J6CF;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public abstract class ReaderMedia {

    protected Card cCard;

    public void init(CardTerminal cardTerminal) throws CardException {
        cCard = cardTerminal.connect("*");
    }

    public Card getCard() {
        return cCard;
    }
}
