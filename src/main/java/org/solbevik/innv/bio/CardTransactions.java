/*
 * Drives a PC/SC smart card through javax.smartcardio: it finds a reader and connects to the card,
 * then builds APDUs as hex text or byte parts to set up the card's file system and to read and
 * write personal, wallet, transaction and fingerprint-template records. Every command goes through
 * executeAPDU, which leaves the last response in the shared recvStr and recvByteArr fields, so
 * helpers return or copy those fields right after their own command. Calls must come in order:
 * connectTerminal creates arList and picks cardTerminal, and cardConnect then opens cardChannel;
 * only after both can the other methods talk to the card. Most record operations first load
 * companyKey and, from the card number, atrStr, then select the root 3F00 and directory 10F0 and
 * run verifyKey before they touch a record. isImageDistinct compares fingerprint templates with
 * the JFPLib matcher rather than on the card.
 */
package org.solbevik.innv.bio;

import ValdaTor.FDxSDK.jni.FDxDeviceInfoParam;
import ValdaTor.FDxSDK.jni.FDxMinutiaeSize;
import ValdaTor.FDxSDK.jni.FDxSecurityLevel;
import ValdaTor.FDxSDK.jni.JFPLib;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Card initiation and communication.
 */
public class CardTransactions {

    private Card                card;
    private CardTerminal        cardTerminal;
    private TerminalFactory     terminalFactory;
    private CardChannel         cardChannel;
    private List<CardTerminal>  cardTerminals;
    private CommandAPDU         commandAPDU;
    private ResponseAPDU        responseAPDU;
    private ATR                 atr;
    private Iterator            iterator;
    /**
     * Second input to key derivation in verifyKey. Callers load it with the card number just
     * before verifying, and csUpdateChvA replaces it with the result of Utility.getString2.
     */
    private String              atrStr;
    /**
     * Card type switch. It is 3 here and no method in the class reassigns it, so read2FE2 and
     * cardSerialR always go on to the card, and verifyKey takes its case-3 branch for key places 0
     * and 1.
     */
    private int                 iCard_Type        = 3;
    /**
     * Text of the last response data, decoded with the platform default charset. Every executeAPDU
     * call rewrites it, so its value belongs to whichever command ran last.
     */
    private String              recvStr;
    /**
     * Raw data bytes of the last response. It is reset to an empty array before each transmit, so
     * a failed exchange leaves no earlier data behind.
     */
    private byte[]              recvByteArr;
    /**
     * 16-character card number produced by setCardStrings. createUdsmStructures writes it to the
     * card and also uses it as the first atrStr.
     */
    private String              cardNumber;
    private String              cardSerial;
    private String              virginizeKey;
    /**
     * First input to Utility.GenNewKey in verifyKey and csUpdateChvA. The public entry points set
     * it before verifying, and several of them overwrite it with a fixed value.
     */
    private String              companyKey;
    /**
     * Reused builder for hex APDUs. Each builder replaces it with a new StringBuffer before
     * appending, so no text carries over from one command to the next.
     */
    private StringBuffer        commandBuffer     = new StringBuffer();
    /**
     * Scratch list of byte parts that are joined into one APDU. It is created only in
     * connectTerminal, so any method that clears or fills it throws NullPointerException until
     * connectTerminal has run. Builders clear it and then add parts at explicit indexes 0, 1, 2
     * and so on.
     */
    private ArrayList<byte[]>   arList;

