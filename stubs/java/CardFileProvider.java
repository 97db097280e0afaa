/*
 * Stand-in for a PC/SC card reader and its card, returned by TerminalFactory.getDefault() through
 * stubs/card.security. Setting: the environment variable CARD_FILE. Unset: no reader. Set but the
 * file is missing: a reader with no card. An empty file: a blank card. The card's files are saved
 * back to that file after each command; deleting the file takes a connected card out, and its
 * commands fail. The card answers the commands that CardTransactions and
 * CardTrans send; its file ids are one flat set. VERIFY checks the key written in the key file, and
 * no command asks for a verified key first.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardFileProvider extends Provider {

    public CardFileProvider() {
        super("CardFile", "1.0", "PC/SC card reader stand-in, its card kept in the file named by CARD_FILE");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object params) {
        }

        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {
        public List<CardTerminal> list(State state) {
            List<CardTerminal> list = new ArrayList<>();
            String file = System.getenv("CARD_FILE");
            if (file != null) {
                Reader reader = new Reader(Path.of(file));
                // CARD_INSERTION and CARD_REMOVAL are treated like ALL here and return the reader
                // regardless of any change; the real CardTerminals reports only terminals whose
                // state changed since the last waitForChange.
                if ((state != State.CARD_PRESENT && state != State.CARD_ABSENT)
                        || reader.isCardPresent() == (state == State.CARD_PRESENT)) {
                    list.add(reader);
                }
            }
            return list;
        }

        /**
         * Returns false at once; the real method blocks until a change occurs or the timeout runs
         * out.
         */
        public boolean waitForChange(long timeout) {
            return false;
        }
    }

    static class Reader extends CardTerminal {
        private final Path file;

        Reader(Path file) {
            this.file = file;
        }

        public String getName() {
            return "CardFile Reader 0";
        }

        public String toString() {
            return "PC/SC terminal " + getName();
        }

        public boolean isCardPresent() {
            return Files.exists(file);
        }

        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card in " + getName());
            }
            return new FileCard(file);
        }

        /**
         * Returns at once without waiting for the timeout, unlike the real CardTerminal, which
         * blocks until a card arrives or time runs out.
         */
        public boolean waitForCardPresent(long timeout) {
            return isCardPresent();
        }

        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    }

    /** One card file: its type (00 transparent, 01/02 records, 06 cyclic, 10 folder), size, record length and data. */
    static class CardFile {
        final int type, size, recordLength;
        final byte[] data;

        CardFile(int type, int size, int recordLength, byte[] data) {
            this.type = type;
            this.size = size;
            this.recordLength = recordLength;
            this.data = data;
        }
    }

    static class FileCard extends Card {
        private final Path file;
        private final Map<Integer, CardFile> files = new LinkedHashMap<>();
        private final CardChannel channel = new Channel(this);
        private CardFile current;
        private int record;

        FileCard(Path file) throws CardException {
            this.file = file;
            try {
                for (String line : Files.readAllLines(file)) {
                    String[] f = line.split(" ");
                    files.put(Integer.parseInt(f[0], 16), new CardFile(Integer.parseInt(f[1], 16),
                            Integer.parseInt(f[2], 16), Integer.parseInt(f[3], 16), hex(f.length > 4 ? f[4] : "")));
                }
            } catch (IOException e) {
                throw new CardException("Cannot read " + file, e);
            }
        }

        private static byte[] hex(String text) {
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }

        private void save() throws CardException {
            StringBuilder text = new StringBuilder();
            files.forEach((id, f) -> {
                text.append(String.format("%04X %02X %04X %02X ", id, f.type, f.size, f.recordLength));
                for (byte b : f.data) {
                    text.append(String.format("%02X", b));
                }
                text.append('\n');
            });
            try {
                Files.writeString(file, text);
            } catch (IOException e) {
                throw new CardException("Cannot write " + file, e);
            }
        }

        ResponseAPDU transmit(CommandAPDU command) throws CardException {
            if (!Files.exists(file)) {
                throw new CardNotPresentException("Card removed from " + file);
            }
            byte[] response = process(command);
            save();
            return new ResponseAPDU(response);
        }

        private static byte[] answer(int sw, byte[] data) {
            byte[] response = Arrays.copyOf(data, data.length + 2);
            response[data.length] = (byte) (sw >> 8);
            response[data.length + 1] = (byte) sw;
            return response;
        }

        private static int u16(byte[] data, int at) {
            return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
        }

        private byte[] process(CommandAPDU command) {
            byte[] in = command.getData();
            int p1 = command.getP1(), p2 = command.getP2();
            switch (command.getINS()) {
            case 0xA4: // SELECT
                current = in.length == 2 ? files.get(u16(in, 0)) : null;
                record = 0;
                return answer(current == null ? 0x6A82 : 0x9000, new byte[0]);
            case 0x2E: // VIRGINIZE
                files.clear();
                current = null;
                return answer(0x9000, new byte[0]);
            case 0x5C: // INITIALIZE FILE SYSTEM: master folder and key files
                files.put(0x3F00, new CardFile(0x10, 0, 0, new byte[0]));
                files.put(0x0000, new CardFile(0, 0x40, 0, new byte[0x40]));
                files.put(0x0900, new CardFile(0, 0x40, 0, new byte[0x40]));
                return answer(0x9000, new byte[0]);
            case 0x5E: // CHANGE STATE
                return answer(0x9000, new byte[0]);
            case 0x20: // VERIFY: the 8 key bytes after the 3 leading bytes of key file 0000 (P2 01) or 0900 (P2 0A)
                CardFile key = files.get(p2 == 0x01 ? 0x0000 : p2 == 0x0A ? 0x0900 : -1);
                if (key == null) {
                    return answer(0x6A88, new byte[0]);
                }
                return answer(Arrays.equals(in, Arrays.copyOfRange(key.data, 3, 11)) ? 0x9000 : 0x63C0, new byte[0]);
            case 0xE0: // CREATE FILE: 85 0F, size, id, type, ..., record length
                if (in.length < 17 || in[0] != (byte) 0x85) {
                    return answer(0x6700, new byte[0]);
                }
                int size = u16(in, 2), type = in[6] & 0xFF;
                files.put(u16(in, 4), new CardFile(type, size, in[16] & 0xFF, new byte[type == 0x10 ? 0 : size]));
                return answer(0x9000, new byte[0]);
            case 0xD6: // UPDATE BINARY
            case 0xB0: // READ BINARY
                return binary(command.getINS() == 0xD6, p1 << 8 | p2, in, command.getNe());
            case 0xDC: // UPDATE RECORD
            case 0xB2: // READ RECORD
                return record(command.getINS() == 0xDC, p1, p2, in, command.getNe());
            default:
                return answer(0x6D00, new byte[0]);
            }
        }

        private byte[] binary(boolean update, int offset, byte[] in, int ne) {
            if (current == null) {
                return answer(0x6986, new byte[0]);
            }
            if (current.type != 0) {
                return answer(0x6981, new byte[0]);
            }
            if (offset > current.size || (update && offset + in.length > current.size)) {
                return answer(0x6B00, new byte[0]);
            }
            if (update) {
                System.arraycopy(in, 0, current.data, offset, in.length);
                return answer(0x9000, new byte[0]);
            }
            return answer(0x9000, Arrays.copyOfRange(current.data, offset, Math.min(current.size, offset + ne)));
        }

        private byte[] record(boolean update, int p1, int p2, byte[] in, int ne) {
            if (current == null) {
                return answer(0x6986, new byte[0]);
            }
            int length = current.recordLength;
            if (length == 0 || current.type == 0 || current.type == 0x10) {
                return answer(0x6981, new byte[0]);
            }
            if (update && in.length > length) {
                return answer(0x6700, new byte[0]);
            }
            int number;
            if (update && p2 == 3 && current.type == 6) { // a new newest record, the oldest drops out
                System.arraycopy(current.data, 0, current.data, length, current.size - length);
                number = 1;
            } else if (p2 == 4 || p2 == 0 || p2 == 2) {
                number = p2 == 4 ? p1 : p2 == 0 ? 1 : record + 1;
            } else {
                return answer(0x6A86, new byte[0]);
            }
            if (number < 1 || number > current.size / length) {
                return answer(0x6A83, new byte[0]);
            }
            record = number;
            int start = (number - 1) * length;
            if (update) {
                Arrays.fill(current.data, start, start + length, (byte) 0);
                System.arraycopy(in, 0, current.data, start, in.length);
                return answer(0x9000, new byte[0]);
            }
            return answer(0x9000, Arrays.copyOfRange(current.data, start, start + Math.min(length, ne)));
        }

        public ATR getATR() {
            return new ATR(new byte[] { 0x3B, 0x00 });
        }

        public String getProtocol() {
            return "T=0";
        }

        public CardChannel getBasicChannel() {
            return channel;
        }

        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        /**
         * Takes no exclusive access, unlike the real Card.
         */
        public void beginExclusive() {
        }

        public void endExclusive() {
        }

        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        /**
         * Does nothing, so the card keeps answering afterwards; after disconnect, the real Card
         * throws IllegalStateException on further use.
         */
        public void disconnect(boolean reset) {
        }
    }

    static class Channel extends CardChannel {
        private final FileCard card;

        Channel(FileCard card) {
            this.card = card;
        }

        public Card getCard() {
            return card;
        }

        public int getChannelNumber() {
            return 0;
        }

        /**
         * Has no check for MANAGE CHANNEL commands, which the real CardChannel rejects with
         * IllegalArgumentException.
         */
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return card.transmit(command);
        }

        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] apdu = new byte[command.remaining()];
            command.get(apdu);
            byte[] answer = transmit(new CommandAPDU(apdu)).getBytes();
            response.put(answer);
            return answer.length;
        }

        /**
         * Does nothing; the real CardChannel throws IllegalStateException when the basic channel
         * is closed.
         */
        public void close() {
        }
    }
}
