/*
 * Connects a web page to a fingerprint scanner (JFPLib), a remote IDKit fingerprint server and a
 * smart card reader, and answers each page call with a string, mostly JSON carrying a "code".
 * OnDeviceInit must succeed first: it opens the scanner and records the image size that every
 * capture and BMP conversion uses. OnFingerScan captures one finger per call, rejects duplicates
 * found locally or on the server, and keeps its template and raw image in per-hand lists that
 * OnEnroll registers as one user and OnClear empties. OnInquiry and OnValidate identify or verify
 * one fresh capture, and each card method runs one CardTransactions session.
 */
package org.solbevik.innv.bio;

import ValdaTor.FDxSDK.jni.FDxDeviceInfoParam;
import ValdaTor.FDxSDK.jni.FDxDeviceName;
import ValdaTor.FDxSDK.jni.FDxMinutiaeSize;
import ValdaTor.FDxSDK.jni.FDxPortAddr;
import ValdaTor.FDxSDK.jni.FDxSecurityLevel;
import ValdaTor.FDxSDK.jni.JFPLib;

import com.bribetra.idkit.IDKit;
import com.bribetra.idkit.IDKitException;
import com.bribetra.idkit.User;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class InnvBio extends JApplet {
	/**
	 * Filled by getDeviceInfo during device initialisation; imageWidth and imageHeight then size
	 * every capture buffer and every BMP conversion sent to IDKit, so captures taken before a
	 * successful OnDeviceInit work with whatever this object held before.
	 */
	private FDxDeviceInfoParam deviceInfo = new FDxDeviceInfoParam();
	/**
	 * Null means no scanner is open; close() and the re-initialisation path both set it back to
	 * null. Capture methods call it without a null check, so an unopened device surfaces as an
	 * exception in their catch-all and ends as the 401 "Unable to Capture Fingerprint" reply.
	 */
	private JFPLib jfpLib = null;
	private long devicePort;
	private long ret;
	/**
	 * These three reply objects are replaced with a fresh JSONObject at the start of each method
	 * that fills them, so a reply never carries keys left over from an earlier call.
	 */
	JSONObject deviceObj = new JSONObject();
	JSONObject codeObj = new JSONObject();
	JSONObject imgObj = new JSONObject();
	private BufferedImage rawBufferImage;
	/**
	 * Reallocated before and after every capture. keepFinger stores this array by reference, so
	 * the fresh allocation keeps the next capture from writing over a template that is already
	 * kept.
	 */
	byte[] minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
	/**
	 * Each hand has a pair of lists: the Full list holds raw images used for enrollment, the Secu
	 * list holds minutiae templates used for the local duplicate check. Index i is the finger slot
	 * (0 thumb to 4 little, per saveImagesToBribetra), null marks a slot not yet scanned, and
	 * keepFinger grows both lists of a hand together so their sizes stay equal.
	 */
	private ArrayList<byte[]> rightFingerArrFull;
	private ArrayList<byte[]> leftFingerArrFull;
	private ArrayList<byte[]> rightFingerArrSecu;
	private ArrayList<byte[]> leftFingerArrSecu;

	/**
	 * close() runs first so a reloaded page starts with no open scanner; its JSON is ignored,
	 * including the "No OpenDevice To Close" reply on a first load. The lists are created here, so
	 * init must run before any scan or enroll call.
	 */
	public void init() {
		System.out.println("Initializing CLearing existing Cache Data v1.0.2");
		try {
			close();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		rightFingerArrFull = new ArrayList<byte[]>();
		leftFingerArrFull = new ArrayList<byte[]>();
		rightFingerArrSecu = new ArrayList<byte[]>();
		leftFingerArrSecu = new ArrayList<byte[]>();
	}

	/**
	 * Only the scanner is closed here; the kept finger lists survive a stop and are emptied only
	 * by init or OnClear.
	 */
	public void stop() {
		try {
			close();
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	public void destroy() {
		try {
			close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// *************** FUNCTIONS TO CALL FROM THE HTML PAGE
	// ******************************
	public String OnDeviceInit() {
		// The work runs inside doPrivileged so calls coming from page script use the applet's own
		// permissions for the native scanner library; a JSONException turns into an empty string.
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return initailizeDevice();
				} catch (JSONException e) {
 					e.printStackTrace();
					return "";
				}
			}
		});
		return isValid;
	}

	/**
	 * Returns JSON with code 200 plus imageDpi, imageHeight and imageWidth on success, "401" with
	 * "Device Not Connected" when openDevice fails, and "500" when the library cannot be created,
	 * device info cannot be read, or any other exception occurs.
	 */
	public String initailizeDevice() throws JSONException {

		deviceObj = new JSONObject();
		System.out.println("##1");
		try {
			if (jfpLib == null) { // Initialize the library
				System.out.println("##2");
				try {
					System.out.println("##3-0");
					System.out.println("##3-1");
					System.out.println("##3-2");
					// A failing constructor is only logged here; jfpLib stays null and the branch
					// below reports "Error to Initialize JFPLib" with code 500.
					jfpLib = new JFPLib(FDxDeviceName.CN_FDU03);
					System.out.println("##3-3");
				} catch (Exception e) {		

					e.printStackTrace();
				}
				System.out.println("##3-4");
				if (jfpLib != null) {
					System.out.println("##4");
					// AUTO_DETECT lets the library pick the port; any non-zero result from
					// openDevice is reported as 401 "Device Not Connected".
					devicePort = FDxPortAddr.AUTO_DETECT;
					ret = jfpLib.openDevice(devicePort); // open the device
					System.out.println("##5");
					if (ret == 0) {					

						ret = jfpLib.getDeviceInfo(deviceInfo);// getDeviceInfo the device
						if (ret == 0) {					
							rawBufferImage = new BufferedImage(
									deviceInfo.imageWidth,
									deviceInfo.imageHeight,
									BufferedImage.TYPE_BYTE_GRAY);
							// The value from setContrast overwrites ret but does not change the
							// reply; code 200 is set once device info has been read.
							ret = jfpLib.setContrast(deviceInfo.contrast);
							
							deviceObj.put("code", 200);
							deviceObj.put("imageDpi", deviceInfo.imageDPI);
							deviceObj.put("imageHeight", deviceInfo.imageHeight);
							deviceObj.put("imageWidth", deviceInfo.imageWidth);
							
						} else {
							System.out
									.println("GetDevice Info Error contact admin");
							deviceObj.put("detail", "GetDevice Info Error contact admin");
							deviceObj.put("code", "500");
						}
					} else {
						System.out.println("Initialize 88");
						deviceObj.put("detail", "Device Not Connected");
						deviceObj.put("code", "401");
					}
				} else {
					System.out.println("Error to Initialize JFPLib");
					deviceObj.put("detail", "Error to Initialize JFPLib");
					deviceObj.put("code", "500");
				}
			}else {
				System.out.println("Initialize x");
				// With a library already loaded, the device is closed and dropped and the method
				// calls itself once. The inner call replaces the deviceObj field, and because this
				// outer call returns that field, the page receives the inner call's result.
				jfpLib.closeDevice();
				jfpLib = null;
				initailizeDevice();
			}
		} catch (Exception e) {
			deviceObj.put("detail", e.getMessage());
			deviceObj.put("code", "500");
			e.printStackTrace();
		}
		return deviceObj.toString();
	}

	/**
	 * Returns JSON: 200 when closeDevice returns 0, 500 "Unable to Close" otherwise, and 500 "No
	 * OpenDevice To Close" when nothing is open. jfpLib is set to null before the result is
	 * checked, so even a failed close counts as no open device and the next OnDeviceInit opens it
	 * afresh.
	 */
	private String close() throws JSONException {
		codeObj = new JSONObject();
		long iError = 0;

		if (jfpLib != null) {
			iError = jfpLib.closeDevice();
			System.out.println("jfpLib.getError() :: "
					+ jfpLib.getError());
			jfpLib = null;
			if (iError == 0) {
				System.out.println("close:1-0");
				try {
					codeObj.put("code", "200");
					codeObj.put("detail", "Close Success");
					System.out.println("close:1-1");
					return codeObj.toString();
				} catch (JSONException e) {
					e.printStackTrace();
					return "";
				}
			} else {
				System.out.println("close:1-2");
				try {
					codeObj.put("code", "500");
					codeObj.put("detail", "Unable to Close");
					System.out.println("close:1-2");
					return codeObj.toString();
				} catch (JSONException e) {
					e.printStackTrace();
					return "";
				}
			}
		} else {
			System.out.println("No OpenDevice To Close#");
			codeObj.put("code", "500");
			codeObj.put("detail", "No OpenDevice To Close");
			return codeObj.toString();
		}

	}

	/**
	 * Builds the client setting from the two arguments, for example "afis" and "9000" give
	 * "type=service;server=afis:9000". Every failure is only logged: null comes back only when
	 * getInstance fails, otherwise the instance is returned even if initClient or a parameter
	 * failed, and one exception in the parameter block skips the settings after it.
	 */
	private IDKit connectIdkit(String afisIp, String afisPort) {

		// initializing ID Kit
		IDKit idkit = null;
		try {
			idkit = IDKit.getInstance();
		} catch (Exception e) {

			e.printStackTrace();
		}
		try {
			idkit.initClient("type=service;server=" + afisIp + ":" + afisPort);
		} catch (Exception e) {

			e.printStackTrace();
		}

		try {
			// setting of configuration parameters of IDKit
			idkit.setParameter(IDKit.ConfigParameter.CFG_STORE_IMAGES, 1); // 1 stores the images
			idkit.setParameter(IDKit.ConfigParameter.CFG_SIMILARITY_THRESHOLD,
					12300); // Match threshold setting
			idkit.setParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT,
					1); // set the number of best match candidates to return on
						// identification
			idkit.setParameter(IDKit.ConfigParameter.CFG_IDENTIFICATION_SPEED,
					5); // Identification speed setting
			idkit.setParameter(IDKit.ConfigParameter.CFG_RESOLUTION_DPI, 500);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return idkit;
	}
	
	public String OnFingerScan(final String info) {

		// info is "index|hand|afisIp|afisPort", for example "1|R|afis|9000" calls getImage(1, "R",
		// "afis", "9000"). Fewer than four fields throws while building the log line, before any
		// device work; a JSONException inside the action yields null.
		String[] splitString = info.split("\\|");

		System.out.println("OnFingerScan Info collected for"
				+ splitString[0] + "\t" + splitString[1]
				+ "\t" + splitString[2] + "\t"
				+ splitString[3]);
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return getImage(Integer.parseInt(splitString[0]),
							splitString[1], splitString[2], splitString[3]);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				return null;
			}
		});

		return isValid;
	}

	/**
	 * One capture runs in order: grab the image, score its quality, extract minutiae, reject it if
	 * it matches another locally kept finger, reject it if the server already has a matching user,
	 * then keep it under hand and index and return both encodings. Every reject or failure replies
	 * with code 401 and a detail text.
	 */
	public String getImage(int index, String hand, String afisIp, String afisPort) throws JSONException {	
		codeObj = new JSONObject();
		imgObj = new JSONObject();
		int[] quality = new int[1];
		minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];		
		try {
			// A new image for each capture: getData returns the raster's own backing array, so
			// jfpLib.getImage writes straight into the pixels that convertBase64String later
			// encodes, and each kept raw image is a separate array.
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth,
					deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster()
					.getDataBuffer()).getData();

			long iError = 0;
			iError = jfpLib.getImage(rawImgbyteArr);
			// Quality is measured even when the capture failed, but it is sent only in the success
			// reply.
			jfpLib.getImageQuality(deviceInfo.imageWidth,
					deviceInfo.imageHeight, rawImgbyteArr, quality);
			System.out.println("GetImage Success ##" + deviceInfo.imageWidth);

			if (iError == 0) {

				// The template taken here feeds both the local duplicate check and the minImgStr64
				// field of the reply.
				iError = jfpLib.getMinutiae(rawImgbyteArr, minutiaeTemplate);
				// The local check runs first; a true result replies "Finger Already Captured!!"
				// without contacting the server.
				boolean isDistinct = isImageDistinct(minutiaeTemplate, index,
						hand);
				System.out.println("isDistinct Success ##" + isDistinct);
				String isDBDistinct = "";
				if (!isDistinct) {
					// Only "0" means no enrolled user matched. Any other value, whether "Finger
					// Already Enrolled", an exception message, or an empty string when no IDKit
					// instance was obtained, is returned as the detail with code 401.
					isDBDistinct = isImageDBDistinct(rawImgbyteArr, "",
							afisIp, afisPort);
					if (isDBDistinct.equalsIgnoreCase("0")) {
						String rawImg64 = convertBase64String(rawBufferImage);
						String minImg64 = ConvertToBase64(minutiaeTemplate);
						// The hand is compared without regard to case; a value other than L or R
						// still gets the 200 reply, but the finger is not kept.
						if (hand.equalsIgnoreCase("L")) {
							keepFinger(leftFingerArrSecu, leftFingerArrFull, index, minutiaeTemplate, rawImgbyteArr);
						} else if (hand.equalsIgnoreCase("R")) {                   
							keepFinger(rightFingerArrSecu, rightFingerArrFull, index, minutiaeTemplate, rawImgbyteArr);
						}                                                                      
						imgObj.put("code", "200");                                          									
						imgObj.put("minArrImgLength", minutiaeTemplate.length);                    
						imgObj.put("minStrImgLength", minImg64.length());                       
						imgObj.put("minImgStr64", minImg64);
						imgObj.put("rawArrImgLength", rawImgbyteArr.length);
						imgObj.put("rawArrStrLength", rawImg64.length());
						imgObj.put("rawImg64", rawImg64);
						imgObj.put("quality", quality);					
						return imgObj.toString();

					} else {

						imgObj.put("code", "401");
						imgObj.put("detail", isDBDistinct);
						return imgObj.toString();
					}
				} else {
					imgObj.put("code", "401");
					imgObj.put("detail", "Finger Already Captured!!");					
					return imgObj.toString();
				}
			} else {
				imgObj.put("code", "401");
				imgObj.put("detail", "Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Runs after every return above as well, so the next capture never reuses the array
			// that keepFinger may have just stored.
			minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
		}
		// Reached only after an exception was caught above.
		imgObj.put("code", "401");
		imgObj.put("detail", "Unable to Capture Fingerprint");
		return imgObj.toString();

	}

	// Stores a hand's finger at its index, with empty places before it for fingers not yet scanned
	private static void keepFinger(ArrayList<byte[]> templates, ArrayList<byte[]> images, int index, byte[] template, byte[] image) {
		// Example: index 3 on empty lists adds four nulls (slots 0 to 3) to each list, then fills
		// slot 3. An index below the current size only replaces, so scanning a slot again
		// overwrites the earlier finger. The loop tests only the template list, which works
		// because both lists always grow together here.
		while (templates.size() <= index) {
			templates.add(null);
			images.add(null);
		}
		templates.set(index, template);
		images.set(index, image);
	}

	/**
	 * Compares the capture with every kept template of both hands at L7_HIGH, where a result of 0
	 * counts as a match. It returns true, meaning the finger is already captured, when the capture
	 * matches more than one kept finger or exactly one finger held in another slot; it returns
	 * false when nothing matches or the only match is the same hand and index being scanned again.
	 */
	private boolean isImageDistinct(byte[] capturedImage, int arrayIndex, String leftRight) {
		boolean isCaptured = false;
		int capturedNumber = 0;
		boolean isSameRightImage = false;
		boolean isSameLeftImage = false;
		for (int i = 0; i < rightFingerArrSecu.size(); i++) {			
			if (rightFingerArrSecu.get(i) != null && jfpLib.matchForVerification(rightFingerArrSecu.get(i), capturedImage, FDxSecurityLevel.L7_HIGH) == 0) {
				capturedNumber++;
				if (arrayIndex == i && leftRight.equalsIgnoreCase("R"))
					isSameRightImage = true;					
			}
		}
		for (int i = 0; i < leftFingerArrSecu.size(); i++) {
			if (leftFingerArrSecu.get(i) != null && jfpLib.matchForVerification(leftFingerArrSecu.get(i), capturedImage, FDxSecurityLevel.L7_HIGH) == 0) {
				capturedNumber++;
				if (arrayIndex == i && leftRight.equalsIgnoreCase("L"))
					isSameLeftImage = true;						
			}
		}
		// Examples: re-scanning R index 1 that matches only right slot 1 gives count 1 with
		// isSameRightImage, so false and the slot is replaced; a capture matching left slot 0
		// while scanning R index 2 gives count 1, so true; matching two slots gives true even if
		// one is the same slot.
		if (capturedNumber > 1)
			isCaptured = true;
		else if (isSameRightImage || isSameLeftImage)
			isCaptured = false;
		else if (capturedNumber == 0)
			isCaptured = false;
		else
			isCaptured = true;
		return isCaptured;
	}
	/**
	 * Returns "0" when the server's best candidate has no user id above 0, "Finger Already
	 * Enrolled" when it has one, the exception message when a call fails, and an empty string when
	 * connectIdkit returned null. The capturePosition argument does not reach the search, which
	 * always uses UNKNOWN_FINGER.
	 */
	private String isImageDBDistinct(byte[] capturedImage,
			String capturePosition, String afisIp, String afisPort) {
		String response = "";
		IDKit idkit = connectIdkit(afisIp, afisPort);
		if (idkit != null) {
			boolean isCaptured = false;

			try {
				User validateUser = new User();

				IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;

				// bmp is a byte[] of BMP file content
				validateUser.addFingerprint(fingerPosition, idkit
						.convertRawImage2Bmp(deviceInfo.imageWidth,
								deviceInfo.imageHeight, capturedImage));

				// Searches all enrolled users; an empty result makes result[0] throw, and the
				// generic catch below returns that exception's message.
				IDKit.SearchResult result[] = idkit.findUser(validateUser);
				int userID = result[0].userID;
				if (userID > 0) {
					isCaptured = true;
					response = "Finger Already Enrolled";
					// A new IDKit client is connected on every call, and terminateModule runs on
					// each path once it exists.
					idkit.terminateModule();
				} else {
					isCaptured = false;
					response = "0";
					idkit.terminateModule();
				}
			} catch (IDKitException e) {
				e.printStackTrace();
				response = e.getMessage();
				idkit.terminateModule();
			} catch (Exception e) {
				e.printStackTrace();
				response = e.getMessage();
				idkit.terminateModule();
			}

		}

		return response;
	}
	
	
	public String OnEnroll(final String info) {

		// info is "afisIp|afisPort"; fewer than two fields throws before the privileged block, and
		// a JSONException yields null.
		String[] splitString = info.split("\\|");

		System.out.println(" OnEnroll Info collected for"
				+ splitString[0] + "\t" + splitString[1]);
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return saveImagesToBribetra(splitString[0], splitString[1]);
				} catch (JSONException e) {
					return null;
				}
			}
		});

		return isValid;
	}

	/**
	 * Collects every kept raw image of both hands into one User, converting each to BMP with the
	 * device size, and registers it. The reply is 200 with idkitId when registerUser returns an id
	 * above 0, otherwise 401. Exceptions other than IDKitException are not caught here and leave
	 * the method.
	 */
	public String saveImagesToBribetra(String afisIp, String afisPort) throws JSONException {
		imgObj = new JSONObject();
		int bribetraUserId = 0;
		IDKit idkit = connectIdkit(afisIp, afisPort);
		try {
			User user = new User();

			IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;

			for (int i = 0; i < rightFingerArrFull.size(); i++) {
				if (rightFingerArrFull.get(i) == null)
					continue;
				// Slots 0 to 4 map to thumb through little finger. A higher index hits the default
				// case and keeps the position from the previous finger, or UNKNOWN_FINGER if it is
				// the first.
				switch (i) {
				case 0:
					fingerPosition = IDKit.FingerPosition.RIGHT_THUMB;
					break;
				case 1:
					fingerPosition = IDKit.FingerPosition.RIGHT_INDEX;
					break;
				case 2:
					fingerPosition = IDKit.FingerPosition.RIGHT_MIDDLE;
					break;
				case 3:
					fingerPosition = IDKit.FingerPosition.RIGHT_RING;
					break;
				case 4:
					fingerPosition = IDKit.FingerPosition.RIGHT_LITTLE;
					break;
				default:
					break;
				}
				user.addFingerprint(fingerPosition, idkit
						.convertRawImage2Bmp(deviceInfo.imageWidth,
								deviceInfo.imageHeight, rightFingerArrFull
										.get(i)));
			}

			for (int i = 0; i < leftFingerArrFull.size(); i++) {
				if (leftFingerArrFull.get(i) == null)
					continue;
				switch (i) {
				case 0:
					fingerPosition = IDKit.FingerPosition.LEFT_THUMB;
					break;
				case 1:
					fingerPosition = IDKit.FingerPosition.LEFT_INDEX;
					break;
				case 2:
					fingerPosition = IDKit.FingerPosition.LEFT_MIDDLE;
					break;
				case 3:
					fingerPosition = IDKit.FingerPosition.LEFT_RING;
					break;
				case 4:
					fingerPosition = IDKit.FingerPosition.LEFT_LITTLE;
					break;
				default:
					break;
				}
				user.addFingerprint(fingerPosition, idkit
						.convertRawImage2Bmp(deviceInfo.imageWidth,
								deviceInfo.imageHeight, leftFingerArrFull
										.get(i)));
			}
			bribetraUserId = idkit.registerUser(user);
			idkit.terminateModule();
		} catch (IDKitException idKitException) {
			idKitException.printStackTrace();
			idkit.terminateModule();
			imgObj.put("code", "401");
			imgObj.put("detail", "Error in Saving"
					+ idKitException.getMessage());
		}
		// After an IDKitException the id stays 0, so this branch replaces the error detail with
		// "Unable to Save contact admin". The kept lists are not emptied here; only OnClear or
		// init does that.
		if (bribetraUserId > 0) {
			imgObj.put("code", "200");
			imgObj.put("idkitId", bribetraUserId);
		} else {
			imgObj.put("code", "401");
			imgObj.put("detail", "Unable to Save contact admin");
		}
		return imgObj.toString();
	}

	/**
	 * Sends the capture as PNG rather than raw bytes, so the page gets an image it can show
	 * directly; toString("ASCII") is enough because Base64 output is plain ASCII. Returns null if
	 * writing fails.
	 */
	private String convertBase64String(BufferedImage image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64OutputStream bi64 = new Base64OutputStream(baos);
		try {

			ImageIO.write(image, "png", bi64);
			// closing writes out the final encoded block
			bi64.close();
			baos.flush();
			String data = baos.toString("ASCII");
			baos.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Encodes the raw minutiae template bytes; returns null if encoding throws.
	 */
	private String ConvertToBase64(byte[] rawArray) {

		try {

			return Base64.encodeBase64String(rawArray);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String OnInquiry(final String info) {
		
		// info is "afisIp|afisPort"; fewer than two fields throws before the privileged block.
		String[] splitString = info.split("\\|");
 
		System.out.println("OnInquiry Info collected for"
				+ splitString[0] + "\t" + splitString[1]);
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return inquiryInfo(			
							splitString[0], splitString[1]);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		});
		return isValid;
	}
	
	/**
	 * Captures one finger and asks the server which enrolled user it belongs to, without touching
	 * the kept lists. It replies 200 with both encodings, quality and idkitId when a user id above
	 * 0 is found, 401 "Finger Not Enrolled!!" otherwise, 501 with the message on an IDKit or other
	 * error, and 401 "Unable to Capture Fingerprint" when the capture fails.
	 */
	private String inquiryInfo(String afisIp, String afisPort) throws JSONException {
		
		codeObj = new JSONObject();
		imgObj = new JSONObject();
		int[] quality = new int[1];
		minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
		String response = "-2";
		try {
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth,
					deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster()
					.getDataBuffer()).getData();

			long iError = 0;
			iError = jfpLib.getImage(rawImgbyteArr);
			jfpLib.getImageQuality(deviceInfo.imageWidth,
					deviceInfo.imageHeight, rawImgbyteArr, quality);
			System.out.println("GetImage Success ##" + deviceInfo.imageWidth);

			if (iError == 0) {

				iError = jfpLib.getMinutiae(rawImgbyteArr, minutiaeTemplate);
				IDKit idkit = connectIdkit(afisIp, afisPort);
				if (idkit != null) {
					try {
						User validateUser = new User();

						IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;

						validateUser.addFingerprint(fingerPosition, idkit
								.convertRawImage2Bmp(deviceInfo.imageWidth,
										deviceInfo.imageHeight, rawImgbyteArr));

						IDKit.SearchResult result[] = idkit.findFingerprint(
								validateUser, 0);
						// Only the single best candidate is read; a user id above 0 means the
						// finger belongs to an enrolled user.
						int userID = result[0].userID;
						System.out.println("Image Id : " + userID);
						idkit.terminateModule();

						if (userID > 0) {
							String rawImg64 = convertBase64String(rawBufferImage);
							String minImg64 = ConvertToBase64(minutiaeTemplate);
							imgObj.put("code", "200");
							imgObj.put("detail", "Validated succesfully!!");
							imgObj.put("minArrImgLength", minutiaeTemplate.length);
							imgObj.put("minStrImgLength", minImg64.length());
							imgObj.put("minImgStr64", minImg64);
							imgObj.put("rawArrImgLength", rawImgbyteArr.length);
							imgObj.put("rawArrStrLength", rawImg64.length());
							imgObj.put("rawImg64", rawImg64);
							imgObj.put("quality", quality);
							imgObj.put("idkitId", userID);
							return imgObj.toString();
						} else {
							imgObj.put("code", "401");
							imgObj.put("detail", "Finger Not Enrolled!!");
							return imgObj.toString();
						}

					} catch (IDKitException e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);

					} catch (Exception e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);

					}
					return imgObj.toString();
				}
				// Reached when connectIdkit returned null; the method then falls through to the
				// 401 "Unable to Capture Fingerprint" reply below.
				response = imgObj.toString();

			} else {
				imgObj.put("code", "401");
				imgObj.put("detail", "Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
		}

		imgObj.put("code", "401");
		imgObj.put("detail", "Unable to Capture Fingerprint");
		return imgObj.toString();

	}
	
	public String OnValidate(final String info) {

		// info is "imageId|afisIp|afisPort", for example "42|afis|9000". A non-numeric id makes
		// parseInt throw inside the action, and because only JSONException is caught there, that
		// exception leaves the call.
		String[] splitString = info.split("\\|");

		System.out.println("OnValidate Info collected for"
				+ splitString[0] + "\t" + splitString[1] + "\t"
				+ splitString[2]);
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return validateInfo(
							Integer.parseInt(splitString[0]),
							splitString[1], splitString[2]);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		});
		return isValid;
	}

	/**
	 * Captures one finger and matches it one to one against the stored record imageId, rather than
	 * searching all users. The replies use the same codes as inquiryInfo, with "Validated
	 * succesfully!!" or "Failed to Validate!!" as detail and no idkitId.
	 */
	private String validateInfo(int imageId, String afisIp, String afisPort) throws JSONException {
		
		codeObj = new JSONObject();
		imgObj = new JSONObject();
		int[] quality = new int[1];
		minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
		String response = "-2";
		if (deviceInfo == null)
		{
			System.out.println("Null Device Detected");
			initailizeDevice();
		}
		try {
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth,
					deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster()
					.getDataBuffer()).getData();

			long iError = 0;
			iError = jfpLib.getImage(rawImgbyteArr);
			jfpLib.getImageQuality(deviceInfo.imageWidth,
					deviceInfo.imageHeight, rawImgbyteArr, quality);
			System.out.println("GetImage Success ##" + deviceInfo.imageWidth);

			if (iError == 0) {

				iError = jfpLib.getMinutiae(rawImgbyteArr, minutiaeTemplate);
				IDKit idkit = connectIdkit(afisIp, afisPort);
				if (idkit != null) {
					try {
						User validateUser = new User();

						IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;

						validateUser.addFingerprint(fingerPosition, idkit
								.convertRawImage2Bmp(deviceInfo.imageWidth,
										deviceInfo.imageHeight, rawImgbyteArr));

						IDKit.MatchResult result = idkit.matchFingerprint(
								validateUser, 0, imageId);
						System.out.println("Similarity score & Index: "
								+ result.score + "\t" + result.bestIndex);
						idkit.terminateModule();
						// Both tests must pass: a score of 12000 with bestIndex 1 validates, while
						// a score of exactly 9999, or a bestIndex of 0 at any score, gives "Failed
						// to Validate!!".
						if (result.score > 9999 && result.bestIndex > 0) {
							String rawImg64 = convertBase64String(rawBufferImage);
							String minImg64 = ConvertToBase64(minutiaeTemplate);
							imgObj.put("code", "200");
							imgObj.put("detail", "Validated succesfully!!");
							imgObj.put("minArrImgLength", minutiaeTemplate.length);
							imgObj.put("minStrImgLength", minImg64.length());
							imgObj.put("minImgStr64", minImg64);
							imgObj.put("rawArrImgLength", rawImgbyteArr.length);
							imgObj.put("rawArrStrLength", rawImg64.length());
							imgObj.put("rawImg64", rawImg64);
							imgObj.put("quality", quality);
							return imgObj.toString();
						} else {
							imgObj.put("code", "401");
							imgObj.put("detail", "Failed to Validate!!");
							return imgObj.toString();
						}

					} catch (IDKitException e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);

					} catch (Exception e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);

					}
					return imgObj.toString();
				}
				response = imgObj.toString();

			} else {
				imgObj.put("code", "401");
				imgObj.put("detail", "Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
		}

		imgObj.put("code", "401");
		imgObj.put("detail", "Unable to Capture Fingerprint");
		return imgObj.toString();

	}
	

	public String OnClear() {
		// The scanner is closed before the lists are emptied, so OnDeviceInit is needed again
		// before the next scan. The result is always "0", whatever close reported.
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					close();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return clearImage();
			}
		});
		return isValid;
	}

	/**
	 * New lists replace the old ones instead of clearing them, so the arrays held before are no
	 * longer referenced from this applet.
	 */
	private String clearImage() {
		System.out.println("Clearing called ##");
		rightFingerArrFull = new ArrayList<byte[]>();
		leftFingerArrFull = new ArrayList<byte[]>();
		rightFingerArrSecu = new ArrayList<byte[]>();
		leftFingerArrSecu = new ArrayList<byte[]>();
		return "0";
	}
	
	//***************************** Card Personalization ****************************
	public String deviceConnected() {
		// Returns "0" when a card terminal can be connected, otherwise "CardReader Not Detected";
		// any exception becomes its message.
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {
			
				public String run() {
	               
					String response = checkDevice();
					return response;
				}
	        });
           
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }        
	}
	
	/**
	 * Only the terminal connection is tested; no card needs to be inserted.
	 */
	protected String checkDevice() {
		System.out.println("CARD APPLET VERSION 0.1.1");
        CardTransactions  cardTransactions = new CardTransactions();
        boolean isConnected = cardTransactions.connectTerminal();
        if(isConnected)
        	return "0";
        return "CardReader Not Detected";
	}
	
	public String readPers() {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {
			
				public String run() {
	               
					String response = readPersonalFile();
					return response;
				}
	        });
           
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }        
	}
	
	/**
	 * Only cardConnect decides the outcome; the terminal and file selection results are only
	 * logged. A read of 102 characters or fewer returns "-2", and a missing card returns "Card Not
	 * Inserted".
	 */
	protected String readPersonalFile() {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();	
		System.out.println("isPresent ## "+isPresent);
		if(isPresent) {
			// 3F00 is the ISO 7816 master file identifier, selected before each file operation on
			// the card.
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			String readString = cardTransactions.readPersonalFile("<PERSONAL_FILE_KEY>", "1001", "EF");
			boolean isDisconnected = cardTransactions.cardDisconnect();	
			System.out.println("isDisconnected ## "+isDisconnected);
			if(readString.length() > 102)
				return readString;
			return "-2";
		}
		return "Card Not Inserted";
		
	}

	public String readWallet(String companyKey, final String fWallet, final String lWallet, final String rWallet, final String tWallet) {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {
			
				public String run() {
	               
					String response = readWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet);
					return response;
				}
	        });
           
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }        
	}

	/**
	 * Same session steps as readPersonalFile, but the wallet read counts as valid when it is
	 * longer than 5 characters; otherwise "-2".
	 */
	protected String readWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();	
		System.out.println("isPresent ## "+isPresent);
		if(isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			String readString = cardTransactions.readWalletFile("<COMPANY_CARD_KEY>", fWallet, lWallet, rWallet, tWallet);
			boolean isDisconnected = cardTransactions.cardDisconnect();	
			System.out.println("isDisconnected ## "+isDisconnected);
			if(readString.length() > 5)
				return readString;
			return "-2";
		}
		return "Card Not Inserted";
		
	}

	public String writeWallet(String companyKey, final String fWallet, final String lWallet, final String rWallet, final String tWallet, final String commandData) {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {
			
				public String run() {
	               
					String response = writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet, commandData);
					return response;
				}
	        });
           
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }        
	}

	/**
	 * Returns "0" whenever a card is present; the write call's own result does not change the
	 * reply.
	 */
	protected String writeWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();	
		System.out.println("isPresent ## "+isPresent);
		if(isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			cardTransactions.writeWalletFile("<COMPANY_CARD_KEY>", fWallet, lWallet, rWallet, tWallet, commandData);
			boolean isDisconnected = cardTransactions.cardDisconnect();	
			System.out.println("isDisconnected ## "+isDisconnected);
			return "0";
		}
		return "Card Not Inserted";
		
	}
	
	public String writeLinear(String companyKey, final String fWallet, final String lWallet, final String rWallet, final String tWallet, final String commandData) {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {
			
				public String run() {
	               
					String response = writeLinearFile(companyKey, fWallet, lWallet, rWallet, tWallet, commandData);
					return response;
				}
	        });
           
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }        
	}
	
	/**
	 * Same flow as writeWalletFile but updates a linear record; it likewise returns "0" whenever a
	 * card is present.
	 */
	protected String writeLinearFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();	
		System.out.println("isPresent ## "+isPresent);
		if(isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			cardTransactions.updateLinearRecord("<COMPANY_CARD_KEY>", fWallet, lWallet, rWallet, tWallet, commandData);
			boolean isDisconnected = cardTransactions.cardDisconnect();	
			System.out.println("isDisconnected ## "+isDisconnected);
			return "0";
		}
		return "Card Not Inserted";
		
	}
	
	
	public String cardPers(String companyKey, final String cardSerial,
			final String cardNumber, final String virginizeKey,
			final String fCardNo, final String lCardNo, final String fSerialNo,
			final String lSerialNo, final String fPersonal,
			final String lPersonal, final String fWalletA,
			final String lWalletA, final String rWalletA, final String tWalletA,
			final String fWalletB, final String lWalletB, final String rWalletB,
			final String tWalletB, final String fWalletC,
			final String lWalletC, final String rWalletC, final String tWalletC,
			final String fWalletD, final String lWalletD, final String rWalletD,
			final String tWalletD, final String fWalletE,
			final String lWalletE, final String rWalletE, final String tWalletE,
			final String fBio, final String lBio, final String rBio,
			final String tBio, final String personalData, final String feeAmount) {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {

				public String run() {

					// The four transaction file arguments (transFile, tfLength, tfRecordLen,
					// tfFileType) are always passed as empty strings from here.
					String response = personalizeCard(companyKey, cardSerial,
							cardNumber, virginizeKey, fCardNo, lCardNo,
							fSerialNo, lSerialNo, fPersonal, lPersonal,
							fWalletA, lWalletA, rWalletA, tWalletA, fWalletB,
							lWalletB, rWalletB, tWalletB, fWalletC, lWalletC,
							rWalletC, tWalletC, fWalletD, lWalletD, rWalletD,
							tWalletD, fWalletE, lWalletE, rWalletE, tWalletE,
							fBio, lBio, rBio, tBio, "", "", "", "", personalData, feeAmount);
					return response;
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	/**
	 * A card whose master file can be selected is treated as already personalized and left
	 * unchanged. Otherwise the card structures are created, the personal file is written and the
	 * fee is set, and "0" is returned only when both the creation and the personal file update
	 * succeed, else "-2".
	 */
	protected String personalizeCard(String companyKey, String cardSerial,
			String cardNumber, String virginizeKey, String fCardNo,
			String lCardNo, String fSerialNo, String lSerialNo,
			String fPersonal, String lPersonal, String fWalletA,
			String lWalletA, String rWalletA, String tWalletA, String fWalletB,
			String lWalletB, String rWalletB, String tWalletB, String fWalletC,
			String lWalletC, String rWalletC, String tWalletC, String fWalletD,
			String lWalletD, String rWalletD, String tWalletD, String fWalletE,
			String lWalletE, String rWalletE, String tWalletE, String fBio,
			String lBio, String rBio, String tBio, String transFile,
			String tfLength, String tfRecordLen, String tfFileType,
			String personalData, String feeAmount) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			if (!isFreshCard) {
				boolean isWritten = cardTransactions.createUdsmStructures(
						"<COMPANY_CARD_KEY>", cardSerial, cardNumber,
						"<VIRGINIZE_KEY>", fCardNo, lCardNo, fSerialNo,
						lSerialNo, fPersonal, lPersonal, fWalletA, lWalletA,
						rWalletA, tWalletA, fWalletB, lWalletB, rWalletB,
						tWalletB, fWalletC, lWalletC, rWalletC, tWalletC,
						fWalletD, lWalletD, rWalletD, tWalletD, fWalletE,
						lWalletE, rWalletE, tWalletE, fBio, lBio, rBio, tBio,
						transFile, tfLength, tfRecordLen, tfFileType, feeAmount);

				boolean isUpdated = cardTransactions.updatePersonalFile(
						fPersonal, lPersonal, personalData);
				// The fee update's result is not part of the outcome; only isWritten and isUpdated
				// decide the reply.
				cardTransactions.updateFeeUdsm("<COMPANY_CARD_KEY>", fWalletD, lWalletD,
						rWalletD, tWalletD, "L", "0", feeAmount);
				boolean isDisconnected = cardTransactions.cardDisconnect();
				System.out.println("isDisconnected ## " + isDisconnected);
				if (isWritten && isUpdated) {					
					return "0";
				}
				return "-2";

			}
			// if Card Already Personalized
			cardTransactions.cardDisconnect();
			return "Card is Already Personalized, Please try to Format & Re-Issue";
		}
		return "Card Not Inserted";
	}

	public String formatCard() {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {

				public String run() {

					String response = virginize();
					return response;
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}
	
	/**
	 * Tries one virginize key and, if that fails, a second; either success returns "0". Both
	 * failing gives "Failed to Format the Card : -1", and no card gives ": -2".
	 */
	protected String virginize() {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			boolean formatted = cardTransactions
					.virginizeCard("<VIRGINIZE_KEY>");	
			if (formatted) {
				cardTransactions.cardDisconnect();
				return "0";
			}
			formatted = cardTransactions
					.virginizeCard("<ALTERNATE_VIRGINIZE_KEY>");	
			cardTransactions.cardDisconnect();
			if (formatted)
				return "0";
			return "Failed to Format the Card : -1";
		}
		return "Failed to Format the Card : -2";
	}
	
	public String writeBio(String fileLen, String recordLen, String bioData) {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {

				public String run() {

					String response = writeBioData(fileLen, recordLen, bioData);
					return response;
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}
	
	/**
	 * bioData holds four Base64 images joined so that each one ends in "==", for example
	 * "p1==p2==p3==p4==". Splitting on "==" removes that padding and the loop adds it back before
	 * decoding, so an image whose encoding does not end in "==" would be split in the wrong place.
	 */
	protected String writeBioData(String file, String recordLen, String bioData){
		
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			
			ArrayList<FingerPrintVO> fingerVOArr = new ArrayList<FingerPrintVO>();
			String[] baseArr = bioData.split("==");
			// Exactly the first four parts are used: fewer than four throws, and any extra parts
			// are ignored.
			for(int i=0;i<4;i++) {
				FingerPrintVO fingerVO = new FingerPrintVO();			
				byte[] image = baseToByte(baseArr[i]+"==");
				fingerVO.setImage(image);
				fingerVO.setImageType("S");
				fingerVOArr.add(fingerVO);
			}			
			FingerPrintVO fingerVO = new FingerPrintVO();			
			// The returned object replaces the empty one passed in, and its isSaved flag decides
			// between "0" and the failure text.
			fingerVO = cardTransactions.cardFingerPrintRW('W', fingerVO, fingerVOArr, file, recordLen);
			cardTransactions.cardDisconnect();
			if(fingerVO.isSaved())
				return "0";
			return "Failed to Write BIO Data";
		}
		return "Failed to Write BIO Data";
	}
	
	/**
	 * Strings shorter than 800 characters are decoded whole. Longer ones decode only the text
	 * before the first "==", so "X==Y" with 1000 characters decodes just X. The initial 400-byte
	 * array is always replaced by the decoded result.
	 */
	private static byte[] baseToByte(String base) {
		byte[] img = new byte[400];
		if(base.length() < 800) {
			img = Base64.decodeBase64(base.getBytes());
			return img;
		}		
		String[] baseSplit = base.split("==");
		img = Base64.decodeBase64(baseSplit[0].getBytes());
		return img;
	}
	public String readBio(String fileLen, String recordLen, String bioData) {
		try {

			return AccessController.doPrivileged(new PrivilegedAction<String>() {

				public String run() {

					String response = readBioData(fileLen, recordLen, bioData);
					return response;
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	/**
	 * Reads every image stored on the card, disconnects, then compares the decoded bioData against
	 * them with the card-side comparison. It returns "0" when that comparison reports true, "-1"
	 * when it reports false, and the failure text when no card is present.
	 */
	protected String readBioData(String fileLen, String recordLen, String bioData) {
		
		System.out.println("readBioData 0####");
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
									
			ArrayList<FingerPrintVO> fingerVOArr = new ArrayList<FingerPrintVO>();
			FingerPrintVO fingerVO = new FingerPrintVO();			
			fingerVO = cardTransactions.cardFingerPrintRW('R', fingerVO, null, fileLen, recordLen);
			cardTransactions.cardDisconnect();
			System.out.println("readBioData 1####"+fingerVO.getAllImages().size());
			byte[] image = baseToByte(bioData);
			System.out.println("readBioData 2####"+image.length);
			boolean isMatched = cardTransactions.isImageDistinct(image, fingerVO.getAllImages());
			System.out.println("readBioData 3####"+isMatched);
			if(isMatched)
				return "0";
			return "-1";
		}
		return "Failed to Read BIO Data";
	}

}
