package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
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
 * token's answers to READ BINARY.
 */
public class SecureMessagingTest {

    private static String readFails(UnaryOperator<byte[]> alter) throws Exception {
        CardChannel card = new TokenTerminal("1234", "04:01", "45:46").connect("*").getBasicChannel();
        EsmartToken token = new EsmartToken();
        token.channel = new CardChannel() {
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                ResponseAPDU response = card.transmit(command);
                return command.getINS() == 0xB0 ? new ResponseAPDU(alter.apply(response.getBytes())) : response;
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
        token.secureMessaging.configure((byte) 0x04, "1234".getBytes());
        token.files.select(0x7F01);
        token.files.select(0x50E1);
        return assertThrows(IOException.class,
                () -> token.secureMessaging.transmit(new CommandAPDU(0, 0xB0, 0, 0, 17))).getMessage();
    }

    @Test
    public void refusesAlteredAnswers() throws Exception {
        // The last MAC byte stands just before the status word.
        assertEquals("SM failed: invalid MAC", readFails(answer -> {
            answer[answer.length - 3] ^= 1;
            return answer;
        }));
        assertEquals("SM failed: invalid response structure",
                readFails(answer -> Arrays.copyOfRange(answer, answer.length - 2, answer.length)));
        assertEquals("SM failure: invalid response data", readFails(answer -> {
            answer[1]++;
            return answer;
        }));
    }
}
