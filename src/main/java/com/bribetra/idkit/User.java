/*
 * Wraps one native fingerprint-engine user record behind a JNA pointer that is created in the
 * constructor and freed in the finalizer. Each public method forwards to a single native call or a
 * pair of them, passes the result code to IDKit.checkError, and then calls keepAlive(). Enum
 * arguments are sent as their ordinal, so the declaration order of the FingerPosition, ImageFormat
 * and TemplateFormat constants is the numbering the engine receives. Variable-size outputs use a
 * two-call pattern: the first call passes a null buffer to learn the length, and the second fills
 * an array of that size.
 */
package com.bribetra.idkit;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class User {
	static IDKit.IDKitLib idkitLib = IDKit.IDKitLib.INSTANCE; // Instantiate static library interface
	/**
	 * The native user handle owned by this object. It is set once by the constructor and released
	 * only by finalize().
	 */
	Pointer user = null;
	
	public User() {
		user = idkitLib.IEngine_InitUser();
		keepAlive();
	}
	
	public void clear() throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_ClearUser(user));
		keepAlive();
	}
	
	public void addFingerprint(IDKit.FingerPosition fingerPosition, byte[] fingerprintImage) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_AddFingerprint(user, fingerPosition.ordinal(), fingerprintImage));
		keepAlive();
	}
	
	public void addFingerprintFromFile(IDKit.FingerPosition fingerPosition, String filename) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_AddFingerprintFromFile(user, fingerPosition.ordinal(), filename));
		keepAlive();
	}
	
	public void setFingerprint(int fingerprintIndex, IDKit.FingerPosition fingerPosition, byte[] fingerprintImage) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_SetFingerprint(user, fingerprintIndex, fingerPosition.ordinal(), fingerprintImage));
		keepAlive();
	}
	
	public void setFingerprintFromFile(int fingerprintIndex, IDKit.FingerPosition fingerPosition, String filename) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_SetFingerprintFromFile(user, fingerprintIndex, fingerPosition.ordinal(), filename));
		keepAlive();
	}
	
	public void removeFingerprint(int fingerprintIndex) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_RemoveFingerprint(user, fingerprintIndex));
		keepAlive();
	}
	
	public void setCustomData(byte[] data) throws IDKitException {
		// A null array is sent as a null buffer with length 0, so data.length is never read on
		// null.
		if(data==null) {
			IDKit.checkError(idkitLib.IEngine_SetCustomData(user, null, 0));
		} else {
			IDKit.checkError(idkitLib.IEngine_SetCustomData(user, data, data.length));
		}
		keepAlive();
	}
	
	public byte[] getCustomData() throws IDKitException {
		IntByReference length = new IntByReference();
		// Size query only: with a null buffer the engine reports just the byte count in length.
		IDKit.checkError(idkitLib.IEngine_GetCustomData(user, null, length));
		// A length of 0 returns null rather than an empty array, which matches what
		// setCustomData(null) sends.
		if(length.getValue()==0) return null;
		byte[] data = new byte[length.getValue()];
		IDKit.checkError(idkitLib.IEngine_GetCustomData(user, data, length));
		keepAlive();
		return data;
	}
	
	public void setFingerPosition(int fingerprintIndex, IDKit.FingerPosition fingerPosition) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_SetFingerPosition(user, fingerprintIndex, fingerPosition.ordinal()));
		keepAlive();
	}
	
	public IDKit.FingerPosition getFingerPosition(int fingerprintIndex) throws IDKitException {
		IntByReference position = new IntByReference();
		IDKit.checkError(idkitLib.IEngine_GetFingerPosition(user, fingerprintIndex, position));
		keepAlive();
		// Maps the native integer back by ordinal. For example, a value of 2 returns the constant
		// declared third, while any value outside 0..values().length-1 falls through to
		// UNKNOWN_FINGER.
		IDKit.FingerPosition fpos[] = IDKit.FingerPosition.values();
		for(int i=0;i<fpos.length;i++)
		{
			if(fpos[i].ordinal()==position.getValue())
			{
				return fpos[i];
			}
		}
		return IDKit.FingerPosition.UNKNOWN_FINGER;
	}
	
	public byte[] getFingerprintImage(int fingerprintIndex, IDKit.ImageFormat imageFormat) throws IDKitException {
		IntByReference length = new IntByReference();
		// First call: with a null buffer the engine writes the required size into length. For
		// example, if it reports 1024, the next line allocates 1024 bytes for the second call to
		// fill.
		IDKit.checkError(idkitLib.IEngine_GetFingerprintImage(user,fingerprintIndex,imageFormat.ordinal(),null,length));
		byte[] image = new byte[length.getValue()];
		IDKit.checkError(idkitLib.IEngine_GetFingerprintImage(user,fingerprintIndex,imageFormat.ordinal(),image,length));
		keepAlive();
		return image;
	}

	public void saveFingerprintImage(int fingerprintIndex, IDKit.ImageFormat imageFormat, String filename) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_SaveFingerprintImage(user, fingerprintIndex, imageFormat.ordinal(), filename));
		keepAlive();
	}
	
	public int getFingerprintQuality(int fingerprintIndex) throws IDKitException {
		IntByReference value = new IntByReference();
		IDKit.checkError(idkitLib.IEngine_GetFingerprintQuality(user, fingerprintIndex, value));
		keepAlive();
		return value.getValue();
	}
	
	public int getFingerprintCount() throws IDKitException {
		IntByReference value = new IntByReference();
		IDKit.checkError(idkitLib.IEngine_GetFingerprintCount(user, value));
		keepAlive();
		return value.getValue();
	}
	
	public byte[] getMinutiaeImage(int fingerprintIndex, IDKit.ImageFormat imageFormat) throws IDKitException {
		IntByReference length = new IntByReference();
		// Same two-call sizing as getFingerprintImage, applied to the minutiae rendering.
		IDKit.checkError(idkitLib.IEngine_GetMinutiaeImage(user,fingerprintIndex,imageFormat.ordinal(),null,length));
		byte[] image = new byte[length.getValue()];
		IDKit.checkError(idkitLib.IEngine_GetMinutiaeImage(user,fingerprintIndex,imageFormat.ordinal(),image,length));
		keepAlive();
		return image;
	}

	public void saveMinutiaeImage(int fingerprintIndex, IDKit.ImageFormat imageFormat, String filename) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_SaveMinutiaeImage(user, fingerprintIndex, imageFormat.ordinal(), filename));
		keepAlive();
	}
	
	public void attachFingerprintImage(int fingerprintIndex, byte[] fingerprintImage) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_AttachFingerprintImage(user, fingerprintIndex, fingerprintImage));
		keepAlive();
	}

	public byte[] exportUserTemplate(IDKit.TemplateFormat templateFormat) throws IDKitException {
		IntByReference length = new IntByReference();
		// Same two-call pattern: this call sizes the template and the call below writes it.
		IDKit.checkError(idkitLib.IEngine_ExportUserTemplate(user,templateFormat.ordinal(),null,length));
		byte[] data = new byte[length.getValue()];
		IDKit.checkError(idkitLib.IEngine_ExportUserTemplate(user,templateFormat.ordinal(),data,length));
		keepAlive();
		return data;
	}
	
	public byte[] serializeUser(boolean serializeImages) throws IDKitException {
        // The native side takes a byte flag, so true becomes 1 and false becomes 0.
        byte sImages=0;
        if(serializeImages==true) {
        	sImages=1;
        }
		IntByReference length = new IntByReference();
		IDKit.checkError(idkitLib.IEngine_SerializeUser(user,sImages,null,length));
		byte[] data = new byte[length.getValue()];
		IDKit.checkError(idkitLib.IEngine_SerializeUser(user,sImages,data,length));
		keepAlive();
		return data;
	}
	
	/**
	 * Builds a fresh native user and has the engine fill it from the serialized bytes, so the
	 * returned object owns its own handle.
	 */
	public static User deserializeUser(byte[] data) throws IDKitException {
		User user = new User();
		IDKit.checkError(idkitLib.IEngine_DeserializeUser(user.getUserPointer(),data));
		user.keepAlive();
		return user;
	}
	
	public void importUserTemplate(IDKit.TemplateFormat templateFormat, byte[] data) throws IDKitException {
		IDKit.checkError(idkitLib.IEngine_ImportUserTemplate(user,templateFormat.ordinal(),data));
		keepAlive();
	}

	/**
	 * Get the minutiae points of the given fingerprint.
	 * @param fingerprintIndex
	 * @return
	 * @throws IDKitException
	 */
	public MinutiaPoint[] getMinutiaePoints(int fingerprintIndex) throws IDKitException
	{
		IntByReference count = new IntByReference();
		// A fixed array of MAX_MINUTIAE_COUNT entries that the engine fills; count reports how
		// many are valid, and the code relies on it not exceeding this length.
		IENGINE_MINUTIAE[] min = new IENGINE_MINUTIAE[IDKit.IDKitLib.MAX_MINUTIAE_COUNT];
		IDKit.checkError(idkitLib.IEngine_GetMinutiaePoints(user, fingerprintIndex, count, min));

		// Only the first count entries are copied. For example, a count of 35 yields 35
		// MinutiaPoint objects, and the remaining slots are ignored.
		MinutiaPoint[] mp = new MinutiaPoint[count.getValue()];
		for(int i = 0; i< mp.length; i++)
		{
			mp[i] = new MinutiaPoint(min[i].angle, min[i].x, min[i].y, min[i].type);
		}
		keepAlive();

		return mp;
	}
	
	/**
	 * Package-level access to the raw handle, used by deserializeUser to fill a newly created
	 * user.
	 */
	Pointer getUserPointer() {
		return user;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// This empty block synchronizes on the same monitor as keepAlive(). Together they keep the
		// object reachable until each native call that uses the pointer has returned, so the
		// handle is not freed during a call.
		synchronized (this) {}
		// Free the native user structure
		idkitLib.IEngine_FreeUser(user);
		super.finalize();
	}

	/**
	 * Called after every native call. Because the method is synchronized, this object stays
	 * reachable, and therefore not yet finalizable, until the call that used its pointer has
	 * finished.
	 */
	synchronized void keepAlive() {}
}
