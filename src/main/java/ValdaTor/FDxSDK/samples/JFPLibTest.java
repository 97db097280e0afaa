/*
 * Runs an interactive check of a fingerprint sensor through JFPLib. It loads the library for one
 * device name, opens the device, switches the LEDs, tunes and configures the device, and reads
 * device info. It then captures three images of the same finger, extracts a template from each,
 * and compares them three ways before closing the device and the library. All state is held in
 * locals of main. The deviceInfo object filled by getDeviceInfo sets the size of every image
 * buffer and supplies the values passed back to setBrightness, setContrast, setGain and
 * resetExtractionModule, so it must be read before any capture. Every step prints its return code
 * and the run carries on whatever the code is; only getImage and getMinutiae results decide
 * whether files are written.
 */
package ValdaTor.FDxSDK.samples;

import ValdaTor.FDxSDK.jni.FDxDeviceInfoParam;
import ValdaTor.FDxSDK.jni.FDxDeviceName;
import ValdaTor.FDxSDK.jni.FDxError;
import ValdaTor.FDxSDK.jni.FDxMinutiaeSize;
import ValdaTor.FDxSDK.jni.FDxPortAddr;
import ValdaTor.FDxSDK.jni.FDxSecurityLevel;
import ValdaTor.FDxSDK.jni.JFPLib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Title: JFPLibTest.java
 * Description: ValdaTor FDx Test Program for get image and fingerprint matching
 */
public class JFPLibTest {

