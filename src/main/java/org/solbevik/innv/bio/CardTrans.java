package org.solbevik.innv.bio;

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
 * One reader session per instance. Every APDU helper writes the shared recvStr, recvByteArr,
 * commandBuffer and arList, so each call replaces the last response, and calls must not
 * interleave.
 */
public class CardTrans {
	private Card card;
	private CardTerminal cardTerminal;
	private TerminalFactory terminalFactory;
	private CardChannel cardChannel;
	private List<CardTerminal> cardTerminals;
	private CommandAPDU commandAPDU;
	private ResponseAPDU responseAPDU;
	private ATR atr;
	private Iterator iterator;
	private String atrStr;

	/**
	 * Always 3 here, since nothing in this class assigns it. 3 makes verifyKey derive its key with
	 * GenNewKey and send VERIFY with P2 0A. A value of 0 or less would make read2FE2 and
	 * cardSerialR return "" without talking to the card.
	 */
	private int iCard_Type = 3;

	private String recvStr;
	private byte[] recvByteArr;
	private String cardNumber;
	private String cardSerial;
	private String virginizeKey;
	private String companyKey;
	private StringBuffer commandBuffer = new StringBuffer();
	private ArrayList<byte[]> arList;

	/**
	 * Returns true when at least one reader is listed. cardTerminal ends as the last listed reader
	 * because each pass overwrites it. With an empty list it keeps its previous value, null on the
	 * first call, so cardConnect needs a reader found here first.
	 */
	public boolean connectTerminal() {
		boolean isTerminalConnected = false;
		terminalFactory = TerminalFactory.getDefault();
		try {
			cardTerminals = TerminalFactory.getDefault()
					.terminals().list();
			iterator = cardTerminals.iterator();

			// arList is created only here, so every method that builds commands through arList
			// needs this call to have run.
			arList = new ArrayList<byte[]>();

			if (!cardTerminals.isEmpty()) {
				System.out.println(" terminal List is NOT empty ############");
				isTerminalConnected = true;
			}
			while (iterator.hasNext()) {
				String terminalStr = iterator.next().toString(); // Returns the
																	// name of
																	// this
																	// terminal.
				System.out.println(" iterator :  " + terminalStr);
				// The name is looked up again after the "PC/SC terminal" prefix of toString() is
				// stripped.
				cardTerminal = terminalFactory.terminals().getTerminal(
						terminalStr.replaceFirst("PC/SC terminal", "").trim());
			}
		} catch (CardException cardException) {
			isTerminalConnected = false;
		}
		return isTerminalConnected;
	}

	/**
	 * Connects with protocol T=0 and returns false when no card is present or the connect fails.
	 * Both file reads run before it returns, and their failures are ignored.
	 */
	public boolean cardConnect() {
		boolean connected = false;
		try {
			if (cardTerminal.isCardPresent()) {
				card = cardTerminal.connect("T=0");
				atr = card.getATR();
				cardChannel = card.getBasicChannel();
				connected = true;
				// setCardStrings takes the key first, so the 16 bytes from file 0002 become
				// cardNumber and the 10 bytes from 2FE2 become cardSerial.
				setCardStrings('B', cardSerialR(),read2FE2());
			}

		} catch (CardException ce) {
			ce.printStackTrace();
		}
		return connected;
	}

