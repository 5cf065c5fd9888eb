/*
 * Builds an EsmartToken by hand around a CardChannel that passes each command through a rewrite
 * function and records it in the static sent list. The channel also rewrites the answers to READ
 * BINARY, and the token then gets MAC-only secure messaging keyed from PIN 1234. Each altered
 * answer must make SecureMessaging.transmit throw IOException with a set message, and a spoilt
 * protected VERIFY must not reach the card in plain form. sent is static and shared by all tests,
 * so a test that inspects it clears it first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.Test;

import standin.TokenTerminal;

/**
 * Answers under secure messaging that unwrapResponse must refuse, made by altering the stand-in
 * token's answers to READ BINARY, and a refused protected VERIFY.
 */
public class SecureMessagingTest {

    private static final List<CommandAPDU> sent = new ArrayList<>();

    /**
     * A token under MAC alone whose channel alters the commands and the answers to READ BINARY,
     * and keeps what it sent.
     */
    private static EsmartToken token(UnaryOperator<byte[]> alterCommand, UnaryOperator<byte[]> alterAnswer)
            throws Exception {
        // The real channel of a TokenTerminal card with profile 04 and conditions 45 and 46; the
        // wrapper below sends all traffic through it.
        CardChannel card = new TokenTerminal("1234", "04:01", "45:46").connect("*").getBasicChannel();
        EsmartToken token = new EsmartToken();
        token.channel = new CardChannel() {
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                // The altered bytes are parsed into a new CommandAPDU, so the recorded command is
                // the one the card actually gets.
                command = new CommandAPDU(alterCommand.apply(command.getBytes()));
                sent.add(command);
                ResponseAPDU response = card.transmit(command);
                // Only answers to INS B0 pass through alterAnswer; every other answer comes back
                // as the card gave it.
                return command.getINS() == 0xB0 ? new ResponseAPDU(alterAnswer.apply(response.getBytes())) : response;
            }

            public Card getCard() {
                return card.getCard();
            }

            public int getChannelNumber() {
                return 0;
            }

            public int transmit(ByteBuffer command, ByteBuffer response) {
                throw new UnsupportedOperationException();
            }

            public void close() {
            }
        };
        // configure is called directly instead of through init, with level 04 and the PIN bytes
        // that the keys come from.
        token.secureMessaging.configure((byte) 0x04, "1234".getBytes());
        return token;
    }

    private static String readFails(UnaryOperator<byte[]> alter) throws Exception {
        EsmartToken token = token(command -> command, alter);
        // Selecting 0x7F01 and then 0x50E1 reaches the profile file, which the secured 17-byte
        // read then targets.
        token.files.select(0x7F01);
        token.files.select(0x50E1);
        return assertThrows(IOException.class,
                () -> token.secureMessaging.transmit(new CommandAPDU(0, 0xB0, 0, 0, 17))).getMessage();
    }

    @Test
    public void refusesAlteredAnswers() throws Exception {
        // The last MAC byte stands just before the status word.
        assertEquals("SM failed: invalid MAC", readFails(answer -> {
            // Flipping one bit leaves the structure intact, so only the MAC check can catch it.
            answer[answer.length - 3] ^= 1;
            return answer;
        }));
        // Keeping only the two status bytes drops the whole protected body of the answer.
        assertEquals("SM failed: invalid response structure",
                readFails(answer -> Arrays.copyOfRange(answer, answer.length - 2, answer.length)));
        assertEquals("SM failure: invalid response data", readFails(answer -> {
            // Changing byte 1 alters the answer near its start, and the refusal comes from the
            // data check, not from the MAC.
            answer[1]++;
            return answer;
        }));
    }

    @Test
    public void neverSendsARefusedPinInClear() throws Exception {
        // The MAC of the protected VERIFY is spoilt, and the card refuses it with 6984.
        EsmartToken token = token(command -> {
            // Only protected commands, those with CLA bits 0C set, that are also VERIFY (INS 20)
            // are altered, so the SELECTs and plain commands reach the card untouched.
            if ((command[0] & 0x0C) != 0 && command[1] == 0x20) {
                command[command.length - 1] ^= 1;
            }
            return command;
        }, answer -> answer);
        // Cleared so that only the traffic of this verifyPin call is checked.
        sent.clear();
        assertFalse(token.files.verifyPin("1234".getBytes()));
        // No VERIFY with CLA bits 0C clear may appear: after the 6984 refusal, verifyPin answers
        // false and sends no plain VERIFY.
        assertTrue(sent.stream().noneMatch(command -> command.getINS() == 0x20 && (command.getCLA() & 0x0C) == 0));
    }
}
