/*
 * A browser applet that drives a USB fingerprint scanner and reports every result to page script
 * as a JSON string carrying a code field. OnDeviceInit, OnFingerScan and onClose wrap
 * initailizeDevice, getImage and close in AccessController.doPrivileged so that script-initiated
 * calls run with the applet's own permissions. These methods share the jfpLib, deviceInfo,
 * rawBufferImage and minutiaeTemplate fields. Initialization must come first, because scanning
 * needs an open library object and the image dimensions from deviceInfo. The applet lifecycle
 * methods stop and destroy also close the device.
 */
package com.zenlafen.appbio;

import ValdaTor.FDxSDK.jni.FDxDeviceInfoParam;
import ValdaTor.FDxSDK.jni.FDxDeviceName;
import ValdaTor.FDxSDK.jni.FDxMinutiaeSize;
import ValdaTor.FDxSDK.jni.FDxPortAddr;
import ValdaTor.FDxSDK.jni.JFPLib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BioApplet extends JApplet {

	private FDxDeviceInfoParam deviceInfo = new FDxDeviceInfoParam();
	private JFPLib jfpLib = null;
	private long devicePort;
	private long ret;
	private BufferedImage rawBufferImage;
	/**
	 * A single template buffer reused on every scan and overwritten by getMinutiae.
	 */
	byte[] minutiaeTemplate = new byte[FDxMinutiaeSize.MINSIZE_400];
	JSONArray deviceArr = new JSONArray();
	JSONArray imgArray = new JSONArray();
	JSONObject deviceObj = new JSONObject();
	JSONObject codeObj = new JSONObject();
	JSONObject imgObj = new JSONObject();

	@Override
	public void init() {
		System.out.println("BIO Init");
	}

	public String OnDeviceInit() {

		// Runs with the applet's permissions instead of those of the calling script. A
		// JSONException is turned into an empty string here.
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
	 * Opens the scanner and returns its image size and DPI with code 200. Failures return a detail
	 * message with code 401 or 500.
	 */
	public String initailizeDevice() throws JSONException {

		deviceObj = new JSONObject();
		try {
		// When a library object already exists, the else branch closes it and calls this method
		// again. That nested call replaces deviceObj, so the final return carries the reopened
		// device's result.
		if (jfpLib == null) {
			try {
			// If construction throws, jfpLib stays null and the check below reports "Error to
			// Initialize JFPLib" with code 500.
			jfpLib = new JFPLib(FDxDeviceName.CN_FDU03);
			}catch(Exception e) {
				e.printStackTrace();
			}

			if (jfpLib != null && jfpLib.jniLoadStatus == 0) {

				// Lets the library choose the port rather than fixing one.
				devicePort = FDxPortAddr.AUTO_DETECT;
				ret = jfpLib.openDevice(devicePort);
				if (ret == 0) {
					ret = jfpLib.getDeviceInfo(deviceInfo);
					if (ret == 0) {
						// An 8-bit gray image uses one byte per pixel. For example, a 260×300
						// sensor gives a 78,000-byte raster.
						rawBufferImage = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight,
								BufferedImage.TYPE_BYTE_GRAY);
						ret = jfpLib.setContrast(deviceInfo.contrast);
						
						deviceObj.put("code", 200);
						deviceObj.put("imageDpi", deviceInfo.imageDPI);
						deviceObj.put("imageHeight", deviceInfo.imageHeight);
						deviceObj.put("imageWidth", deviceInfo.imageWidth);
					} else {
						System.out.println("GetDevice Info Error contact admin");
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

		} else {
			// Already open: close the device and initialize it again
			System.out.println("Initialize x");
			jfpLib.closeDevice();
			jfpLib = null;
			initailizeDevice();
		}
		}catch(Exception e) {
			deviceObj.put("detail",e.getMessage());
			deviceObj.put("code","500");
			e.printStackTrace();
		}
		return deviceObj.toString();
	}

	public String OnFingerScan() {

		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return getImage();
				} catch (JSONException e) {
					
					return null;
				}
			}
		});

		return isValid;
	}

	public String getImage() throws JSONException {
		codeObj = new JSONObject();
		imgObj = new JSONObject();
		int quality[] = new int[1];
		try {

			// A new image is made for each scan. For TYPE_BYTE_GRAY, getData returns the raster's
			// backing array, so the library writes pixels straight into the image that is later
			// encoded as PNG.
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight,
					BufferedImage.TYPE_BYTE_GRAY);
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster().getDataBuffer()).getData();
			long iError = 0;
			String rawImg64, minImg64;

			// Quality is computed on the buffer before iError is checked, so it runs even on a
			// failed capture.
			iError = jfpLib.getImage(rawImgbyteArr);
			jfpLib.getImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, rawImgbyteArr, quality);
		
			if(iError == 0)
			  { 							
					// Minutiae are extracted from the same raw bytes into the shared template
					// buffer.
					iError = jfpLib.getMinutiae(rawImgbyteArr, minutiaeTemplate);					
					if (iError != 0) {
						imgObj.put("code","401");
						imgObj.put("detail","Unable to Capture Fingerprint");
						return imgObj.toString();
					}
					rawImg64 = convertBase64String(rawBufferImage);
					minImg64 = ConvertToBase64(minutiaeTemplate);
					imgObj.put("code","200");
					imgObj.put("minArrImgLength", minutiaeTemplate.length);
					imgObj.put("minStrImgLength", minImg64.length());
					imgObj.put("minImgStr64", minImg64);
					imgObj.put("rawArrImgLength", rawImgbyteArr.length);
					imgObj.put("rawArrStrLength", rawImg64.length());
					imgObj.put("rawImg64", rawImg64);
					imgObj.put("quality", quality);
				return imgObj.toString();
			  }
			else
			{
				imgObj.put("code","401");
				imgObj.put("detail","Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			imgObj.put("code","401");
			imgObj.put("detail","Unable to Capture Fingerprint");
			return imgObj.toString();
		}
	}

	private String convertBase64String(BufferedImage image) {
		
		// The PNG is encoded while it is written: ImageIO writes into the Base64 stream, which
		// writes into baos. On failure the method returns null.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64OutputStream bi64 = new Base64OutputStream(baos);
		String data = null;
		try {
			ImageIO.write(image, "png", bi64);
			// Closing the encoder writes its remaining bytes and padding
			bi64.close();
			// Base64 output contains only ASCII characters, so this decoding keeps it unchanged.
			data = baos.toString("ASCII");
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;

	}
	/**
	 * Returns null if encoding throws.
	 */
	private String ConvertToBase64(byte[] rawArray)
	{
		String base64String=null;
		try
		{
			base64String = Base64.encodeBase64String(rawArray);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return base64String;
	}
	
	@Override
	public void stop() {
		try {
			close();
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		try {
			close();
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	public String onClose() {
		String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				try {
					return close();
				} catch (JSONException e) {
					
					return null;
				}
			}
		});

		return isValid;
	}

	/**
	 * jfpLib is cleared only after closeDevice returns 0. If the close fails, the field stays set
	 * and a later call tries again.
	 */
	private String close() throws JSONException {

		codeObj = new JSONObject();
		long iError = 0;
		// A null library means nothing was opened or it was already closed, which is reported as
		// code 500.
		if (jfpLib != null) {
			iError = jfpLib.closeDevice();
			if (iError == 0) {
				jfpLib = null;
				try
				{
					codeObj.put("code","200");
					codeObj.put("detail","Close Success");
				return codeObj.toString();
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			} else {
				System.out.println("Close 5");
				try {
					codeObj.put("code","500");
					codeObj.put("detail","Unable to Close");
				return codeObj.toString();
				}catch(JSONException e)
				{
					e.printStackTrace();
				}

			}
		} else {
			System.out.println("Close 6");
			codeObj.put("code","500");
			codeObj.put("detail","No OpenDevice To Close");
			return codeObj.toString();
		}
		return null;
		}
	
}