    private FDxDeviceInfoParam  deviceInfo        = new FDxDeviceInfoParam();
    /**
     * Fingerprint matcher. isImageDistinct closes and nulls it after every call and builds a new
     * one on the next call.
     */
    private JFPLib              jfpLib            = new JFPLib();
    private long                devicePort;
    private long                ret;
    private BufferedImage       rawBufferImage;
    byte[] minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];

    private ArrayList<byte[]>   rightFingerArrFull;
    private ArrayList<byte[]>   leftFingerArrFull;

    private ArrayList<byte[]>   rightFingerArrSecu;
    private ArrayList<byte[]>   leftFingerArrSecu;

    /**
     * To connect card reader.
     * @return true if at least one reader is listed, otherwise false.
     */
    public boolean connectTerminal() {
    	boolean isTerminalConnected=false;
        terminalFactory = TerminalFactory.getDefault();
        try {
            // list() throws CardException when the PC/SC service cannot list readers. The catch
            // below then returns false and leaves arList and cardTerminal unset.
            cardTerminals = terminalFactory.getDefault().terminals().list();

            iterator = cardTerminals.iterator();
            arList = new ArrayList<byte[]>();
            
            // Success depends only on the list being non-empty. Whether a card is inserted is left
            // to cardConnect.
            if(!cardTerminals.isEmpty()){
            	System.out.println(" terminal List is NOT empty ############");
            	isTerminalConnected =true;
            }

            // Each pass overwrites cardTerminal, so the last reader in the list is the one used
            // later.
            while (iterator.hasNext()) {
                String terminalStr = iterator.next().toString();
                System.out.println(" iterator :  " + terminalStr);

                // The code expects toString to begin with the text PC/SC terminal. Removing it and
                // trimming leaves the name that getTerminal looks up. An unknown name makes
                // getTerminal return null, and cardConnect would then throw NullPointerException.
                cardTerminal = terminalFactory.terminals().getTerminal(terminalStr.replaceFirst("PC/SC terminal", "").trim());

            }
            
            
        } catch (CardException cardException) {
            /* do nothing */
        }
        return isTerminalConnected;
    }

    /**
     * To transmit reader for card getting.
     * @return false is command transmission fail. true is command transmission success.
     */
    public boolean cardConnect() {
        boolean connected = false;

        try {
            // cardTerminal comes from connectTerminal. If that was not called or found no reader,
            // this line throws NullPointerException, which the CardException catch does not
            // handle.
            if (cardTerminal.isCardPresent()) {
                // Only the T=0 protocol is requested. A card that refuses it raises CardException,
                // which is printed, and connected stays false.
                card = cardTerminal.connect("T=0");
                atr = card.getATR();
                cardChannel = card.getBasicChannel();
                connected = true;
                // Java evaluates arguments left to right, so cardSerialR (file 0002, 16 bytes)
                // runs before read2FE2 (file 2FE2, 10 bytes). The first result becomes cardNumber
                // and the second cardSerial. Both helpers catch their own exceptions, so connected
                // stays true even if these reads fail.
                setCardStrings('B', cardSerialR(), read2FE2());
            }

        } catch (CardException ce) {
            ce.printStackTrace();
        }
        return connected;
    }

    /**
     * Selects the root, then 2FE2, and reads 10 (hex 0A) bytes from offset 0. A failed select
     * returns an empty string. Otherwise it returns whatever data the read left in recvStr, even
     * when the status was not 9000.
     */
    private String read2FE2() {
        if (iCard_Type <= 0) {
            return "";
        }
        try {
            if (!selectFile("3F00")) {
                return "";
            }
            if (!selectFile("2FE2")) {
                return "";
            }
            readBinaryFile("00", "00", "0A");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return recvStr;
    }

    /**
     * Same path as read2FE2, but it reads 16 (hex 10) bytes of file 0002.
     */
    private String cardSerialR() {
        if (iCard_Type <= 0) {
            return "";
        }
        try {
            if (!selectFile("3F00")) {
                return "";
            }
            if (!selectFile("0002")) {
                return "";
            }
            readBinaryFile("00", "00", "10");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return recvStr;
    }

    /**
     * To deinit/ deactivate card transmission.
     * @return false is deinit failed. true is deinit success.
     */
    public boolean cardDisconnect() {
        // disconnect(false) ends the session without resetting the card. card must have been set
        // by cardConnect; otherwise NullPointerException escapes, because only CardException is
        // caught.
        try {
            card.disconnect(false);
            return true;
        } catch (CardException e) {
            return false;
        }
    }

    /**
     * To select card file.
     * @param fileId is file ID.
     * @return boolean is false is selection fail, true is sselection success.
     */
    public boolean selectFile(String fileId) {
        // The command is 00A4, then P1 and P2 00 00, then Lc 02, then the two-byte file ID; for
        // example, 10F0 gives 00A400000210F0. Only status 9000 returns true, and callers read a
        // false result as "file absent" before creating the file.
        StringBuffer buf = new StringBuffer();
        buf.append("00A4");
        buf.append("000002");
        buf.append(fileId);
        return executeAPDU(buf.toString(), "SELECT FILE " + fileId);
    }

    /**
     * Parses the hex command with Utility.getByteArFromString and sends it on the basic channel.
     * The response fields are cleared before sending and then filled from the response data even
     * when the status is not 9000. This lets callers that ignore the return value still see any
     * data. Only status word 0x9000 counts as success. A command whose length does not fit its Lc
     * makes CommandAPDU throw IllegalArgumentException, which is not caught here.
     */
    private boolean executeAPDU(String commandData, String message) {
        System.out.println("Command Data ##  " + commandData + "\t ## Message \t" + message);
        boolean isExecuted = false;
        try {
        	commandAPDU = new CommandAPDU(Utility.getByteArFromString(commandData));
            recvStr = "";
            recvByteArr = new byte[0];
            responseAPDU = cardChannel.transmit(commandAPDU);
            System.out.println(" responseAPDU ## " + responseAPDU);

            recvByteArr = responseAPDU.getData();
            recvStr = new String(recvByteArr);

            if (responseAPDU.getSW() == 0x9000) {
                isExecuted = true;
            } else {
                isExecuted = false;
            }

        } catch (NullPointerException npe) {
            // Reached when cardChannel is still null because cardConnect has not run, or when a
            // Utility helper hands back null. recvStr is then set to an empty string.
            npe.printStackTrace();
            isExecuted = false;
            recvStr = "";
        } catch (CardException ce) {
            // A transmit failure leaves recvStr empty and recvByteArr zero-length from the reset
            // above.
            ce.printStackTrace();
            isExecuted = false;
        }
        return isExecuted;
    }

    /**
     * Byte-array variant for commands assembled from arList parts. It works like the string
     * version and also clears responseAPDU before sending.
     */
    private boolean executeAPDU(byte[] commandData, String message) {
        System.out.println("Command Data ## Array Type \t ## Message \t" + message);
        boolean isExecuted = false;

        try {
            commandAPDU = new CommandAPDU(commandData);
            responseAPDU = null;
            recvStr = "";
            recvByteArr = new byte[0];
            responseAPDU = cardChannel.transmit(commandAPDU);
            System.out.println(" responseAPDU ## " + responseAPDU);

            recvByteArr = responseAPDU.getData();
            recvStr = new String(recvByteArr);

            if (responseAPDU.getSW() == 0x9000) {
                isExecuted = true;
            } else {
                isExecuted = false;
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            isExecuted = false;
            recvStr = "";
        } catch (CardException ce) {
            ce.printStackTrace();
            isExecuted = false;
        }
        return isExecuted;
    }

    /**
     * 'B' sets both values, 'K' only cardNumber and 'S' only cardSerial; any other character
     * changes nothing. The widths are 16 for the number and 10 for the serial, filled with "0"
     * through Utility.getStringPadLeft.
     */
    private void setCardStrings(char setType, String cardKey, String cardSerial) {

        switch (setType) {
        case 'B':
            cardNumber = Utility.getStringPadLeft(cardKey, "0", 16);
            this.cardSerial = Utility.getStringPadLeft(cardSerial, "0", 10);
            break;
        case 'K':
            cardNumber = Utility.getStringPadLeft(cardKey, "0", 16);
            System.out.println("###");

            break;
        case 'S':
            this.cardSerial = Utility.getStringPadLeft(cardSerial, "0", 10);
            break;
        }

    }

    /**
     * To virginize card.
     * @param virginizeKey is used for encryption.
     * @return
     */
    public boolean virginizeCard(String virginizeKey) {
        // The command is 802E, then P1 and P2 00 00, then Lc 08, then the key text, so
        // virginizeKey must supply exactly the 8 bytes that Lc declares. It is the same command as
        // csVirginize.
        boolean isExecuted = false;
        commandBuffer = new StringBuffer();
        commandBuffer.append("802E");
        commandBuffer.append("000008");
        commandBuffer.append(virginizeKey);
        isExecuted = executeAPDU(commandBuffer.toString(), " VIRGINIZE ");
        return isExecuted;
    }

    /**
     * Same command as virginizeCard. It is used as the first step of createUdsmStructures.
     */
    private boolean csVirginize(String virginizeKey) {
        commandBuffer = new StringBuffer();
        commandBuffer.append("802E");
        commandBuffer.append("000008");
        commandBuffer.append(virginizeKey);
        return executeAPDU(commandBuffer.toString(), " VIRGINIZE ");
    }

    /**
     * Sends a fixed command with no inputs, so only the card's status decides the result.
     */
    private boolean csInitFileSystem() {

        commandBuffer = new StringBuffer();
        commandBuffer.append("805C");
        commandBuffer.append("000A08");
        commandBuffer.append("E26E55CB7F9F41F400");
        return executeAPDU(commandBuffer.toString(), "INITIALIZE FILE SYSTEM");
    }

    /**
     * The header declares 0x17 = 23 data bytes. The fixed text supplies 13 and the final 0303
     * supplies 2, so atrStr must supply 8, that is 16 hex digits such as the padded card number.
     * arList must already exist.
     */
    private boolean csUpdateChv1() {
        System.out.println("csUpdateChv1 ## " + atrStr);
        boolean isExecuted = false;
        commandBuffer = new StringBuffer();
        commandBuffer.append("00D6");
        commandBuffer.append("000017");
        commandBuffer.append("010000").append("3131313131313131").append("0303");
        arList.clear();
        arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
        arList.add(1, Utility.getByteArFromString(atrStr));
            arList.add(2, Utility.getByteArFromString("0303"));
            isExecuted = executeAPDU(Utility.getByteArrayFromArList(arList), "CHV1 UPDATE BINARY");
        return isExecuted;
    }

    /**
     * Replaces atrStr with Utility.getString2(atrStr, cardNumber) as a lasting side effect. It
     * then derives a key from companyKey and that value and writes it to the selected file between
     * fixed separators and a zero field built by Utility.getStringPadLeft.
     */
    private boolean csUpdateChvA() {
        System.out.println("## csUpdateChvAV ## " + companyKey + "##" + atrStr);
        atrStr = Utility.getString2(atrStr, cardNumber);
        String newGenKeyStr = Utility.GenNewKey(companyKey, atrStr);
        commandBuffer = new StringBuffer();

        commandBuffer.append("00D6");
        commandBuffer.append("000017");
        commandBuffer.append("010000");
            arList.clear();
            arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
            arList.add(1, Utility.getByteArFromString(newGenKeyStr));
            arList.add(2, Utility.getByteArFromString("0303"));
            arList.add(3, Utility.getByteArFromString(Utility.getStringPadLeft("0", "0", 16)));
            arList.add(4, Utility.getByteArFromString("030300"));
        return executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE CHVA FILE");
    }

    /**
     * Sends two commands in sequence, with P2 00 and then P2 01. The first result is ignored, so
     * the return value reflects only the second.
     */
    private boolean csChangeState() {
        commandBuffer = new StringBuffer();
        commandBuffer.append("805E");
        commandBuffer.append("000000");
        executeAPDU(commandBuffer.toString(), "CHANGE CARD STATE FROM PRE-PER TO PER STATE");

        commandBuffer = new StringBuffer();
        commandBuffer.append("805E");
        commandBuffer.append("000100");

        return executeAPDU(commandBuffer.toString(), "CHANGE CARD STATE FROM PER STATE TO OP STATE");
    }

    /**
     * fileLen is written twice, right after 850F and again before the trailing 00, with fileId
     * between them. Their widths must fit the fixed Lc 0x11 (17 bytes), or CommandAPDU rejects the
     * array.
     */
    private boolean csCreatePersonalFile(String fileId, String fileLen) {
        commandBuffer = new StringBuffer();
        commandBuffer.append("80E0");
        commandBuffer.append("000011");
        commandBuffer.append("850F");
        commandBuffer.append(fileLen);
        commandBuffer.append(fileId);
        commandBuffer.append("010033333301040000");
        commandBuffer.append(fileLen).append("00");

        return executeAPDU(commandBuffer.toString(), "CREATE PERSONAL FILE");
    }

    /**
     * Creates DF 10F0 from a fixed descriptor, then selects it and runs verifyKey(0). Only the
     * creation status is returned; the select and verification results are dropped.
     */
    private boolean csCreateFirewall() {
        boolean isExecuted = false;
        commandBuffer = new StringBuffer();
        commandBuffer.append("80E0");
        commandBuffer.append("000011");
        commandBuffer.append("850F110010F01000003333010400000000");

        isExecuted = executeAPDU(commandBuffer.toString(), "CREATE FIREWALL DF 10F0");
        selectFile("10F0");
        verifyKey(0, "verify key error");

        return isExecuted;

    }

    /**
     * Creates the file only when selecting it under 10F0 fails, then selects it. It returns true
     * in every case, whatever the create status.
     */
    private boolean csCreateWallet(String fWallet, String lWallet, String rWallet, String tWallet) {
        selectFile("10F0");
        if (!selectFile(fWallet)) {
            createFile(fWallet, lWallet, rWallet, tWallet);
            selectFile(fWallet);
        }

        return  true;
    }

    /**
     * Same as csCreateWallet, except that the file is looked up and created under the root 3F00
     * instead of 10F0.
     */
    private boolean csCreateBio(String fWallet, String lWallet, String rWallet, String tWallet) {
        selectFile("3F00");
        if (!selectFile(fWallet)) {
            createFile(fWallet, lWallet, rWallet, tWallet);
            selectFile(fWallet);
        }

        return  true;
    }

    /**
     * A failed verifyKey(0) returns false before anything is created. After that the method
     * returns true whether or not the create command for 10F1 succeeded.
     */
    private boolean csCreateF1() {
        selectFile("3F00");
        boolean isCreated = verifyKey(0, "verify key error");
        if (!isCreated) {
            return isCreated;
        }

        commandBuffer = new StringBuffer();
        commandBuffer.append("80E0");
        commandBuffer.append("000011");
        commandBuffer.append("850F001010F1010033333301040000001000");

        executeAPDU(commandBuffer.toString(), "CREATE FILE 10F1");
        selectFile("10F1");
        return true;

    }

    /**
     * Writes record 1 with P2 04 and Lc 0x10 = 16 bytes: 8 from the derived key, 8 from atrStr's
     * character bytes, then a trailing 00. Arrays.copyOfRange fills with zero bytes when a source
     * is shorter than 8; for example, a 5-byte atrStr gives its 5 bytes plus 3 zeros.
     */
    private boolean updateF1(byte[] newGenKey2, byte[] atrStrBytes) {
        commandBuffer = new StringBuffer();
        commandBuffer.append("00DC");
        commandBuffer.append("010410");
            arList.clear();
            arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
            arList.add(1, Arrays.copyOfRange(newGenKey2, 0, 8));
            arList.add(2, Arrays.copyOfRange(atrStrBytes, 0, 8));
            arList.add(3, Utility.getByteArFromString("00"));
        boolean isPersonalized = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE 10F1");

        return isPersonalized;
    }

    /**
     * To get card number.
     * @return cardNumber
     */
    public String rCardNumber() {
    	// Select results are ignored, so the read of 16 bytes from 0002 runs even if a select
    	// failed.
    	try {
    		selectFile("3F00");
    		 selectFile("0002");
             readBinaryFile("00", "00", "10");

        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuffer respBuffer = new StringBuffer();
		// Short results are right-filled with '0' up to 16 characters: "12345" becomes "12345"
		// followed by eleven zeros, and an empty recvStr from a failed read gives sixteen zeros.
		// Longer results are returned unchanged, and recvStr keeps the padded value.
		if(recvStr.length()<16){
			  respBuffer =   new StringBuffer(recvStr);
			for(int i = recvStr.length();i<16;i++){
				respBuffer.append("0");
			}
			recvStr = respBuffer.toString();
		}
		System.out.println("cardNumber"+recvStr);
        return recvStr;
    }

    /**
     * READ BINARY 00B0 with offsetHigh as P1, offsetLow as P2 and responseLength as Le, each given
     * as two hex digits.
     */
    private String readBinaryFile(String offsetHigh, String offsetLow, String responseLength) {
        StringBuffer buf = new StringBuffer();
        buf.append("00B0");
        buf.append(offsetHigh);
        buf.append(offsetLow);
        buf.append(responseLength);
        executeAPDU(buf.toString(), "READ BINARY");
        return recvStr;
    }

    /**
     * After 850F the body holds fileLen, fileId, fileType, a fixed block, recordLen and then 00.
     * The variable fields must keep the widths callers use, such as record length FA and type 01
     * from readTransFile, to match the fixed Lc 0x11.
     */
    private boolean createFile(String fileId, String fileLen, String recordLen, String fileType) {
        StringBuffer buf = new StringBuffer();
        buf.append("80E0");
        buf.append("000011");
        buf.append("850F");
        buf.append(fileLen);
        buf.append(fileId);

        buf.append(fileType);
        buf.append("003633330104000000");
        buf.append(recordLen);
        buf.append("00");
        return executeAPDU(buf.toString(), "CREATE FILE " + fileId);
    }

    /**
     * Like createFile, but the type and record fields are fixed. createUdsmStructures uses it for
     * the card number and serial files.
     */
    private boolean createTransparentFile(String fileId, String fileLen) {
        StringBuffer buf = new StringBuffer();
        buf.append("80E0");
        buf.append("000011");
        buf.append("850F");
        buf.append(fileLen);
        buf.append(fileId);

        buf.append("00000A000005040000000000");
        boolean isCreated = executeAPDU(buf.toString(), "CREATE TRANSPARENT FILE " + fileId);
        return isCreated;
    }

    /**
     * Joins the header text 00D6, 00 and dataLen with the data bytes produced by
     * Utility.getByteArFromString2, a different converter from the header's. arList is also
     * cleared after sending.
     */
    private boolean updateBinaryFile(String dataLen, String commandData, String message) {
        boolean isExecuted = false;
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("00D6");
        sbuf.append("00");
        sbuf.append(dataLen);
        arList.clear();
        arList.add(0, Utility.getByteArFromString(sbuf.toString()));
        arList.add(1, Utility.getByteArFromString2(commandData));
        isExecuted = executeAPDU(Utility.getByteArrayFromArList(arList), message);
        arList.clear();
        return isExecuted;
    }

    /**
     * Only key places 0, 1 and 2 send anything; any other value returns false. For 0 and 1 with
     * iCard_Type 3, the key comes from Utility.GenNewKey(companyKey, atrStr) and is sent as hex
     * text behind 0020 000A 08, and the method returns there. The code after that inner switch,
     * with its fallback keys and the 002A command, runs only for other card types. companyKey and
     * atrStr must be set before the call.
     */
    private boolean verifyKey(int keyPlace, String error) {

        System.out.println("Verify Key #### " + companyKey + "###### " + keyPlace);
        String keyValue = "";
        boolean AppCPIN = false;
        switch (keyPlace) {
        case 0:
        case 1:
            switch (iCard_Type) {
            case 3:
                keyValue = Utility.GenNewKey(companyKey, atrStr);
                System.out.println(keyValue);
                break;
            default:
                if (keyValue.trim().equals("")) {
                    switch (keyPlace) {
                    case 0:
                        keyValue = "2C15E526E93E8A19";
                        break;
                    case 1:
                        keyValue = "1111111111111111";
                        break;
                    }
                }
            }

            // These are the character bytes of keyValue, not parsed hex. Only the 002A command
            // below sends them.
            byte[] keyBytes = keyValue.getBytes();
            switch (iCard_Type) {
            case 3:

                commandBuffer = new StringBuffer();
                commandBuffer.append("0020");
                commandBuffer.append("000A08");
                commandBuffer.append(keyValue);
                // Lc 08 requires keyValue to be 16 hex digits, or CommandAPDU rejects the array.
                AppCPIN = executeAPDU(Utility.getByteArFromString(commandBuffer.toString()), "Verify CHV");
                arList.clear();
                return AppCPIN;

            default:

            }
            commandBuffer = new StringBuffer();
            commandBuffer.append("002A");
            commandBuffer.append("000108");
            arList.clear();
            arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
            arList.add(1, keyBytes);
            arList.add(2, Utility.getByteArFromString("00"));
            AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList), "VERIFY KEY");
            arList.clear();

            return AppCPIN;
        case 2:

            AppCPIN = false;
            // keyValue is still empty here, so this test always passes and the key becomes eight
            // '1' characters. Their 8 character bytes fill Lc 08, and a 00 byte follows.
            if (keyValue.trim().length() <= 8) {
                keyValue = keyValue + "11111111".substring(0, 8);
            }
            byte[] keyByte = keyValue.getBytes();
            commandBuffer = new StringBuffer();
            commandBuffer.append("0020");
            commandBuffer.append("000108");
            arList.clear();
            arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
            arList.add(1, keyByte);
            arList.add(2, Utility.getByteArFromString("00"));
            AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList), "VERIFY CHV");
            arList.clear();

            break;
        }

        return AppCPIN;

    }

    /**
     * To updated fetched personal details.
     * @param fPersonal
     * @param lPersonal
     * @param personalData
     * @return boolean value is true for update success, false for update failed.
     */
    public boolean updatePersonalFile(String fPersonal, String lPersonal, String personalData) {

        // The select result is ignored, and the method returns true whatever the card answers.
        selectFile(fPersonal);

            arList.clear();
            // The header comes from the hex text 00DC00 plus lPersonal, cut or zero-filled to
            // exactly 5 bytes. The data is cut or zero-filled to exactly 239 bytes, so personal
            // data longer than that is truncated.
            arList.add(0, Arrays.copyOfRange(Utility.getByteArFromString("00DC00" + lPersonal), 0, 5));
            arList.add(1, Arrays.copyOfRange(Utility.getByteArFromString2(personalData), 0, 239));
            executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE PERSONAL FILE");
            arList.clear();

        return true;
    }