	/**
	 * Selects MF 3F00, then EF 2FE2, then reads 0x0A = 10 bytes from offset 0. Returns "" when a
	 * select fails. A failed read returns whatever data that READ BINARY left in recvStr.
	 */
	private String read2FE2() {
		if (iCard_Type <= 0)
			return "";
		else {
			try {
				if (!selectFile("3F00")) {
					return "";
				} else if (!selectFile("2FE2")) {
					return "";
				} else {
					readBinaryFile("00", "00", "0A");
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
		return recvStr;
	}

	/**
	 * Same as read2FE2, but reads EF 0002 with 0x10 = 16 bytes.
	 */
	private String cardSerialR() {
		if (iCard_Type <= 0)
			return "";
		else {
			try {
				if (!selectFile("3F00")) {
					return "";
				} else if (!selectFile("0002")) {
					return "";
				} else {
					readBinaryFile("00", "00", "10");
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
		return recvStr;
	}

	public boolean cardDisconnect() {
		try {
			card.disconnect(false);
			return true;
		} catch (CardException e) {
			return false;
		}
	}

	/**
	 * Sends 00 A4 00 00 02 plus the ID, so fileId must be exactly 4 hex digits to match Lc 02.
	 * True only on status 9000. Callers treat false as "file absent" and create the file.
	 */
	public boolean selectFile(String fileId) {
		StringBuffer buf = new StringBuffer();
		buf.append("00A4"); // Select File
		buf.append("000002");
		buf.append(fileId); // File ID eg: 2FE2
		return executeAPDU(buf.toString(), "SELECT FILE " + fileId);
	}

	
	
	/**
	 * commandData is a hex string. Response data is decoded into recvStr with the platform default
	 * charset. Status other than 9000 returns false but still sets recvStr. On CardException
	 * recvStr and recvByteArr are empty, because they are reset before transmit.
	 */
	private boolean executeAPDU(String commandData, String message) {
		System.out.println("Command Data ##  " + commandData + "\t ## Message \t" + message);
		boolean isExecuted = false;
		try {
			commandAPDU = new CommandAPDU(
					Utility.getByteArFromString(commandData));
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
	 * Same rules as the hex overload. Used where hex header fields are joined with raw byte
	 * fields.
	 */
	private boolean executeAPDU(byte[] commandData, String message) {
		System.out.println("Command Data ## Array Type " + "\t ## Message \t"+ message);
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
	 * 'B' sets both values, 'K' only cardNumber, 'S' only cardSerial, and any other char does
	 * nothing. Left-pads with "0" to 16 and 10 characters.
	 */
	private void setCardStrings(char setType, String cardKey, String cardSerial) {
		switch (setType) {
		case 'B':
			cardNumber = Utility.getStringPadLeft(cardKey, "0", 16);
			this.cardSerial = Utility.getStringPadLeft(cardSerial, "0",10);
			break;
		case 'K':
			cardNumber = Utility.getStringPadLeft(cardKey, "0", 16);
			System.out.println("###");
			break;
		case 'S':
			this.cardSerial = Utility.getStringPadLeft(cardSerial, "0",10);
			break;
		}
	}

	
	/**
	 * Lc 08 means virginizeKey must be 16 hex digits (8 bytes).
	 */
	public boolean virginizeCard(String virginizeKey) {
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class : Virginasize
		commandBuffer.append("2E"); // Instruction : Virginize
		commandBuffer.append("0000"); // Priviledge and reserved
		commandBuffer.append("08"); // Data length 8
		commandBuffer.append(virginizeKey);
		boolean isExecuted = executeAPDU(commandBuffer.toString()," VIRGINIZE ");
		return isExecuted;
	}
	
	
	
	/**
	 * Runs the personalization steps in a fixed order. atrStr and companyKey set here feed every
	 * later key derivation. Results of most steps are not checked. The return is false only when
	 * 10F1 already exists and key 0 fails; otherwise it is the result of the final 10F1 update. An
	 * empty wallet or bio file ID skips that file.
	 */
	public boolean createStructures(String companyKey, String cardSerial, String cardNumber,
			                 String virginizeKey, String fCardNo,String lCardNo, String fSerialNo, String lSerialNo, 
			                 String fPersonal, String lPersonal,	
			                 String fWalletA, String lWalletA, String rWalletA, String tWalletA,
			                 String fWalletB, String lWalletB, String rWalletB, String tWalletB, 
			                 String fWalletC, String lWalletC, String rWalletC, String tWalletC,
			                 String fWalletD, String lWalletD, String rWalletD, String tWalletD, 
			                 String fWalletE, String lWalletE, String rWalletE, String tWalletE,
			                 String fBio, String lBio, String rBio, String tBio) {

		boolean isPersonalized = false;
		setCardStrings('B',cardNumber, cardSerial);
		// atrStr starts as the padded card number. csUpdateChvA replaces it, and verifyKey reads
		// it, so this must come before steps 6 and 9.
		atrStr = this.cardNumber;
		this.companyKey = companyKey;

		// 1. Virginize
		csVirginize(virginizeKey);
		// 2. Init File System
		csInitFileSystem();
		// 3. Select MF
		selectFile("0000");
		// 4. Update CHV1
		csUpdateChv1();
		// 5. Select DF41 ADF
		selectFile("0900");
		// 6. Update ChvA
		csUpdateChvA();
		// 7.1 CREATE FILE CARD NO
		if (!selectFile(fCardNo)) {
			createTransparentFile(fCardNo, lCardNo);
			selectFile(fCardNo);
		}
		// 7.2 Write Card Number
		setCardStrings('K',this.cardNumber,"");
		
		// lCardNo lands in P2 of the UPDATE BINARY header.
		updateBinaryFile(lCardNo, this.cardNumber, "WRITE CARD NUMBER FILE");
		// 8. ChangeCardStateFromPer2Op
		csChangeState();
		// 9. Authenticate With Terminal
		boolean b;
		// Both results go into b and are not checked, so the later steps run either way.
		b = verifyKey(0, "verify key error");
		b = verifyKey(2, "verify key error");
		// 10. WRITE SERIAL NO FILE
		// 10.1 SELECT MF
		if (selectFile("3F00")) {
			// 10.2 CREARTE SRL_NO_FILE IN MF
			if (!selectFile(fSerialNo)) {
				createTransparentFile(fSerialNo, lSerialNo);
				selectFile(fSerialNo);
			}
		}
		setCardStrings('S',"",this.cardSerial);
		
		// 10.3 WRITE SRL_NO IN SN FILE
		updateBinaryFile(lSerialNo, this.cardSerial,"WRITING CARD SERIAL NUMBER");
		
		// 11. CREATE PERSONAL FILE IMEDIATE UNDER MF
		if (!selectFile(fPersonal)) {
			csCreatePersonalFile(fPersonal,lPersonal);
			selectFile(fPersonal);
		}
		// 12. CREATE AN ADF10F0 IN OP STATE
		if (!selectFile("10F0")) {
			selectFile("3F00");
			csCreateFirewall();
		}
		
		// 13.1 WALLET FILE CREATION
		if (!fWalletA.equalsIgnoreCase("")) {
			csCreateWallet(fWalletA, lWalletA, rWalletA, tWalletA);
		}
		if (!fWalletB.equalsIgnoreCase("")) {
			csCreateWallet(fWalletB, lWalletB, rWalletB, tWalletB);
		}
		if (!fWalletC.equalsIgnoreCase("")) {
			csCreateWallet(fWalletC, lWalletC, rWalletC, tWalletC);
		}
		if (!fWalletD.equalsIgnoreCase("")) {
			csCreateWallet(fWalletD, lWalletD, rWalletD, tWalletD);
		}
		if (!fWalletE.equalsIgnoreCase("")) {
			csCreateWallet(fWalletE, lWalletE, rWalletE, tWalletE);
		}
		//creating bio
		if (!fBio.equalsIgnoreCase("")) {
			csCreateBio(fBio, lBio, rBio, tBio);
		}

		// Read back from file 0002. It seeds the key written into 10F1.
		String cardNo = rCardNumber();
		// 14. CREATE AMD WRITE AN AS INITIAL KEY FILE
		if (!selectFile("10F1")) {
			csCreateF1();
		} else {
			// Verify
			if (!verifyKey(0, "verify key error")) {
				return false;
			}
		}

		// updateF1 keeps 8 bytes of each array. Arrays.copyOfRange pads a shorter source with zero
		// bytes, so a 5-byte atrStr gains 3 zero bytes.
		byte[] newGenKey2 = Utility.GenNewKey("584E594C4341434B", cardNo).getBytes();
		isPersonalized = updateF1(newGenKey2, atrStr.getBytes());

		return isPersonalized;
	}

	private boolean csVirginize(String virginizeKey) {
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class : Virginize
		commandBuffer.append("2E"); // Instruction : Virginize
		commandBuffer.append("0000"); // Priviledge and reserved
		commandBuffer.append("08"); // Data length 8

		commandBuffer.append(virginizeKey);
		return executeAPDU(commandBuffer.toString(), " VIRGINIZE ");
	}

	/**
	 * Lc 08, then an 8-byte constant, then a trailing 00.
	 */
	private boolean csInitFileSystem() {
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // CLASS
		commandBuffer.append("5C"); // INSTRUCTION
		commandBuffer.append("00"); // P1
		commandBuffer.append("0A"); // P2

		// 08 length of key, key, trailing 00
		commandBuffer.append("08");
		commandBuffer.append("E26E55CB7F9F41F4");
		commandBuffer.append("00");
		return executeAPDU(commandBuffer.toString(), "INITIALIZE FILE SYSTEM");
	}

	/**
	 * Lc 0x17 = 23 bytes = 3 + 8 + 2 from the buffer, + 8 from atrStr + 2 from "0303". So atrStr
	 * must be 16 hex digits here.
	 */
	private boolean csUpdateChv1() {
		commandBuffer = new StringBuffer();
		commandBuffer.append("00"); // 00 class
		commandBuffer.append("D6"); // UPDATE FILE INSTRUCTION
		commandBuffer.append("0000"); // P1, P2 reference 0000 is MF
		commandBuffer.append("17"); // Length of data
		// 0101 first is cryptographic scheme and blocking, second one is number
		// of key
		commandBuffer.append("010000");
		// 88 length of key, 3131313131313131 key, 0B03 Counter bits how many
		// times a wrong key gives an error, 0303 byte 1 how many access is free
		// to read, byte 2 bow many accesses free to write/erase/update
		commandBuffer.append("3131313131313131").append("0303");

		arList.clear();
		arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
		arList.add(1, Utility.getByteArFromString(atrStr));
		arList.add(2, Utility.getByteArFromString("0303"));
		return executeAPDU(Utility.getByteArrayFromArList(arList), "CHV1 UPDATE BINARY");
	}

	/**
	 * Replaces atrStr for good. Every later verifyKey derives its key from the combined value.
	 */
	private boolean csUpdateChvA() {
		// Concatinating Atrstr and CardNo
		atrStr = Utility.getString2(atrStr, cardNumber);
		// Generating Key
		String newGenKeyStr = Utility.GenNewKey(companyKey, atrStr);
		commandBuffer = new StringBuffer();
		commandBuffer.append("00"); // 00 class
		commandBuffer.append("D6"); // UPDATE FILE INSTRUCTION
		commandBuffer.append("0000"); // P1, P2 reference 0000 is MF
		commandBuffer.append("17"); // Length of data
		// 0101 first is cryptographic scheme and blocking, second one is number of key
		commandBuffer.append("010000");

		arList.clear();
		arList.add(0,Utility.getByteArFromString(commandBuffer.toString()));
		arList.add(1, Utility.getByteArFromString(newGenKeyStr)); // 88 length of key, 3131313131313131 key
		arList.add(2, Utility.getByteArFromString("0303")); // 0B03 Counter bits how many times a wrong key gives an error, 0303 byte 1 how many access is free to read, byte 2 bow many accesses free to write/erase/update
		arList.add(3,Utility.getByteArFromString(Utility.getStringPadLeft("0", "0",16))); // DF number
		arList.add(4, Utility.getByteArFromString("030300")); // Care Access, eternal, internal, erase conditions
		return executeAPDU(Utility.getByteArrayFromArList(arList),"UPDATE CHVA FILE");
	}

	/**
	 * Two CHANGE STATE commands, P2 00 then 01. The first result is ignored and only the second is
	 * returned.
	 */
	private boolean csChangeState() {
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class
		commandBuffer.append("5E"); // Instruction Change State
		commandBuffer.append("0000"); // 00 for pre personalization, 01 for operation
		commandBuffer.append("00"); // Data Length
		executeAPDU(commandBuffer.toString(),"CHANGE CARD STATE FROM PRE-PER TO PER STATE");

		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class
		commandBuffer.append("5E"); // Instruction Change State
		commandBuffer.append("0001"); // 00 for pre personalization, 01 for operation
		commandBuffer.append("00"); // Data Length
		return executeAPDU(commandBuffer.toString(),"CHANGE CARD STATE FROM PER STATE TO OP STATE");
	}

	/**
	 * fileLen appears twice, and it and fileId must each be 4 hex digits to keep the 0x11 data
	 * block size.
	 */
	private boolean csCreatePersonalFile(String fileId,String fileLen) {
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class
		commandBuffer.append("E0"); // Create File
		commandBuffer.append("0000"); // Priviledge and Reserved Bits
		commandBuffer.append("11"); // Length of Data Block
		commandBuffer.append("85"); // Tag for File Control Parameters
		commandBuffer.append("0F"); // Length of data
		commandBuffer.append(fileLen); // Length of File to create eg 0140
		commandBuffer.append(fileId); // File ID eg 5F11
		commandBuffer.append("01"); // Type of File Binary Elementary File
		commandBuffer.append("0033333301040000"); // Access Conditions
		commandBuffer.append(fileLen); // Length of File to create eg 0140
		commandBuffer.append("00");
		return executeAPDU(commandBuffer.toString(),"CREATE PERSONAL FILE");
	}

	/**
	 * The return reflects only the CREATE. The select and key verification that follow are not
	 * checked.
	 */
	private boolean csCreateFirewall() {
		boolean isExecuted=false;
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class
		commandBuffer.append("E0"); // Instruction Create File
		commandBuffer.append("0000"); // Priviledge and reserved bits
		commandBuffer.append("11"); // Length of Data Block, 11 bytes
		commandBuffer.append("85"); // Tag for File Control Parameters
		commandBuffer.append("0F"); // Length of data
		commandBuffer.append("110010F0"); // 1100 is length of File in Hex (4352 bytes) , 10F0 is ID of File
		commandBuffer.append("10");
		commandBuffer.append("00003333010400000000"); // Access Conditions
		isExecuted = executeAPDU(commandBuffer.toString(),"CREATE FIREWALL DF 10F0");

		// SELECT EXTREME AFTER CREATING
		selectFile("10F0");
		// Verify Key 0
		verifyKey(0, "verify key error");
		return isExecuted;
	}

	/**
	 * Always returns true, whatever the create result was.
	 */
	private boolean csCreateWallet(String fWallet, String lWallet, String rWallet, String tWallet) {
		selectFile("10F0");
		if (!selectFile(fWallet)) {
			createFile(fWallet, lWallet, rWallet, tWallet);
			selectFile(fWallet);
		}
		return true;
	}

	private boolean csCreateBio(String fWallet, String lWallet, String rWallet, String tWallet) {
		selectFile("3F00");
		if (!selectFile(fWallet)) {
			createFile(fWallet, lWallet, rWallet, tWallet);
			selectFile(fWallet);
		}
		return true;
	}
	
	
	/**
	 * False only when key 0 fails. The create result is ignored. Leaves 10F1 selected for
	 * updateF1.
	 */
	private boolean csCreateF1() {
		selectFile("3F00");
		// VERIFY APPLICATION CHVA
		if (!verifyKey(0, "verify key error")) {
			return false;
		}
		commandBuffer = new StringBuffer();
		commandBuffer.append("80"); // Class
		commandBuffer.append("E0"); // Instruction Create File
		commandBuffer.append("0000"); // Priviledge and reserved bits
		commandBuffer.append("11"); // Length of Data Block, 11 bytes
		commandBuffer.append("85"); // Tag for File Control Parameters
		commandBuffer.append("0F"); // Length of data
		commandBuffer.append("001010F1"); // AS initial key length 0010 Hex, File Id 10F1
		commandBuffer.append("010033333301040000001000"); // File Parameters
		executeAPDU(commandBuffer.toString(), "CREATE FILE 10F1");
		selectFile("10F1");
		return true;
	}

	/**
	 * Lc 0x10 = 16 = 8 key bytes + 8 atrStr bytes, followed by a trailing 00.
	 */
	private boolean updateF1(byte[] newGenKey2, byte[] atrStrBytes) {
		commandBuffer = new StringBuffer();
		commandBuffer.append("00"); // class
		commandBuffer.append("DC"); // Instruction
		commandBuffer.append("0104"); // P1, P2
		commandBuffer.append("10"); // Data length

		arList.clear();
		arList.add(0, Utility.getByteArFromString(commandBuffer.toString())); // Command header
		arList.add(1, Arrays.copyOfRange(newGenKey2, 0, 8)); // First 8 bytes of newgenKey2
		arList.add(2, Arrays.copyOfRange(atrStrBytes, 0, 8)); // First 8 bytes of AtrStr
		arList.add(3, Utility.getByteArFromString("00")); // Trailing byte

		boolean isPersonalized = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE 10F1");
		return isPersonalized;
	}

	/**
	 * Select and read results are not checked, so this returns whatever recvStr holds. Values of
	 * 16 characters or more come back unchanged.
	 */
	private String rCardNumber() {
		try {
			selectFile("3F00");
			selectFile("0002");
			// Read Binary File
			readBinaryFile("00", "00","10");
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuffer respBuffer = new StringBuffer();
		if (recvStr.length() < 16) {
			respBuffer = new StringBuffer(recvStr);
			for (int i = recvStr.length(); i < 16; i++) {
				respBuffer.append("0");
			}
			recvStr = respBuffer.toString();
		}
		return (recvStr);
	}

	/**
	 * Each argument is one byte as 2 hex digits: offset high, offset low, then Le.
	 */
	private String readBinaryFile(String offsetHigh, String offsetLow,String responseLength) {
		StringBuffer buf = new StringBuffer();
		buf.append("00B0");// Read Binary
		buf.append(offsetHigh); // Offset High eg : 00
		buf.append(offsetLow); // Offset Low
		buf.append(responseLength); // Length of file to read eg: 10
		executeAPDU(buf.toString(), "READ BINARY");
		return recvStr;
	}

	/**
	 * fileType is 1 byte. fileLen and recordLen are 2 bytes each, keeping the 0x11 data block.
	 */
	private boolean createFile(String fileId, String fileLen, String recordLen, String fileType) {
		StringBuffer buf = new StringBuffer();
		buf.append("80"); // Class : 80
		buf.append("E0"); // Instruction
		buf.append("0000"); // Priviledge
		buf.append("11"); // Length of Data Block
		buf.append("85"); // Tag for File Control Parameters
		buf.append("0F"); // Length

		buf.append(fileLen); // File Length eg 0140
		buf.append(fileId); // File ID eg 5F11
		buf.append(fileType); // 06 EF_CYCLIC | 02 EF_LINEAR
		buf.append("003633330104000000"); // Access Conditions
		buf.append(recordLen); // Record Length eg 0040
		buf.append("00");
		return executeAPDU(buf.toString(),"CREATE FILE " + fileId);
	}

	private boolean createTransparentFile(String fileId,String fileLen) {
		StringBuffer buf = new StringBuffer();
		buf.append("80"); // CLASS
		buf.append("E0"); // INS
		buf.append("0000"); // P1 P2
		buf.append("11"); // Length of Data Block, 17 length
		buf.append("85"); // Tag for File Control Params
		buf.append("0F"); // Length of data
		buf.append(fileLen); // File Size eg: 0010
		buf.append(fileId); // File ID eg 2F11
		buf.append("00000A000005040000000000"); // Access Condition
		return executeAPDU(buf.toString(),"CREATE TRANSPARENT FILE " + fileId);
	}

	/**
	 * dataLen is sent as P2. commandData goes through getByteArFromString2, not the hex converter.
	 */
	private boolean updateBinaryFile(String dataLen, String commandData,String message) {
		boolean isExecuted=false;
		StringBuffer sbuf=new StringBuffer();
		sbuf.append("00"); // CLASS
		sbuf.append("D6"); // UPDATE BINARY INS
		sbuf.append("00"); // P1
		sbuf.append(dataLen); // P2 File Offset Eg: 00
		
		arList.clear();
		arList.add(0, Utility.getByteArFromString(sbuf.toString()));
		arList.add(1, Utility.getByteArFromString2(commandData));
		
		isExecuted = executeAPDU(Utility.getByteArrayFromArList(arList), message);
		arList.clear();
		return isExecuted;
	}

	/**
	 * For key 0 or 1 with card type 3, the key is GenNewKey(companyKey, atrStr) sent as hex after
	 * 00 20 00 0A 08. Other card types use fixed keys sent as raw bytes with INS 2A. Both inner
	 * branches return, so case 0/1 never falls into case 2. Any other keyPlace returns false
	 * without sending.
	 */
	private boolean verifyKey(int keyPlace, String error) {
		String keyValue = "";
		boolean AppCPIN = false;
		switch (keyPlace) {
		case 0:
		case 1:
			switch (iCard_Type) {
			case 3:
				keyValue = Utility.GenNewKey(companyKey, atrStr);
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
				break;
			}
			// Used only by the default branch.
			byte[] keyBytes = keyValue.getBytes();
			switch (iCard_Type) {
			case 3:
				commandBuffer = new StringBuffer();
				commandBuffer.append("00"); // Class 00
				commandBuffer.append("20"); // Instruction : VERIFY
				commandBuffer.append("000A08"); // CHV1
				arList.clear();
				arList.add(0,Utility.getByteArFromString(commandBuffer.toString()));
				arList.add(1, Utility.getByteArFromString(keyValue));
				AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList),"VERIFY CHV");
				arList.clear();
				return AppCPIN;
			default:
				commandBuffer = new StringBuffer();
				commandBuffer.append("00"); // Class 00
				commandBuffer.append("2A"); // Instruction : VERIFY
				commandBuffer.append("000108");

				arList.clear();
				arList.add(0,Utility.getByteArFromString(commandBuffer.toString()));
				arList.add(1, keyBytes);
				arList.add(2, Utility.getByteArFromString("00"));
				AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList),"VERIFY KEY");
				arList.clear();
				return AppCPIN;
			}

		case 2:
			AppCPIN = false;
			// keyValue is always "" here, so it becomes "11111111", and its 8 ASCII bytes match Lc
			// 08.
			if (keyValue.trim().length() <= 8) {
				keyValue = keyValue + "11111111".substring(0, 8);
			}
			byte[] keyByte = keyValue.getBytes();
			commandBuffer = new StringBuffer();
			commandBuffer.append("00"); // Class 00
			commandBuffer.append("20"); // Instruction : VERIFY
			commandBuffer.append("000108");

			arList.clear();
			arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
			arList.add(1, keyByte);
			arList.add(2, Utility.getByteArFromString("00"));
			
			AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList),"VERIFY CHV");
			arList.clear();
			break;
		}
		return AppCPIN;
	}
	
	/**
	 * Only the first 5 bytes of "00DC00" + lPersonal are kept as the header. The data is cut or
	 * zero-padded to exactly 239 bytes. Always returns true.
	 */
	public boolean updatePersonalFile(String fPersonal,String lPersonal, String personalData) {
		selectFile(fPersonal);
		arList.clear();
		arList.add(0,Arrays.copyOfRange(Utility.getByteArFromString("00DC00" + lPersonal), 0, 5));
		arList.add(1, Arrays.copyOfRange(Utility.getByteArFromString2(personalData), 0, 239));
		executeAPDU(Utility.getByteArrayFromArList(arList),	"UPDATE PERSONAL FILE");
		arList.clear();
		return true;
	}
	
	/**
	 * The card number from file 0002 becomes atrStr for key derivation. A key failure is only
	 * logged, and the read still runs.
	 */
	public String readPersonalFile(String companyKey,String fPersonal,String lPersonal) {
		selectFile(fPersonal);
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;
		if (!verifyKey(0, "verify key error")) {
			System.out.println("Security Command Not Satisified");
		}
		// Needed because rCardNumber left 0002 selected.
		selectFile(fPersonal);
		// Reading Personal File
		commandBuffer = new StringBuffer(readRecord("01", "04",lPersonal));
		recvStr = Utility.getString(recvStr, "");
		System.out.println(recvStr);
		return recvStr;
	}
	
	
	private String readRecord(String recordNumber, String recordRef,String responseLength) {
		StringBuffer buf = new StringBuffer();
		buf.append("00B2");
		buf.append(recordNumber);
		buf.append(recordRef);
		buf.append(responseLength);
		executeAPDU(buf.toString(), "READ RECORD");
		return recvStr;
	}
	
		/**
		 * Returns "666" when the MF select fails, "667" when key 0 fails, and "668" when 10F0
		 * can't be selected. Otherwise returns "", even if the record update failed.
		 */
		public String writeWalletFile(String companyKey,String fWallet, String lWallet, String rWallet,String tWallet,String commandData) {
		if (!selectFile("3F00")) {
			return "666";
		}
		// 2.2 GENERATE KEY
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;		
		// 2.3 Verify
		if (!verifyKey(0, "verify key error")) {
			return "667";
		}
		if (selectFile("10F0")) {
			// 4.3
			selectFile(fWallet);
			// 4.4 Insert Cyclic Record
			commandBuffer = new StringBuffer();
			commandBuffer.append(commandData);
			updateCyclicRecord(rWallet, commandBuffer.toString());
		} else {
			return "668";
		}
		return "";
	}

		/**
		 * Same error codes as writeWalletFile. Reads the first record, then 4 with P2 02. Entries
		 * of 8 or fewer trimmed characters are dropped. The first kept entry ends with '#' and
		 * later ones with '>', for example "A#B>C>".
		 */
		public String readWalletFile(String companyKey,String fWallet, String lWallet, String rWallet,String tWallet) {
		StringBuffer responseBuffer=new StringBuffer();
		if (!selectFile("3F00")) {
			return "666";
		}
		this.companyKey=companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;
		// 2.3 Verify
		if (!verifyKey(0, "verify key error")) {
			return "667";
		}

		if (selectFile("10F0")) {
			// 4.3 Select File by ID
			selectFile(fWallet);
			recvStr = getFirstResultFromRecord(rWallet);
			if (recvStr.trim().length() > 8) {
				responseBuffer.append(recvStr).append("#");
			}
			for (int i = 1; i < 5; i++) {
				recvStr = getNextResultFromRecord(rWallet);
				recvStr=recvStr.trim();
				System.out.println(recvStr);
				if (recvStr.trim().length() > 8) {
					responseBuffer.append(recvStr).append(">");
				}
			}
		} else {
			return "668";
		}

		System.out.println("Reading Wallet ## " + fWallet +"\t"+ responseBuffer.toString());
		return responseBuffer.toString();
	}

	/**
	 * recordLen becomes the Lc byte after the 00 DC 00 03 header.
	 */
	private boolean updateCyclicRecord(String recordLen, String commandData) {
		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC0003"));
		arList.add(1, Utility.getByteArFromString(recordLen));
		arList.add(2, Utility.getByteArFromString2(commandData));

		return executeAPDU(Utility.getByteArrayFromArList(arList),"UPDATE CYCLIC RECORD");

	}

	/**
	 * P1 01, P2 00, with recordLen as Le.
	 */
	private String getFirstResultFromRecord(String recordLen) {
		StringBuffer buf = new StringBuffer();
		buf.append("00B2");
		buf.append("0100");
		buf.append(recordLen);
		executeAPDU(buf.toString(),"FETCH 1ST CYCLIC RECORD");
		return recvStr;
	}

	/**
	 * P1 01, P2 02, with recordLen as Le.
	 */
	private String getNextResultFromRecord(String recordLen) {
		StringBuffer buf = new StringBuffer();
		buf.append("00B2");
		buf.append("0102");
		buf.append(recordLen);
		executeAPDU(buf.toString(),"FETCH NEXT CYCLIC RECORD");
		return recvStr;
	}
	
	
	/**
	 * tWallet is P1, P2 is 04, and rWallet is Lc. Returns false when the MF select, key 0 or the
	 * 10F0 select fails.
	 */
	public boolean updateLinearRecord(String companyKey,String fWallet, String lWallet, String rWallet,String tWallet, String commandData) {
		StringBuffer buf=new StringBuffer();
		// 1. Select MF
		if (!selectFile("3F00")) {
			return false;
		}		
		// 2.2 GENERATE KEY
		this.companyKey = companyKey;
		String cardNo = rCardNumber();
		System.out.println(cardNo);
		atrStr = cardNo;
		// 2.3 Verify
		if (!verifyKey(0, "verify key error")) {
			return false;
		}
		if (selectFile("10F0")) {
			// 4.3
			selectFile(fWallet);
			// 4.4 Insert Linear Record
			arList.clear();
			arList.add(0, Utility.getByteArFromString("00DC"));
			arList.add(1, Utility.getByteArFromString(tWallet));
			arList.add(2, Utility.getByteArFromString("04"));
			arList.add(3, Utility.getByteArFromString(rWallet));
			arList.add(4, Utility.getByteArFromString2(commandData));

			return executeAPDU(Utility.getByteArrayFromArList(arList),"UPDATE LINEAR RECORD");
		} 
		return false;
	}
	

}
