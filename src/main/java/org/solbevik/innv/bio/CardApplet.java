/*
 * Exposes smart-card operations as public methods that return strings, each wrapping a protected
 * worker in AccessController.doPrivileged and turning any thrown exception into its message. Each
 * worker except checkDevice builds a fresh CardTransactions, connects the terminal and then the
 * card, runs one read, write, format or fingerprint operation, disconnects, and maps the outcome
 * to a status string. "0" marks success, while "-1", "-2" and fixed phrases such as "Card Not
 * Inserted" mark failures; the two plain read methods return the card data itself when it passes a
 * length check. No state is kept between calls, so each call opens and closes its own card
 * session.
 */
package org.solbevik.innv.bio;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;

public class CardApplet extends JApplet {

	/**
	 * Runs checkDevice inside doPrivileged, so the permission check stops at this class's
	 * protection domain and does not include less-privileged callers further up the stack. Every
	 * other public method uses the same wrapper.
	 */
	public String deviceConnected(){

		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = checkDevice();
							return response;    
						}    
					} 
					);  		
			return isValid;
		}
		catch(Exception ex){
			// Any exception, including an unchecked one thrown inside run(), ends up here, and its
			// message becomes the return value. That message can be null, for example for an
			// exception built without one.
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	/**
	 * Only the terminal is connected; no card connection is attempted. The result is "0" when
	 * connectTerminal returns true, otherwise the fixed text.
	 */
	protected String checkDevice(){
		System.out.println("CARD APPLET VERSION 0.1.1");
		boolean isConnected = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		if(isConnected){
			return "0";
		}

		return "CardReader Not Detected";
	}


	/**************************************************** PERSONAL READ *****************************************************************/
	public String readPers(){

		try{


			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = readPersonalFile();
							return response;    
						}    
					}
					);  	    


			return isValid;

		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String readPersonalFile(){
		String readString = "";
		boolean isFreshCard = false, isDisconnected = false, isConnected = false, isPresent = false;

		CardTransactions cardTransactions = new CardTransactions();
		// The terminal result is only logged; whether the read goes ahead depends solely on
		// cardConnect.
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){


			// The selection result is only logged, and the personal file is read whether or not
			// 3F00 was selected.
			isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);

			readString = cardTransactions.readPersonalFile("6770776585828977", "1001","EF");

			// Disconnecting before the length check closes the card session on both the success
			// path and the "-2" path.
			isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);

			// Anything of 102 characters or fewer counts as a failed read. A 102-character string
			// returns "-2", and a 103-character one is returned as is.
			if(readString.length() > 102){        			
				return readString;
			}
			return "-2";

		}
		return "Card Not Inserted";
	}

	/**************************************************** WALLET READ *****************************************************************/

	public String readWallet(final String companyKey, final String fWallet, final String lWallet, final String rWallet, final String tWallet){

		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = readWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet);
							return response;    
						}    
					}
					);     
			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	protected String readWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet){
		String readString = "";
		boolean isFreshCard = false, isDisconnected = false, isConnected = false, isPresent = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		// The flow matches readPersonalFile, except that the caller supplies the key and the four
		// wallet values.
		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);

		if(isPresent){

			isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);

			readString = cardTransactions.readWalletFile(companyKey,fWallet, lWallet, rWallet, tWallet);

			isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);

			// Here the threshold is much lower. A 6-character result is returned, while an empty
			// or 5-character one gives "-2".
			if(readString.length() > 5){    
				return readString;
			}
			return "-2";
		}
		return "Card Not Inserted";	
	}


	/**************************************************** WALLET WRITE *****************************************************************/
	public String writeWallet(final String companyKey, final String fWallet, final String lWallet, final String rWallet, final String tWallet, final String commandData){

		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet, commandData);
							return response;    
						}    
					}
					);    


			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}
	}


	protected String writeWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {

		boolean isFreshCard = false, isDisconnected = false, isConnected = false, isPresent = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){

			isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);

			// Success is signalled by the exact string "1". Any other value, including an empty
			// string, maps to "-2".
			String written = cardTransactions.writeWalletFile(companyKey,fWallet, lWallet, rWallet, tWallet, commandData);

			isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);

			if(written.equals("1")){
				return "0";
			}
			return "-2";
		}

		return "Card Not Inserted";
	}


	/**************************************************** LINEAR WRITE *****************************************************************/
	public String writeLinear(final String companyKey, final String fWallet, final String lWallet, final String rWallet, final String tWallet, final String commandData){

		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = writeLinearFile(companyKey, fWallet, lWallet, rWallet, tWallet, commandData);
							return response;    
						}    
					}
					);    


			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	protected String  writeLinearFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {

		boolean isFreshCard = false, isDisconnected = false, isConnected = false, isPresent = false, isWritten = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){

			isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);

			// updateLinearRecord returns a boolean, unlike writeWalletFile, so no string
			// comparison is needed.
			isWritten = cardTransactions.updateLinearRecord(companyKey,fWallet, lWallet, rWallet, tWallet, commandData);

			isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);

			if(isWritten){
				return "0";
			}
			return "-2";
		}

		return "Card Not Inserted";
	}

	/**************************************************** CARD ISSUE PERSONALIZE *****************************************************************/
	public String cardPers(final String companyKey, final String cardSerial, final String cardNumber, final String virginizeKey, final String fCardNo, final String lCardNo, final String fSerialNo, final String lSerialNo,final String fPersonal,final String lPersonal,final String fWalletA,final String lWalletA,final String rWalletA,final String tWalletA,final String fWalletB,final String lWalletB,final String rWalletB,final String tWalletB,final String fWalletC,final String lWalletC,final String rWalletC,final String tWalletC,final String fWalletD,final String lWalletD,final String rWalletD,final String tWalletD,final String fWalletE,final String lWalletE,final String rWalletE,final String tWalletE,final String fBio,final String lBio,final String rBio,final String tBio,final String personalData,final String feeAmount){

		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							// The four values for transFile, tfLength, tfRecordLen and tfFileType
							// are always passed as empty strings from this entry point.
							String response  = personalizeCard(companyKey, cardSerial, cardNumber,	virginizeKey, fCardNo, lCardNo,	fSerialNo,	lSerialNo,	fPersonal,	lPersonal,	fWalletA,	lWalletA,	rWalletA,	tWalletA,	fWalletB,	lWalletB, rWalletB, tWalletB, fWalletC, lWalletC, rWalletC,  tWalletC, fWalletD, lWalletD,  rWalletD,  tWalletD,  fWalletE, lWalletE,  rWalletE, tWalletE,  fBio, lBio, rBio,  tBio, "", "", "", "", personalData, feeAmount);
							return response;    
						}    
					}
					);    


			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	protected String  personalizeCard(String companyKey, String cardSerial,  String cardNumber,  String virginizeKey,  String fCardNo,  String lCardNo,  String fSerialNo,  String lSerialNo,  String fPersonal,  String lPersonal,  String fWalletA,  String lWalletA,  String rWalletA,  String tWalletA,  String fWalletB,  String lWalletB,  String rWalletB,  String tWalletB,  String fWalletC,  String lWalletC,  String rWalletC,  String tWalletC,  String fWalletD,  String lWalletD,  String rWalletD,  String tWalletD,  String fWalletE,  String lWalletE,  String rWalletE,  String tWalletE,  String fBio,  String lBio,  String rBio,  String tBio,  String transFile, String tfLength,String tfRecordLen,String tfFileType,  String personalData, String feeAmount) {

		boolean isFreshCard = false, isDisconnected = false, isConnected = false, isPresent = false;
		boolean isWritten  = false , isUpdated = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){

			isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			// Personalization goes ahead only when 3F00 cannot be selected. A card where the
			// selection succeeds is disconnected and refused with the "already personalized"
			// message.
			if(isFreshCard == false){
				
				// All the file layout parameters go to createUdsmStructures, whose boolean is half
				// of the success test below.
				isWritten = cardTransactions.createUdsmStructures(companyKey, cardSerial,  cardNumber, virginizeKey, fCardNo,  lCardNo,  fSerialNo,  lSerialNo,  fPersonal,  lPersonal,  fWalletA,  lWalletA,  rWalletA,  tWalletA,  fWalletB,  lWalletB,  rWalletB,  tWalletB,  fWalletC,  lWalletC,  rWalletC,  tWalletC,  fWalletD,  lWalletD,  rWalletD,  tWalletD,  fWalletE,  lWalletE,  rWalletE,  tWalletE,  fBio,  lBio,  rBio,  tBio,  transFile, tfLength,tfRecordLen,tfFileType, feeAmount);

				// The personal data is written into the file identified by fPersonal and
				// lPersonal, after the structures have been created.
				isUpdated = cardTransactions.updatePersonalFile(fPersonal, lPersonal, personalData);

				// The fee is written into wallet D with the fixed arguments "L" and "0". Its
				// result is not stored, so it does not affect the returned status.
				cardTransactions.updateFeeUdsm(companyKey, fWalletD, lWalletD, rWalletD, tWalletD, "L", "0", feeAmount);

				isDisconnected = cardTransactions.cardDisconnect();
				System.out.println("isDisconnected ## " + isDisconnected);


				// Both the structure creation and the personal-file update must report true. If
				// either is false the result is "-2", even though the card has already been
				// disconnected.
				if(isWritten == true && isUpdated == true){
					return "0";			
				}
				return "-2";
			}

			// The card is disconnected on this path too, before the refusal is returned.
			cardTransactions.cardDisconnect();
			return "Card is Already Personalized, Please try to Format & Re-Issue";

		}

		return "Card Not Inserted";
	}
	

	/**************************************************** VIRGINIZE CARD *****************************************************************/
	public String formatCard(){
		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = virginize();
							return response;    
						}    
					}
					);
			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}    
	}

	protected String virginize() {

		boolean isConnected = false,  isPresent = false, isVirginized = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){

			// Try the default key first, then the alternative one
			isVirginized = cardTransactions.virginizeCard("D39B3516E23274FB00");
			if(isVirginized){
				cardTransactions.cardDisconnect();
				return "0";
			}
			else{
				// The second key is tried only after the first fails. In both branches the card is
				// disconnected before returning.
				isVirginized = cardTransactions.virginizeCard("7675896778658867");
				cardTransactions.cardDisconnect();
				if(isVirginized){
					return "0";
				}
				else{
					return "Failed to Format the Card : -1";					
				}
			}
		}

		// Reached only when cardConnect fails. This "-2" therefore means no card, and the "-1"
		// above means both keys were rejected.
		return "Failed to Format the Card : -2";
	}

	/**************************************************** BIO WRITE *****************************************************************/
	public String writeBio(final String fileLen, final String recordLen, final String bioData){

		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = writeBioData(fileLen, recordLen, bioData);
							return response;    
						}    
					}
					);   	

			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}	       		
	}



	protected String writeBioData(String file, String recordLen, String bioData) {
		boolean isConnected = false, isPresent = false;	
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){

			ArrayList<FingerPrintVO> fingerVOArr = new ArrayList<>();
			// bioData must hold at least four Base64 images, each ending in "==". For
			// "AAA==BBB==CCC==DDD==", split yields AAA, BBB, CCC and DDD (trailing empty strings
			// are dropped), and "==" is appended back to each. With fewer than four pieces the
			// index goes out of bounds, and writeBio returns that exception's message.
			String[] baseArr = bioData.split("==");
			for(int i = 0; i < 4; i++){
				FingerPrintVO fingerVO = new FingerPrintVO();
				byte[] image  = baseToByte(baseArr[i] + "==");
				fingerVO.setImage(image);
				fingerVO.setImageType("S");
				fingerVOArr.add(fingerVO);
			}
	
			FingerPrintVO fingerVO = new FingerPrintVO();
			// In mode 'W' the list of four images is written using the given file and record
			// lengths. The returned object replaces the empty one and carries the saved flag
			// checked below.
			fingerVO = cardTransactions.cardFingerPrintRW('W', fingerVO, fingerVOArr, file, recordLen);
			// The card is disconnected before the saved flag is read, so the session closes
			// whether or not the write succeeded.
			cardTransactions.cardDisconnect();
			
			if(fingerVO.isSaved()){
				return "0";
			}
			
			return "Failed to Write BIO Data";
		}
		
		return "Failed to Write BIO Data";
	}	
	
	/**
	 * The 400-byte array is always replaced by the decode result, so the returned length depends
	 * only on the input.
	 */
	private static byte[] baseToByte(String base) {
		byte[] img = new byte[400];
		// Strings shorter than 800 characters are decoded whole, padding included. From
		// writeBioData each piece arrives as "<data>==", so a 700-character piece is decoded in
		// full.
		if(base.length() < 800) {
			img = Base64.decodeBase64(base.getBytes());
			return img;
		}

		// Long input: decode only the part before the first "=="
		String[] baseSplit = base.split("==");
		// A piece of 800 characters or more is cut at its first "==", and the remaining text is
		// discarded. For one that arrives as "<data>==" from writeBioData, this drops only the
		// appended padding.
		img = Base64.decodeBase64(baseSplit[0].getBytes());
		return img;
	}
	
	/**************************************************** BIO READ *****************************************************************/

	public String readBio(final String fileLen, final String recordLen, final String bioData){
		try{

			String isValid = AccessController.doPrivileged(
					new PrivilegedAction<String>(){   
						public String run(){    
							String response  = readBioData(fileLen, recordLen, bioData);
							return response;    
						}    
					}
					);   	

			return isValid;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}	       		
	}
	
	
	
	protected String readBioData(String fileLen, String recordLen, String bioData) {	
		System.out.println("readBioData 0####");
		boolean isConnected = false, isPresent = false;
		CardTransactions cardTransactions = new CardTransactions();
		isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);

		isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if(isPresent){

			ArrayList<FingerPrintVO> fingerVOArr = new ArrayList<>();
			FingerPrintVO fingerVO = new FingerPrintVO();
			// Mode 'R' takes no image list, so null is passed, and the images read back are taken
			// from the returned object's getAllImages.
			fingerVO = cardTransactions.cardFingerPrintRW('R', fingerVO, null, fileLen, recordLen);		
			cardTransactions.cardDisconnect();
			System.out.println("readBioData 1####" + fingerVO.getAllImages().size());
			// The probe image from the caller goes through the same decoding as the stored images
			// did when they were written.
			byte[] image  = baseToByte(bioData);
			System.out.println("readBioData 2####" + image.length);
			// The result is "0" when isImageDistinct returns true for the probe against the stored
			// images, otherwise "-1".
			boolean isMatched = cardTransactions.isImageDistinct(image, fingerVO.getAllImages());
			System.out.println("readBioData 3####" + isMatched);
			if(isMatched){
				return "0";
			}
			
			return "-1";
		}
		
		// Reached only when cardConnect fails, so this message means no card session was opened.
		return "Failed to Read BIO Data";
	}

	
}