/**
 * Read card file.
 * @param companyKey
 * @param fPersonal
 * @param lPersonal
 * @return
 */
    public String readPersonalFile(String companyKey, String fPersonal, String lPersonal) {
        // rCardNumber moves the selection to file 0002, so fPersonal is selected again after
        // verification. A failed verifyKey(0) is only printed, and the read still runs.
        selectFile(fPersonal);
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;
        boolean isExecuted = verifyKey(0, "verify key error");
        if (!isExecuted) {
            System.out.println("Security Command Not Satisified");
        }
        // Reads record 1 with P2 04 and Le lPersonal. The text then goes through
        // Utility.getString, and the result is both stored in recvStr and returned.
        selectFile(fPersonal);
        
        commandBuffer = new StringBuffer(readRecord("01", "04", lPersonal));
        recvStr = Utility.getString(recvStr,"");
        System.out.println(recvStr);
        return recvStr;
    }

    

    /**
     * READ RECORD 00B2 with recordNum as P1, P2 04 and recordLen as Le. It returns the trimmed
     * text, while recvByteArr keeps the untrimmed bytes for callers that copy it before the next
     * command.
     */
    private String getResultFromLinearRecord(String recordNum, String recordLen) {
        System.out.println("getResultFromLinearRecord: \t" + recordNum + "\t" + recordLen);
        StringBuffer buf = new StringBuffer();
        buf.append("00B2");
        buf.append(recordNum);
        buf.append("04");
        buf.append(recordLen);
        executeAPDU(buf.toString(), "READ LINEAR " + recordNum + " RECORD");
        System.out.println("recvStr for Linear data read : \t" + recvStr.trim());
        return recvStr.trim();
    }
    
    /**
     * Same four-field layout as getResultFromLinearRecord, but with instruction 00DC and no data
     * part. It returns the trimmed response text.
     */
    private String getResultFromLinearRecordFo(String recordNum, String recordLen) {
        System.out.println("getResultFromLinearRecord: \t" + recordNum + "\t" + recordLen);
        StringBuffer buf = new StringBuffer();
        buf.append("00DC");
        buf.append(recordNum);
        buf.append("04");
        buf.append(recordLen);
        executeAPDU(buf.toString(), "READ LINEAR " + recordNum + " RECORD");
        System.out.println("recvStr for Linear data read : \t" + recvStr.trim());
        return recvStr.trim();
    }

    /**
     * General READ RECORD, with refControl placed as P2.
     */
    private String readRecord(String recordNum, String refControl, String responseLength) {
        StringBuffer buf = new StringBuffer();
        buf.append("00B2");
        buf.append(recordNum);
        buf.append(refControl);
        buf.append(responseLength);
        executeAPDU(buf.toString(), "READ RECORD");
        return recvStr;
    }

    /**
     * To write card wallet.
     * @param companyKey
     * @param fWallet
     * @param lWallet
     * @param rWallet
     * @param tWallet
     * @param commandData
     */
    public String writeWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {

        // Status codes: "666" means the root cannot be selected, "667" key verification failed,
        // "668" 10F0 cannot be selected, "1" the record was written and "-1" the write was
        // refused. The card number becomes atrStr before verifyKey derives the key.
        if (!selectFile("3F00")) {
            return "666";
        }
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;
        boolean isExecuted = verifyKey(0, "verify key error");
        if (!isExecuted) {
            return "667";
        }
        if (!selectFile("10F0")) {
            return "668";
        }
        selectFile(fWallet);
            commandBuffer = new StringBuffer();
            commandBuffer.append(commandData);
            // commandData passes through the buffer unchanged. updateCyclicRecord sends it with
            // rWallet as its length byte, and the fWallet select result above is not checked.
            boolean isUpdated = updateCyclicRecord(rWallet, commandBuffer.toString());

            if (isUpdated) {
                return "1";
            }
        return "-1";
    }

    /**
     * To read wallet data
     * @param companyKey
     * @param fWallet
     * @param lWallet
     * @param rWallet
     * @param tWallet
     * @return
     */
    public String readWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet) {
        // Uses the same guard codes as writeWalletFile. It reads the first record (P2 00) and then
        // 19 more (P2 02, loop 2 to 20), 20 reads in all. With no record longer than 8 characters
        // the result is an empty string.
        StringBuffer respBuffer = new StringBuffer();
        
        if (!selectFile("3F00")) {
            return "666";
        }
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;
        boolean isExecuted = verifyKey(0, "verify key error");
        if (!isExecuted) {
            return "667";
        }
        if (!selectFile("10F0")) {
            return "668";
        }
        selectFile(fWallet);
        recvStr = getFirstResultFromRecord(rWallet);
        // The first record is kept untrimmed and later ones trimmed, each followed by '#'. For
        // example, a first record "ABCDEFGHIJ" with every other record "123" gives "ABCDEFGHIJ#".
        if (recvStr.trim().length() > 8) {
            respBuffer.append(recvStr).append("#");
        }
        for (int i = 2; i <= 20; i++) {
            recvStr = getNextResultFromRecord(rWallet).trim();
            System.out.println(recvStr);
            if (recvStr.trim().length() > 8) {
                respBuffer.append(recvStr).append("#");
            }
        }

        System.out.println("Reading Wallet ## " + fWallet + "\t" + respBuffer.toString());

        return respBuffer.toString();
    }

    /**
     * Header 00DC with P1 00 and P2 03, then recordLen as Lc, then the data converted by
     * Utility.getByteArFromString2. The printed line shows the same fields as text.
     */
    private boolean updateCyclicRecord(String recordLen, String commandData) {

        arList.clear();
        arList.add(0, Utility.getByteArFromString("00DC0003"));
        arList.add(1, Utility.getByteArFromString(recordLen));
        arList.add(2, Utility.getByteArFromString2(commandData));
        System.out.println("00DC0003" + recordLen + commandData);
        return executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE CYCLIC RECORD");
    }

    /**
     * P1 01, P2 00, Le recordLen; readWalletFile sends this once before its loop of next-record
     * reads.
     */
    private String getFirstResultFromRecord(String recordLen) {
        StringBuffer buf = new StringBuffer();
        buf.append("00B2");
        buf.append("0100");
        buf.append(recordLen);
        executeAPDU(buf.toString(), "FETCH 1ST CYCLIC RECORD");
        return recvStr;
    }

    /**
     * P1 01, P2 02. The command is identical on every call, so which record comes back depends on
     * state the card keeps between calls.
     */
    private String getNextResultFromRecord(String recordLen) {
        StringBuffer buf = new StringBuffer();
        buf.append("00B2");
        buf.append("0102");
        buf.append(recordLen);
        executeAPDU(buf.toString(), "FETCH NEXT CYCLIC RECORD");
        return recvStr;
    }

    /**
     * To update a linear record of a wallet file.
     * @param companyKey
     * @param fWallet
     * @param lWallet
     * @param rWallet
     * @param tWallet
     * @param commandData
     * @return
     */
    public boolean updateLinearRecord(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {

        // Returns false at the first failed step: selecting the root, verifying the key or
        // selecting 10F0. tWallet is sent as P1, rWallet as Lc, and commandData is converted with
        // Utility.getByteArFromString2. The fWallet select result is not checked.
        boolean isExecuted = false;
        if (!selectFile("3F00")) {
            return false;
        }
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;


        isExecuted = verifyKey(0, "verify key error");
        if (!isExecuted) {
            return false;
        }
        if (!selectFile("10F0")) {
            return false;
        }

        selectFile(fWallet);
        arList.clear();
        arList.add(0, Utility.getByteArFromString("00DC"));
        arList.add(1, Utility.getByteArFromString(tWallet));
        arList.add(2, Utility.getByteArFromString("04"));
        arList.add(3, Utility.getByteArFromString(rWallet));
        arList.add(4, Utility.getByteArFromString2(commandData));
        isExecuted = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE LINEAR RECORD");

        return isExecuted;
    }

    /**
     * Sets up a blank card in one pass: virginize, initialise the file system, write the CHV
     * files, create and fill the card-number and serial files, change state and verify keys. It
     * then creates the personal file, 10F0, up to five wallets, a bio file, a transaction file and
     * 10F1. Only the 10F1 verification and the final update decide the result; earlier failures do
     * not stop the sequence. Optional files are skipped when their ID is an empty string, and a
     * null ID throws NullPointerException.
     */
    public boolean createUdsmStructures(String companyKey, String cardSerial, String cardNumber, String virginizeKey, String fCardNo, String lCardNo, String fSerialNo, String lSerialNo, String fPersonal, String lPersonal, String fWalletA, String lWalletA, String rWalletA, String tWalletA, String fWalletB, String lWalletB, String rWalletB, String tWalletB,
            String fWalletC, String lWalletC, String rWalletC, String tWalletC, String fWalletD, String lWalletD, String rWalletD, String tWalletD, String fWalletE, String lWalletE, String rWalletE, String tWalletE, String fBio, String lBio, String rBio, String tBio, String transFile, String tfLength, String tfRecordLen, String tfFileType,String feeBalance) {
        boolean isExecuted;
        boolean isPersonalized = false;
        // cardNumber and cardSerial are padded from the arguments, and atrStr starts as the padded
        // number. csUpdateChv1 and verifyKey need both set before any card command.
        setCardStrings('B', cardNumber, cardSerial);
        atrStr = this.cardNumber;
        this.companyKey = companyKey;

        // Virginize and file-system initialisation come first. Then each CHV file (0000, 0900) is
        // selected before its update writes into it.
        csVirginize(virginizeKey);
        csInitFileSystem();
        selectFile("0000");
        csUpdateChv1();

        selectFile("0900");
        // From here on, atrStr holds the value set inside csUpdateChvA. Every later verifyKey and
        // the final updateF1 use it.
        csUpdateChvA();

        if (!selectFile(fCardNo)) {
            createTransparentFile(fCardNo, lCardNo);
            selectFile(fCardNo);
        }

        // With 'K' only cardNumber goes through the padding again; the empty serial argument is
        // ignored.
        setCardStrings('K', this.cardNumber, "");

        updateBinaryFile(lCardNo, this.cardNumber, "WRITE CARD NUMBER FILE");
        // The two verifications that follow use key places 0 and 2. Each result overwrites
        // isExecuted and is never checked.
        csChangeState();
        isExecuted = verifyKey(0, "verify key error");
        isExecuted = verifyKey(2, "verify key error");

        // && short-circuits: if the root cannot be selected, the serial file is neither looked up
        // nor created, but the serial update below still runs on the current selection.
        if (selectFile("3F00") && !selectFile(fSerialNo)) {
            createTransparentFile(fSerialNo, lSerialNo);
            selectFile(fSerialNo);
        }
        setCardStrings('S', "", this.cardSerial);

        updateBinaryFile(lSerialNo, this.cardSerial, "WRITING CARD SERIAL NUMBER");
        if (!selectFile(fPersonal)) {
            csCreatePersonalFile(fPersonal, lPersonal);
            selectFile(fPersonal);
        }

        // The firewall is created from the root only when 10F0 cannot be selected. Each wallet
        // then selects 10F0 again before csCreateWallet.
        if (!selectFile("10F0")) {
            selectFile("3F00");
            csCreateFirewall();
        }
        if (!fWalletA.equalsIgnoreCase("")) {
        	selectFile("10F0");
            csCreateWallet(fWalletA, lWalletA, rWalletA, tWalletA);
        }
        if (!fWalletB.equalsIgnoreCase("")) {
            selectFile("10F0");
            csCreateWallet(fWalletB, lWalletB, rWalletB, tWalletB);
        }
        if (!fWalletC.equalsIgnoreCase("")) {
            selectFile("10F0");
            csCreateWallet(fWalletC, lWalletC, rWalletC, tWalletC);
        }
        if (!fWalletD.equalsIgnoreCase("")) {
            selectFile("10F0");
            csCreateWallet(fWalletD, lWalletD, rWalletD, tWalletD);
        }
        if (!fWalletE.equalsIgnoreCase("")) {
            selectFile("10F0");
            csCreateWallet(fWalletE, lWalletE, rWalletE, tWalletE);
        }
        // The bio file is created under the root, not under 10F0.
        if (!fBio.equalsIgnoreCase("")) {
        	 csCreateBio(fBio, lBio, rBio, tBio);
        }
        if (!transFile.equalsIgnoreCase("")) {
            selectFile("10F0");
            csCreateWallet(transFile, tfLength, tfRecordLen, tfFileType);
        }
        // Reads the card number back from file 0002 for the 10F1 key. atrStr meanwhile still holds
        // the value from csUpdateChvA.
        String cardNo = rCardNumber();
        // A missing 10F1 is created, and the result of csCreateF1 is ignored here. An existing
        // 10F1 needs verifyKey(0) to pass, or the method returns false.
        if (!selectFile("10F1")) {
            csCreateF1();
        } else {
            isExecuted = verifyKey(0, "verify key error");
            if (!isExecuted) {
                return false;
            }
        }

        System.out.println("Update Binary ###" + cardNo);
        // A second key is derived from a fixed constant and the card number read back. updateF1
        // stores its first 8 character bytes with the first 8 of atrStr, and that status is the
        // method's result.
        byte[] newGenKey2 = Utility.GenNewKey("584E594C4341434B", cardNo).getBytes();
        isPersonalized = updateF1(newGenKey2, atrStr.getBytes());

        return isPersonalized;
    }

    /**
     * Reads the wallet, which runs its own guards, then writes data through writeWalletFile in
     * both branches. The 100-character threshold only decides whether the inputs are printed. The
     * write status is dropped, and the method returns an empty string.
     */
    public String updateFeeUdsm(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String type, String feeAmount, String data){
    	String val = readWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet);
    	System.out.println("Value Length" + val.length());
    	if(val.length()>100){
    		writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet, data);
    	}else{
    		 System.out.println(companyKey+"\n"+fWallet+"\n"+lWallet+"\n"+rWallet+"\n"+tWallet+"\n"+data);
    		 writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet, data);
    	 }
    return "";
    }

    /**
     * To get the card finger print details.
     * @param type : R or W to read or write.
     * @param fingerVO : VO data to write card.
     * @param fingerVOArr : VO array data to get from card.
     * @param fWallet : file name
     * @param lenWallet :
     * @return
     */
    public FingerPrintVO cardFingerPrintRW(char type, FingerPrintVO fingerVO, ArrayList<FingerPrintVO> fingerVOArr, String fWallet, String lenWallet) {
    	
        // A fixed companyKey replaces any value set by earlier calls, and the card number read
        // below becomes atrStr.
        try {
            String cardNo = "";
            selectFile("3F00");
            companyKey = "6770776585828977";
            
        	cardNo = rCardNumber();
			System.out.println(cardNo);
			atrStr = cardNo;

             selectFile("3F00");
             selectFile("10F0");
            ArrayList<byte[]> allImages = new ArrayList<byte[]>();
            // A failed verification is only printed, and the record commands are still sent.
            if (!verifyKey(0, "verify key error")) {

                System.out.println("Security Command Not Satisified");
            }

            selectFile(fWallet);
            byte[] result1;
            byte[] result2 = null;
            int recordNum1, recordNum2;
            // Any type other than 'R' or 'W' does nothing after selection and returns fingerVO as
            // passed.
            switch (type) {
            case 'R':
                StringBuffer buf = new StringBuffer();
                try {
                	// each template is stored in two consecutive records of 200 bytes
                	for(int i=0;i<9;i+=2) {
                				// i runs 0, 2, 4, 6, 8, so the pairs are records 1-2, 3-4, 5-6,
                				// 7-8 and 9-10. Numbers below 10 get a leading 0, giving "01"
                				// through "10".
                				recordNum1 = i+1;
                				recordNum2 = i+2;
                				String rnm="";
                				if(recordNum1<10){
                					rnm="0"+recordNum1;
                				}else if(recordNum1>=10){
                					rnm = ""+recordNum1;
                				}
                				getResultFromLinearRecord(rnm, lenWallet);
                				// recvByteArr must be captured now, because the next command
                				// replaces it with a new array.
                				result1 = recvByteArr;
                				 System.out.println("\n result1: \n");
                				 for(int j=0;j<result1.length;j++) {
                					 System.out.print(byteToHex(result1[j]));
                				 }
                				 
                				 if(recordNum2<10){
                					rnm="0"+recordNum2;
                				 }else if(recordNum2>=10){
                					rnm = ""+recordNum2;
                				 }
                				 
                				getResultFromLinearRecord(rnm, lenWallet); 
                				result2 = recvByteArr;
                				System.out.println("\n result2: \n");
                				for(int j=0;j<result2.length;j++) {
	               					 System.out.print(byteToHex(result2[j]));
	               				} 
                				
		                   	    try{
		                   		// A pair counts only when its first record returned more than 50
		                   		// bytes, so empty reads are skipped. A short result2 is
		                   		// zero-filled by getFingerVOFromCard.
		                   		if(result1.length>50){
		                    	    allImages.add(getFingerVOFromCard(result1, result2));
		                   		}
		                   	    }catch(NullPointerException npe){
		                   	    npe.printStackTrace();
		                   	    }
                	}
				} catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
                // fingerVO must be non-null. Otherwise the NullPointerException here reaches the
                // outer catch and the collected templates are lost.
                fingerVO.setAllImages(allImages);
                break;
            case 'W':
                // recordNum counts records already written, and each template uses two. The loop
                // stops once recordNum passes 8, so templates 1-5 go to records 01-02, 03-04,
                // 05-06, 07-08 and 09-10, and any further entries are ignored.
                int recordNum = 0;
                for (int i = 0; i < fingerVOArr.size() && recordNum <= 8; i++) {

                    // fingerVO is reassigned, so the method returns the last template written
                    // rather than the argument.
                    fingerVO = fingerVOArr.get(i);

                    byte[] test = fingerVO.getImage();
                    for(int j=0;j<test.length;j++) 
                        System.out.print(byteToHex(test[j])); 

                      String rnm = "";
                        
                      if(++recordNum<10){
                      rnm = "0"+recordNum;
                      }else if(recordNum>=10){
                      rnm = ""+recordNum;
                      }
                        // The first half holds image bytes 0-199, the image type cut or padded to
                        // 2 characters, and part marker 1.
                        boolean isSaved = updateFingerImageLinearRecord(""+rnm, lenWallet, Utility.getSubString(Utility.getStringPadRight(fingerVO.getImageType(), " ", 2), 0, 2), "1",Arrays.copyOfRange(fingerVO.getImage(),0,200));
                     

                        if(++recordNum<10){
                    rnm = "0"+recordNum;
                        }else if(recordNum>=10){
                        rnm = ""+recordNum;
                        }
                       // The second half holds bytes 200-399. copyOfRange throws when the image is
                       // shorter than 200 bytes, and the outer catch then ends the remaining
                       // writes. Between 200 and 400 bytes the tail is zero-filled. setSaved
                       // records only this second status.
                       isSaved = updateFingerImageLinearRecord(""+rnm, lenWallet, Utility.getSubString(Utility.getStringPadRight(fingerVO.getImageType(), " ", 2), 0, 2), "2",Arrays.copyOfRange(fingerVO.getImage(),200,400));
                        fingerVO.setSaved(isSaved);
                        System.out.println("FpW######## \t" + recordNum + "\t" + i);
                                           }

                break;
            }

        } catch (Exception ce) {
            ce.printStackTrace();
        }

        return fingerVO;
    }

    /**
     * Byte to Hexa decimal conversion for print.
     * @param b
     * @return
     */
    public static String byteToHex(byte b) {
        // Masking to 0-255 makes negative bytes print correctly; for example, (byte)-1 becomes ff.
        // No leading zero is added, so 10 prints as a.
        int i = b & 0xFF;
        return Integer.toHexString(i);
    }

    /**
     * Parts in order: 00DC, recordNum as P1, P2 04, recordLen as Lc, the image bytes, then
     * fingerType and fingerImageNumber converted with Utility.getByteArFromString2. CommandAPDU
     * checks the Lc taken from recordLen against the bytes that follow it.
     */
    private boolean updateFingerImageLinearRecord(String recordNum, String recordLen, String fingerType, String fingerImageNumber, byte[] fingerImage) {
        boolean b = false;

        arList.clear();
        arList.add(0, Utility.getByteArFromString("00DC"));
        arList.add(1, Utility.getByteArFromString(recordNum));
        
        arList.add(2, Utility.getByteArFromString("04"));
        
        arList.add(3, Utility.getByteArFromString(recordLen));
        arList.add(4, fingerImage);
        arList.add(5, Utility.getByteArFromString2(fingerType));
        arList.add(6, Utility.getByteArFromString2(fingerImageNumber));
        
        b = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE LINEAR RECORD");
        System.out.println("updateFingerImageLinearRecord: \t" + b);
        return b;
    }

    /**
     * Same layout without the type and part fields. cardTransactionsRW uses it with Lc FA for text
     * padded to 250 characters.
     */
    private boolean updateLinearRecord(String recordNum, String recordLen, String data) {
        boolean b = false;

        arList.clear();
        arList.add(0, Utility.getByteArFromString("00DC"));
        arList.add(1, Utility.getByteArFromString(recordNum));
       
        arList.add(2, Utility.getByteArFromString("04"));
       
        arList.add(3, Utility.getByteArFromString(recordLen));
        arList.add(4, Utility.getByteArFromString2(data));
        
        b = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE LINEAR RECORD");
        System.out.println("updateLinearRecord: \t" + b);
        return b;
    }

    /**
     * Joins the first 200 bytes of each record into one 400-byte template. copyOfRange zero-fills
     * a record shorter than 200 bytes and throws NullPointerException for a null array, which
     * callers catch.
     */
    private byte[] getFingerVOFromCard(byte[] recvByteArr1, byte[] recvByteArr2) {
       
        ArrayList<byte[]> fingerImageParts = new ArrayList<byte[]>();

        fingerImageParts.add(0, Arrays.copyOfRange(recvByteArr1,0,200));
        fingerImageParts.add(1, Arrays.copyOfRange(recvByteArr2,0,200));
        return Utility.getByteArrayFromArList(fingerImageParts);
    }

    /**
     * To match a captured template against the templates read from the chip.
     * @param capturedImage
     * @return true if any chip template matches
     */
    public boolean isImageDistinct(byte[] capturedImage, ArrayList<byte[]> chipImages) {
        boolean isCaptured = false;
        int capturedNumber = 0;
        boolean isMatched = false;
        System.out.println("Device Init ###");

        try {

            // jfpLib is null on every call after the first, because the finally block closes and
            // clears it. If construction fails here, the loop below throws NullPointerException,
            // which the outer catch handles, and the result is false.
            if (jfpLib == null) {
                try {
                    System.out.println("jfpLib Nullable Loading");
                    jfpLib = new JFPLib();

                    System.out.println("jfpLib Not Nullable Loaded");
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
            }
           

            byte[] master = capturedImage;

            System.out.println("Match Init ###");

            for (int i = 0; i < chipImages.size(); i++) {

                // Each chip template is compared with the captured one at L7_HIGH, and a return of
                // 0 counts as a match. The loop does not stop at the first match.
                if (jfpLib.matchForVerification(chipImages.get(i), master, FDxSecurityLevel.L7_HIGH) == 0) {

                    capturedNumber++;
                    isMatched = true;
                }
            }
        } catch (Exception ex) {

            // Any failure, including a null chipImages list, ends the loop early. Matches found
            // before it still make the method return true.
            ex.printStackTrace();

        } finally {
            // Closing here means each call uses a fresh matcher.
            if (jfpLib != null)
                jfpLib.close();
            jfpLib = null;
        }

        return isMatched;
    }

    /**
     * API to get the creating and reading trans files.
     * @param companyKey
     * @param fTrans
     * @param lTrans
     * @return
     */
    public String readTransFile(String companyKey, String fTrans, String lTrans) {
        // Sets companyKey and atrStr, selects the path and verifies; a failed verification is only
        // printed.
        selectFile("3F00");
        this.companyKey = companyKey;
        String cardNo = rCardNumber();
        atrStr = cardNo;
        selectFile("10F0");
        boolean isExecuted = verifyKey(0, "verify key error");
        if (!isExecuted) {
            System.out.println("Security Command Not Satisified");
        }
        
        // If fTrans cannot be selected, the path is selected and verified again. The file is then
        // created with record length FA and type 01 and selected.
        boolean isFile = selectFile(fTrans);
        System.out.println("fTrans:: "+isFile);
        if(isFile==false){
        		selectFile("3F00");
        		selectFile("10F0");
        		 isExecuted = verifyKey(0, "verify key error");
        		 if (!isExecuted) {
        		     System.out.println("Security Command Not Satisified");
        		 }
        boolean isCreated = createFile(fTrans, lTrans, "FA", "01");//7D0-2000 0BB8- 3000
        selectFile(fTrans);
        System.out.println(isCreated);
        
        	}
       
        // cardTransactionsRW repeats the setup and reads records 01-10, then returns an empty
        // string. This method instead returns recvStr as the last of those reads left it, the raw
        // text of record 10.
        readTxnFile(companyKey, fTrans, lTrans);

        return recvStr;
    }

    private String readTxnFile(String companyKey, String fTrans, String lTrans) {
        // The record length passed down is the fixed FA, not lTrans.
        String response = cardTransactionsRW('R', fTrans, "FA");
        System.out.println(response);
        return response;
    }


    /**
     * To read or write in a card FIB.
     * @param type
     * @param fWallet
     * @param lenWallet
     * @return
     */
    public String cardTransactionsRW(char type, String fWallet, String lenWallet) {
        // Same setup as cardFingerPrintRW: a fixed companyKey, the card number as atrStr, the path
        // 3F00/10F0, a verification whose failure is only printed, and then fWallet.
        try {
            companyKey = "6770776585828977";
         
        	String	cardNo = rCardNumber();

			System.out.println(cardNo);
			atrStr = cardNo;

            selectFile("3F00");
            selectFile("10F0");
            ArrayList<byte[]> allImages = new ArrayList<byte[]>();
            if (!verifyKey(0, "verify key error")) {

                System.out.println("Security Command Not Satisified");
            }

            selectFile(fWallet);
            byte[] result1;
            byte[] result2 = null;

            int recordNum1, recordNum2;
            switch (type) {
            // 'R' reads records 01-10 in pairs exactly as cardFingerPrintRW does and gathers
            // 400-byte blocks in allImages. The list stays local, and the last record's data
            // remains in recvStr and recvByteArr.
            case 'R':
                StringBuffer buf = new StringBuffer();
                try {
                    for(int i=0;i<9;i+=2) {
                    recordNum1 = i+1;
                    recordNum2 = i+2;
                    String rnm="";
                    if(recordNum1<10){
                        rnm="0"+recordNum1;
                    }else if(recordNum1>=10){
                        rnm = ""+recordNum1;
                    }
                    getResultFromLinearRecord(rnm, lenWallet);
                    result1 = recvByteArr;
                       System.out.println("\n result1: \n");
                       for(int j=0;j<result1.length;j++) {
                         System.out.print(byteToHex(result1[j]));
                       }
                     
                     if(recordNum2<10){
                        rnm="0"+recordNum2;
                     }else if(recordNum2>=10){
                        rnm = ""+recordNum2;
                     }
                     
                    getResultFromLinearRecord(rnm, lenWallet); 
                    result2 = recvByteArr;
                    System.out.println("\n result2: \n");
                    for(int j=0;j<result2.length;j++) {
                        System.out.print(byteToHex(result2[j]));
                    } 
                    
                    try{
                    if(result1.length>50){
                        allImages.add(getFingerVOFromCard(result1, result2));
                    }
                    }catch(NullPointerException npe){
                    npe.printStackTrace();
                    }
                    }
                   
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                 break;
            // 'W' writes only record 01: fixed text padded with spaces to 250 characters, which
            // matches the FA (250) length byte.
            case 'W':
                  int recordNum = 1;
                  String sampleData[] = { "6660|0000000034903005|38104|val3|5|NO|2014-08-13|2014-08-30|10|165.00,Rice*Kgs*364454+Legumes*kg*364455+b1Oil*Lts*364456+b1veg*count*364457+Dry Milk*gms*364458+Millet*kg*364459|VALUE" };
				for (int i = 0; i < sampleData.length; i++) {
					
					System.out.println(sampleData[i]);
					String rnm = "";
					if (recordNum < 10) {
						rnm = "0" + recordNum;
					}	else if (recordNum >= 10) {
						rnm = "" + recordNum;
					}
					updateLinearRecord(rnm,"FA",Utility.getStringPadRight(sampleData[i], " ", 250));
				}	
                break;
            }

        } catch (Exception ce) {
            ce.printStackTrace();
        }

        return "";
    }
    
    /**
     * After the same setup, reads records 01-09; i stops at 8, so "0" plus one digit is always two
     * characters. It keeps the raw bytes of records whose trimmed text exceeds 20 characters,
     * prints only their count and returns an empty string.
     */
    public String cardTransactionsW(char type, String fWallet, String lenWallet,String data) {
        try {
            companyKey = "6770776585828977";
         
        	String	cardNo = rCardNumber();

			System.out.println(cardNo);
			atrStr = cardNo;

            selectFile("3F00");
            selectFile("10F0");
            ArrayList<byte[]> allImages = new ArrayList<byte[]>();
            if (!verifyKey(0, "verify key error")) {

                System.out.println("Security Command Not Satisified");
            }

            selectFile(fWallet);
            byte[] result1;

            int recordNum1;
                StringBuffer buf = new StringBuffer();
                try {
                    for(int i=0;i<9;i++) {
                    recordNum1 = i+1;
                    String rnm="";
                        rnm="0"+recordNum1;
                    String recvStr2= getResultFromLinearRecord(rnm, lenWallet);
                    result1 = recvByteArr;
                    if(recvStr2.length()>20)
                        allImages.add(result1);
              }
               System.out.println("###############\t "+allImages.size()+ "#######");
                }catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                
                  
       }catch (Exception ce) {
            ce.printStackTrace();
        }

        return "";
    }

    /**
     * After the usual setup, reads records 01-09 and joins every record whose trimmed text exceeds
     * 20 characters, each followed by '&'. For example, long records 01 and 03 with the rest empty
     * give "rec1&rec3&". An empty result means no record qualified or setup threw.
     */
    public String cardTransactionsR(char type, String fWallet, String lenWallet) {
        
        String readData = "";
        StringBuffer sbuf = new StringBuffer();
        try {
            companyKey = "6770776585828977";
            atrStr = rCardNumber();

            selectFile("3F00");
            selectFile("10F0");
            ArrayList<byte[]> allImages = new ArrayList<byte[]>();
            if (!verifyKey(0, "verify key error")) {

                System.out.println("Security Command Not Satisified");
            }

            selectFile(fWallet);

            int recordNum1;
                try {
                    for(int i=0;i<9;i++) {
                    recordNum1 = i+1;
                    
                    String rnm="";
                        rnm="0"+recordNum1;
                     readData= getResultFromLinearRecord(rnm, lenWallet);
                     
                    // The kept text is decoded again from recvByteArr as ASCII and left untrimmed,
                    // so trailing padding remains.
                    if(readData.length()>20){
                    	 recvStr = new String(recvByteArr,"ASCII");
                    	sbuf.append(recvStr).append("&");
                    }
                    
                    
              }
               
                }catch (NullPointerException npe) {
                        npe.printStackTrace();
                       
                }
                
       }catch (Exception ce) {
            ce.printStackTrace();
        }

        return sbuf.toString();
    }




}