	/**
	 * Ignores args. The whole device sequence runs only when the JNI load status is 0; otherwise
	 * main returns right after printing the instantiation message.
	 */
	public static void main(String[] args) {
    	// Scratch buffer for the <Enter> pauses; its contents are never used. A line longer than
    	// 100 bytes leaves the rest in System.in, where the next prompt's read picks it up.
    	byte[] buffer 				= new byte[100];
    	// Receives the typed finger name. The name scan below needs a line break or NUL byte
    	// inside these 100 bytes to find where the name ends.
    	byte[] fingerBuffer			= new byte[100];
    	
    	int index					= 0;
    	// Stays 0 unless the name scan finds a terminator after at least one character, which
    	// selects the default name.
    	int bufferLength			= 0;
    	
    	long result					= 0;
    	// This initial value survives only when reading the finger name throws; otherwise the name
    	// is either the typed text or "finger".
    	String fingerName			= "Finger";
    	
        // The three templates used below hold captures 1, 2 and 3 in that order. Each is
        // MINSIZE_400 bytes, and that full length is what gets written to the .min files.
        byte[] reg_template 		= new byte[FDxMinutiaeSize.MINSIZE_400];
        byte[] verify_template 		= new byte[FDxMinutiaeSize.MINSIZE_400];
        byte[] balanced_template 	= new byte[FDxMinutiaeSize.MINSIZE_400];
        byte[] anr_template 		= new byte[FDxMinutiaeSize.MINSIZE_400];
        
        JFPLib jfplib				= null;
        
        FDxDeviceInfoParam deviceInfo = null;
        
        // Zeroes the name buffer so that any byte past what read stores counts as a NUL
        // terminator.
        for (index = 0; index < fingerBuffer.length; index++) {
        	fingerBuffer[index] = (byte)0;
        }
              
        //////////////////////////////////////////////////////////////////////////
        // display banner
        
    	System.out.println("");
    	System.out.println("###############################");
    	System.out.println("ValdaTor FDx SDK for Java");
    	System.out.println("JFPLib JNI Library Test Program");
    	System.out.println("###############################");
    	System.out.println("");
    	
    	//////////////////////////////////////////////////////////////////////////
    	
    	System.out.println("Instantiate JFPLib Object");
    	
    	// Binds the library to the CN_FDU02 device name; jniLoadStatus must be 0 for any further
    	// call to be made.
    	jfplib = new JFPLib(FDxDeviceName.CN_FDU02);
    	if (jfplib != null && jfplib.jniLoadStatus == 0L) {
        	System.out.println (jfplib);
            // Open Device
            System.out.println("Call jfplib.openDevice(FDxPortAddr.AUTO_DETECT)");
            // The result is printed but not checked, so all later calls run even if the device
            // failed to open.
            result = jfplib.openDevice(FDxPortAddr.AUTO_DETECT);
            System.out.println("openDevice returned : [" + result + "]");

            // pause
        	System.out.print ("Press <Enter> to turn fingerprint sensor LEDs on >> ");
        	try {
        		// Blocks until a line is entered. The LED call sits inside the try, so it is
        		// skipped if reading the keyboard throws.
        		System.in.read(buffer);
        		
        		// Set Led On
                System.out.println("Call jfplib.setLedOn(true)");
                result = jfplib.setLedOn(true);
                System.out.println("setLedOn returned : [" + result + "]");
        		}
        	catch (IOException e) {
        		System.out.println("Exception reading keyboard : " + e);
        		}
            // Printed whatever setLedOn returned.
            System.out.println("Fingerprint Sensor LEDS should now be illuminated.");
            
            // pause
        	System.out.print ("Press <Enter> to turn fingerprint sensor LEDs off >> ");
        	try {
        		System.in.read(buffer);
        		
        		// Set Led Off
                System.out.println("Call jfplib.setLedOn(false)");
                result = jfplib.setLedOn(false);
                System.out.println("setLedOn returned : [" + result + "]");
        		}
        	catch (IOException e) {
        		System.out.println("Exception reading keyboard : " + e);
        		}			
            
            // pause
        	System.out.print ("Place a finger on the fingerprint sensor. Press <Enter> to tune device >> ");
        	try {
        		System.in.read(buffer);
        		
        		// Perform Auto Tuning
                System.out.println("Call jfplib.autoTuning()");
                System.out.println("Processing ... Please hold finger on sensor until complete.");
                // Runs while the finger is held on the sensor, as the earlier prompt asks.
                result = jfplib.autoTuning();
                System.out.println("Done ... ");
                // A return of ERROR_NOT_USED is reported as "not supported" rather than as a numeric
                // result. The same check is used for configure, resetMatchingEngine and setContrast.
                if (result == FDxError.ERROR_NOT_USED) {
                	System.out.println("autoTuning not supported on this platform.");
                }
                else {
                	System.out.println("autoTuning returned : [" + result + "]");
                }
        		}
        	catch (IOException e) {
        		System.out.println("Exception reading keyboard : " + e);
        		}			
            
          // Configure device
        	System.out.println("Call jfplib.configure()");
             // Called with argument 0L; the result goes through the same ERROR_NOT_USED check as
             // autoTuning.
             result = jfplib.configure(0L);
             if (result == FDxError.ERROR_NOT_USED) {
            	 System.out.println("configure not supported on this platform.");
             }
             else {
            	 System.out.println("configure returned : [" + result + "]");
             }  

            // Reset matching engine
          	System.out.println("Call jfplib.resetMatchingEngine()");
             result = jfplib.resetMatchingEngine();
             if (result == FDxError.ERROR_NOT_USED) {
            	 System.out.println("resetMatchingEngine not supported on this platform.");
             }
             else {
            	 System.out.println("resetMatchingEngine returned : [" + result + "]");
             }  

            // Get Device Info            
            System.out.println("Call jfplib.getDeviceInfo()");
            // A fresh parameter object is filled in place by getDeviceInfo. Its fields are printed
            // and used later even when the call returns a non-zero code.
            deviceInfo = new FDxDeviceInfoParam();
            result = jfplib.getDeviceInfo(deviceInfo);
            System.out.println("GetDeviceInfo returned : [" + result + "]");
            // The serial number is read through a method, while every other field is read
            // directly.
            System.out.println("\tdeviceInfo.DeviceSN:    [" + deviceInfo.deviceSN() + "]");
            System.out.println("\tdeviceInfo.Brightness:  [" + deviceInfo.brightness + "]");
            System.out.println("\tdeviceInfo.ComPort:     [" + deviceInfo.comPort + "]");
            System.out.println("\tdeviceInfo.ComSpeed:    [" + deviceInfo.comSpeed + "]");
            System.out.println("\tdeviceInfo.Contrast:    [" + deviceInfo.contrast + "]");
            System.out.println("\tdeviceInfo.DeviceID:    [" + deviceInfo.deviceID + "]");
            System.out.println("\tdeviceInfo.FWVersion:   [" + deviceInfo.FWVersion + "]");
            System.out.println("\tdeviceInfo.Gain:        [" + deviceInfo.gain + "]");
            System.out.println("\tdeviceInfo.ImageDPI:    [" + deviceInfo.imageDPI + "]");
            System.out.println("\tdeviceInfo.ImageHeight: [" + deviceInfo.imageHeight + "]");
            System.out.println("\tdeviceInfo.ImageWidth:  [" + deviceInfo.imageWidth + "]");            
            
            // The LEDs were switched off before tuning and stay off until the name is entered.
            System.out.println("Fingerprint Sensor LEDS should now be off.");
            System.out.println("The next tests will require mutiple captures of the same finger.");

            // get name of finger
          	System.out.print ("Which finger would you like to test with? (e.g. left thumb) >> ");
          	try {
          		// Stores up to 100 bytes, including the line terminator typed with <Enter>.
          		System.in.read(fingerBuffer);
          		
          		// name ends at the first line break or NUL; without one the default name is used
          		for (index = 0; index < fingerBuffer.length; index++) {
                   	// Example: typing "left thumb" then Enter puts 0x0a at index 10, so
                   	// bufferLength is 10 and the name is "left thumb". A CR LF ending stops at the
                   	// CR. A bare Enter stops at index 0, which leaves bufferLength at 0.
                   	if (fingerBuffer[index] == (byte)0x0a || fingerBuffer[index] == (byte)0x0d || fingerBuffer[index] == (byte)0x00) {
                   		bufferLength = index;
                   		break;
                   	}
          		}
          		if (bufferLength > 0) {
          			// Decodes with the platform default charset. The name becomes the prefix of
          			// every .raw and .min file written below.
          			fingerName = new String(fingerBuffer, 0, bufferLength);
          		}
          		else {
          			// Reached for an empty line, or when no terminator appears in the 100 bytes.
          			fingerName = "finger";
          		}
          		}
          	catch (IOException e) {
          		System.out.println("Exception reading keyboard : " + e);
          		}			
  
      		// Set Led On
            System.out.println("Call jfplib.setLedOn(true)");
            // Turns the LEDs back on so the first capture is taken with them lit.
            result = jfplib.setLedOn(true);
            System.out.println("setLedOn returned : [" + result + "]");

            //------------------------------------------------------------------------
            // capture #1
            // Place finger on fingerprint sensor.
            // After fingerName is on fingerprint sensor, get image of fingerprint on sensor and capture to template buffer
            // Save template to "fingerName1.min" file
            System.out.print ("Capture 1. Please place [" + fingerName + "] on sensor with LEDs on and press <ENTER> ");
            // One byte for each pixel of the reported width and height; for example, 260 by 300
            // gives 78000 bytes. Zero dimensions from a failed getDeviceInfo give an empty buffer.
            byte[] imageBuffer1 = new byte[deviceInfo.imageHeight * deviceInfo.imageWidth];
          	try {
          		System.in.read(buffer);

          		// Get Image and save it to "fingerName1.raw" file
                System.out.println("Call jfplib.getImage()");
                // getImage fills the buffer in place; the .raw file is written only when it
                // returns 0.
                result = jfplib.getImage(imageBuffer1);
                System.out.println("GetImage returned : [" + result + "]");
                if (result == 0L) {
                    // Creates or overwrites, for example, "left thumb1.raw" in the working
                    // directory. A failure to create or write it lands in the catch below and is
                    // printed with the keyboard message.
                    FileOutputStream fstream = new FileOutputStream(fingerName + "1.raw");
                    PrintStream p = new PrintStream( fstream );
                    p.write(imageBuffer1, 0, imageBuffer1.length);
                    p.close();
                    fstream.close();
                    
                    fstream	= null;
                    p		= null;
                }
          	}
          	catch (IOException e) {
          		System.out.println("Exception reading keyboard : " + e);
          	}
          
            // Get Error Code
            System.out.println("Call jfplib.getError()");
            // Prints whatever code getError returns after the first capture, whether or not that
            // capture succeeded.
            result = jfplib.getError();
            System.out.println("getError returned : [" + result + "]");
        
            // Set Brightness
            System.out.println("Call jfplib.setBrightness()");
            // Brightness, contrast and gain are written back with the values the device reported,
            // so these three calls exercise the setters without changing the settings.
            result = jfplib.setBrightness(deviceInfo.brightness);
            System.out.println("setBrightness returned : [" + result + "]");
        
            // Set Contrast
            System.out.println("Call jfplib.setContrast() - " + deviceInfo.contrast);
            result = jfplib.setContrast(deviceInfo.contrast);
            if (result == FDxError.ERROR_NOT_USED) {
            	System.out.println("setContrast not supported on this platform.");
            }
            else {
            	System.out.println("setContrast returned : [" + result + "]");
            }
        
            // Set Gain
            System.out.println("Call jfplib.setGain()");
            result = jfplib.setGain(deviceInfo.gain);
            System.out.println("setGain returned : [" + result + "]");

            // Reset Extraction Module
            System.out.println("Call jfplib.resetExtractionModule()");
            // Runs before the first getMinutiae, so extraction is set up with the same width,
            // height and DPI used to size the image buffers.
            result = jfplib.resetExtractionModule(deviceInfo.imageWidth, deviceInfo.imageHeight, deviceInfo.imageDPI);
            System.out.println("resetExtractionModule returned : [" + result + "]");
 
            // Create Template (Minutiae)
            System.out.println("Call jfplib.getMinutiae()");
            // Runs even if getImage failed, in which case it works on the buffer's zero contents.
            // A 0 result gates the template file.
            result = jfplib.getMinutiae(imageBuffer1, reg_template);
            System.out.println("getMinutiae returned : [" + result + "]");
          	
            try {
                // Save Template to "fingerName1.min" file
                if (result == 0L) {
                    // Writes all MINSIZE_400 bytes of the template, for example to "left
                    // thumb1.min".
                    FileOutputStream fstream = new FileOutputStream(fingerName + "1.min");
                    PrintStream p = new PrintStream( fstream );
                    p.write(reg_template, 0, reg_template.length);
                    p.close();
                    fstream.close();
                    
                    fstream	= null;
                    p		= null;
                }
            } catch (IOException e) {
            	System.out.println ("Exception writing minutiae file : " + e);
			}
            
            //------------------------------------------------------------------------
            // capture #2
            // remove finger from fingerprint sensor.
            // place finger on fingerprint sensor.
            // after finger is on fingerprint sensor, capture to template buffer
            // save template to "fingerName2.min" file
            System.out.println("Call jfplib.setLedOn(true)");
            // The LEDs are switched on again before each later capture; the result is printed
            // only.
            result = jfplib.setLedOn(true);
            System.out.println("setLedOn returned : [" + result + "]");
            System.out.print ("Capture 2. Remove and replace [" + fingerName + "] on sensor with LEDs on and press <ENTER> ");
            // Each capture gets its own buffer, so all three images remain available.
            byte[] imageBuffer2 = new byte[deviceInfo.imageHeight * deviceInfo.imageWidth];
          	try {
          		System.in.read(buffer);

          		// Get Image and save it to "fingerName2.raw" file
                System.out.println("Call jfplib.getImage()");
                result = jfplib.getImage(imageBuffer2);
                System.out.println("GetImage returned : [" + result + "]");
                if (result == 0L) {
                    FileOutputStream fstream = new FileOutputStream(fingerName + "2.raw");
                    PrintStream p = new PrintStream( fstream );
                    p.write(imageBuffer2, 0, imageBuffer2.length);
                    p.close();
                    fstream.close();
                    
                    fstream	= null;
                    p		= null;
                }
          	}
          	catch (IOException e) {
          		System.out.println("Exception reading keyboard : " + e);
          	}
          
            // Create Template (Minutiae)
            System.out.println("Call jfplib.getMinutiae()");
            // The second template is stored as verify_template, the probe in the first comparison.
            result = jfplib.getMinutiae(imageBuffer2, verify_template);
            System.out.println("getMinutiae returned : [" + result + "]");
          	
            try {
                // Save Template to "fingerName2.min" file
                if (result == 0L) {
                    FileOutputStream fstream = new FileOutputStream(fingerName + "2.min");
                    PrintStream p = new PrintStream( fstream );
                    p.write(verify_template, 0, verify_template.length);
                    p.close();
                    fstream.close();
                    
                    fstream	= null;
                    p		= null;
                }
            } catch (IOException e) {
            	System.out.println ("Exception writing minutiae file : " + e);
			}
            
            //------------------------------------------------------------------------
            // capture #3
            // remove finger from fingerprint sensor
            // place finger on fingerprint sensor.
            // after finger is on fingerprint sensor, capture to template buffer
            // save template to "fingerName3.min" file
            System.out.println("Call jfplib.setLedOn(true)");
            result = jfplib.setLedOn(true);
            System.out.println("setLedOn returned : [" + result + "]");
            System.out.print ("Capture 3. Remove and replace [" + fingerName + "] on sensor with LEDs on and press <ENTER> ");
            // The third capture uses the same steps as the second: LEDs on, pause, getImage, .raw
            // file, template, .min file.
            byte[] imageBuffer3 = new byte[deviceInfo.imageHeight * deviceInfo.imageWidth];
          	try {
          		System.in.read(buffer);

          		// Get Image and save it to "fingerName3.raw" file
                System.out.println("Call jfplib.getImage()");
                result = jfplib.getImage(imageBuffer3);
                System.out.println("GetImage returned : [" + result + "]");
                if (result == 0L) {
                    FileOutputStream fstream = new FileOutputStream(fingerName + "3.raw");
                    PrintStream p = new PrintStream( fstream );
                    p.write(imageBuffer3, 0, imageBuffer3.length);
                    p.close();
                    fstream.close();
                    
                    fstream	= null;
                    p		= null;
                }
          	}
          	catch (IOException e) {
          		System.out.println("Exception reading keyboard : " + e);
          	}
          
            // Create Template (Minutiae)
            System.out.println("Call jfplib.getMinutiae()");
            // The third template is stored as balanced_template, the probe in the second
            // comparison.
            result = jfplib.getMinutiae(imageBuffer3, balanced_template);
            System.out.println("getMinutiae returned : [" + result + "]");
          	
            try {
                // Save Template to "fingerName3.min" file
                if (result == 0L) {
                    FileOutputStream fstream = new FileOutputStream(fingerName + "3.min");
                    PrintStream p = new PrintStream( fstream );
                    p.write(balanced_template, 0, balanced_template.length);
                    p.close();
                    fstream.close();
                    
                    fstream	= null;
                    p		= null;
                }
            } catch (IOException e) {
            	System.out.println ("Exception writing minutiae file : " + e);
			}
                 
            //------------------------------------------------------------------------
            // matching
            
            // matching reg_template (capture 1) with verify_template (capture 2)
            System.out.println("Call jfplib.matchForRegister()");
            // Compares capture 1 with capture 2 at L5_NORMAL. Only a 0 result prints MATCH; any
            // other code, including an error, prints NO MATCH.
            result = jfplib.matchForRegister(reg_template, verify_template, FDxSecurityLevel.L5_NORMAL);
            System.out.println("matchForRegister returned : [" + result + "]");
            
            if (result == 0L) {
                System.out.println("<<MATCH>>)");
            } 
            else {
            	System.out.println("<<NO MATCH>>)");
            }
                    
            // match reg_template (capture 1) with balanced_template (capture 3)
            System.out.println("Call jfplib.matchForVerification()");
            // Compares capture 1 with capture 3 at the same security level and prints the result
            // the same way.
            result = jfplib.matchForVerification(reg_template, balanced_template, FDxSecurityLevel.L5_NORMAL);
            System.out.println("matchForVerification returned : [" + result + "]");
            
            if (result == 0L) {
                System.out.println("<<MATCH>>)");
            }
            else {
            	System.out.println("<<NO MATCH>>)");
            }

            // match reg_template (capture 1) with verify_template (capture 2) and balanced_template (capture 3)
            System.out.println("Call jfplib.matchForVerificationEx()");
            // Checks capture 1 against both capture 2 and capture 3 in one call; 0 again means
            // MATCH.
            result = jfplib.matchForVerificationEx(reg_template, verify_template, balanced_template, FDxSecurityLevel.L5_NORMAL);
            System.out.println("matchForVerificationEx returned : [" + result + "]");
        
            if (result == 0L) {
                System.out.println("<<MATCH>>)");
            }
            else {
            	System.out.println("<<NO MATCH>>)");
            }
                    
            //------------------------------------------------------------------------
            // close device
            System.out.println("Call jfplib.closeDevice()");
            // The device is closed before the library, and both results are printed only.
            result = jfplib.closeDevice();
            System.out.println("CloseDevice returned : [" + result + "]");
            
            //------------------------------------------------------------------------
            // close jfp library  
            System.out.println("Call jfplib.close()");
            result = jfplib.close();
            System.out.println("close returned : [" + result + "]");
     
            // Drops the only reference once the library has been closed; no JFPLib call follows.
            jfplib = null;
    	}
    }

}
