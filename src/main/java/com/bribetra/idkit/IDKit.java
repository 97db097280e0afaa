package com.bribetra.idkit;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

/**
 * 
 * @file IDKit.java
 * 
 *       1:N mode : Matches the query fingerprint against database of
 *       fingerprints. Returns list of "n" most probable candidates
 *       (identification). The number of requested identification candidates
 *       (value "n") is customizable parameter of the IDK engine.
 * 
 *       1:1 mode : Matches two fingerprints and computes their similarity score
 *       (verification). Returns result of the matching encoded as integer value.
 */
public final class IDKit
{
	/**
	 * 
	 * @enum FingerPosition Encodes hand and finger type (thumb, index, ... ,
	 *       little).
	 */
	public static enum FingerPosition
	{
		UNKNOWN_FINGER, // Unknown finger position
		RIGHT_THUMB, // Right hand, thumb
		RIGHT_INDEX, // Right hand, index finger
		RIGHT_MIDDLE, // Right hand, middle finger
		RIGHT_RING, // Right hand, ring finger
		RIGHT_LITTLE, // Right hand, little finger
		LEFT_THUMB, // Left hand, thumb
		LEFT_INDEX, // Left hand, index finger
		LEFT_MIDDLE, // Left hand, middle finger
		LEFT_RING, // Left hand, ring finger
		LEFT_LITTLE // Left hand, little finger
	}

	/**
	 * 
	 * @enum ImageFormat
	 */
	public static enum ImageFormat
	{
		BMP, // BMP
		PNG, // PNG
		JPG, // JPG
		GIF, // GIF
		TIF, // TIF
		WSQ, // WSQ
	}

	/**
	 * @enum TemplateFormat
	 */
	public static enum TemplateFormat {
		RESERVED, // unknown
		ICS, // ICS
		ANSI, // ANSI standartization (ANSI-378-2004)
		ISO // ISO standartization (ISO-19794-2:2005)
	}

	 /**
	  * @enum ConfigParameter
	  * @see <code>com.bribetra.idkit.IDKit#setParameter(ConfigParameter, int)</code>
	  * @see <code>com.bribetra.idkit.IDKit#getParameter(ConfigParameter)</code>
	  */
	public static enum ConfigParameter
	{
		/**
		 * setParameter and getParameter pass ordinal() to the engine, so the declared order is the
		 * native parameter number. CFG_BEST_CANDIDATES_COUNT is 0, and reordering or inserting
		 * constants changes every value sent.
		 */
		CFG_BEST_CANDIDATES_COUNT, // Number "n" of returned fingerprints for identification operation.
		CFG_SIMILARITY_THRESHOLD, // (Obsolete) Similarity score value tolerance for the "0.1%" false accept rate. When it's set to number less then "1" it has no effect to matching operations.
		CFG_SCANNER_TYPE, // (Undocumented)
		CFG_RESOLUTION_DPI, // Resolution of source fingerprint images. This is needed in case of fingerprint images in BMP format.
		CFG_MAX_ROTATION, // Enables/disables matching of the fingerprint with rotated probe. Disabled by setting to value zero.
		CFG_STORE_IMAGES, // Enables/disables storing fingerprint images to database when registering user.
		CFG_IDENTIFICATION_SPEED, // Determines speed/precision ratio of the identification operation. Higher values mean faster speed but lower precision.
		CFG_NETWORK_COMPRESSION, // Enables/disables network communication compression. Only appliable to client module.
	}

	// Version info structure
	@Structure.FieldOrder({ "Major", "Minor" })
	protected class IENGINE_VERSION extends Structure
	{
		public int Major;
		public int Minor;
	}

	 /**
	  * @interface IDKitLib Maps IDKit native library to Java
	  */
	protected static interface IDKitLib extends Library
	{
		/**
		 * The native library loads once, when this interface is first initialized. Every IDKit
		 * instance shares this one binding.
		 */
		IDKitLib INSTANCE = (IDKitLib) Native.loadLibrary("idkit", IDKitLib.class);

		// Fixed cryptographic key length.
		public static final int CRYPT_KEY_LENGTH = 32;

		// Specifies the maximum count of minutia points in featureset.
		public static final int MAX_MINUTIAE_COUNT = 256;

		// Return error codes
		public static final int IENGINE_E_NOERROR = 0; // Function execution was successful (no error).

		public static final int IENGINE_E_BADPARAM = 1101; // Invalid variable or parameter received by the function.

		public static final int IENGINE_E_NOFINGERPRINT = 1102; // Fingerprint image was rejected by IDKit engine – doesn't contain fingerprint.

		public static final int IENGINE_E_DBOPEN = 1111; // Error occurred during opening IDKit database file.

		public static final int IENGINE_E_DBFAILED = 1112; // IDKit database file doesn't exist.

		public static final int IENGINE_E_DBACCESSDENIED = 1113; // Error occurred during accessing IDKit database file.

		public static final int IENGINE_E_BLANKIMAGE = 1114; // Fingerprint image doesn't contain any data.

		public static final int IENGINE_E_BADIMAGE = 1115; // Unsupported fingerprint image format.

		public static final int IENGINE_E_INIT = 1116; // The IDKit engine has not been initialized.

		public static final int IENGINE_E_FILE = 1117; // Error while reading/accessing file.

		public static final int IENGINE_E_BADUSER = 1118; // Invalid handle as a parameter was given to the function.

		public static final int IENGINE_E_BADINDEX = 1119; // Invalid index.

		public static final int IENGINE_E_MEMORY = 1120; // Function fails due to error occurred during memory allocation.

		public static final int IENGINE_E_NULLPARAM = 1121; // NULL parameter was given to the function.

		public static final int IENGINE_E_OTHER = 1122; // Unspecified error.

		public static final int IENGINE_E_NOIMAGE = 1123; // Image is not attached to the fingerprint.

		public static final int IENGINE_E_INTERNAL = 1124; // Inner exception.

		public static final int IENGINE_E_NONEXISTINGID = 1125; // Kernel receives wrong ID as parameter it can't be used due to non-existing in
																// database.

		public static final int IENGINE_E_DUPLICATEID = 1126; // ID already occurs in IDKit database.

		public static final int IENGINE_E_BADUSERID = 1127; // Invalid ID of user.

		public static final int IENGINE_E_DBFULL = 1128; // Maximum number of records in IDKit database has been reached.

		public static final int IENGINE_E_BADLICENSE = 1129; // Wrong or damaged license.

		public static final int IENGINE_E_EXPIREDLICENSE = 1130; // Expired license.

		public static final int IENGINE_E_MISSINGDLL = 1131; // A required library is missing.
		
		public static final int IENGINE_E_BADFORMAT = 1132; // Invalid format.

		public static final int IENGINE_E_BADVALUE = 1133; // Invalid value.

		public static final int IENGINE_E_INCONSISTENTSIZE = 1134; // Inconsistent size.	

		public static final int IENGINE_E_BADTEMPLATE = 1135; // Corrupted template.
		
		public static final int IENGINE_E_BADCRYPTKEY = 1140; // Bad size of Crypt Key (must be exactly 32 bytes).	
		
		public static final int IENGINE_E_SRVFAILED = 1201; // Server exception.	

		public static final int IENGINE_E_CONSTR = 1202;

		public static final int IENGINE_E_CONTYPE = 1203;

		public static final int IENGINE_E_NOTCONNECTED = 1204; // Not connected.	

		public static final int IENGINE_E_MAXCLIENTS = 1205; // Licence restrictions are violated (the maximum number of connected clients is
																// reached).

		/*
		 * Module interface.
		 */
		public int IEngine_InitModule();

		public int IEngine_InitClient(String connectionString);

		public void IEngine_TerminateModule();

		public String IEngine_GetErrorMsg(int error);

		public int IEngine_SetCryptKey(byte[] cryptKey);

		public int IEngine_Connect(String db);

		public int IEngine_ClearDatabase();

		public int IEngine_GetUserLimit(IntByReference pnID);

		public int IEngine_GetUserCount(IntByReference pnID);

		public int IEngine_GetUserIDs(int[] userIDs, int nCount);

		public int IEngine_GetParameter(int nParam, IntByReference pnValue);

		public int IEngine_SetParameter(int nParam, int nValue);

		/**
		 * Returns nothing, so the result can only be read from the structure passed in.
		 */
		public void IEngine_GetVersionInfo(IENGINE_VERSION pVer);

		public Pointer IEngine_InitUser();

		public int IEngine_FreeUser(Pointer pUser);

		public int IEngine_RegisterUser(Pointer pUser, IntByReference pnID);

		public int IEngine_RegisterUserAs(Pointer pUser, int nID);

		public int IEngine_UpdateUser(Pointer pUser, int nID);

		public int IEngine_RemoveUser(int nID);

		/**
		 * Argument order is IDs first, then scores. Callers size both arrays to
		 * CFG_BEST_CANDIDATES_COUNT.
		 */
		public int IEngine_FindUser(Pointer pUser, int[] pResults, int[] pScores);

		public int IEngine_FindUserInSelection(Pointer pUser, int nCount, int[] pnIDs, int[] pResults, int[] pScores);

		public int IEngine_MatchUser(Pointer pUser, int nID, IntByReference pnScore);

		public int IEngine_MatchUsers(Pointer pUser1, Pointer pUser2, IntByReference pnScore);

		public int IEngine_GetUser(Pointer pUser, int nID);

		public int IEngine_ClearUser(Pointer pUser);

		public int IEngine_SetCustomData(Pointer pUser, byte[] pData, int cbSize);

		public int IEngine_GetCustomData(Pointer pUser, byte[] pData, IntByReference cbSize);

		public int IEngine_AddFingerprint(Pointer pUser, int format, byte[] pData);

		public int IEngine_AddFingerprintFromFile(Pointer pUser, int format, String szFileName);

		public int IEngine_SetFingerprint(Pointer pUser, int nIndex, int format, byte[] pData);

		public int IEngine_SetFingerprintFromFile(Pointer pUser, int nIndex, int format, String szFileName);

		public int IEngine_RemoveFingerprint(Pointer pUser, int nIndex);

		public int IEngine_GetFingerprintImage(Pointer pUser, int nIndex, int format, byte[] pData, IntByReference cbSize);

		public int IEngine_SaveFingerprintImage(Pointer pUser, int nIndex, int format, String szFileName);

		public int IEngine_SetFingerPosition(Pointer pUser, int nIndex, int finger);

		public int IEngine_GetFingerPosition(Pointer pUser, int nIndex, IntByReference pnFinger);

		public int IEngine_GetFingerprintQuality(Pointer pUser, int nIndex, IntByReference pnQuality);

		public int IEngine_GetFingerprintCount(Pointer pUser, IntByReference pnCount);

		public int IEngine_SaveMinutiaeImage(Pointer pUser, int nIndex, int format, String szFileName);

		public int IEngine_GetMinutiaeImage(Pointer pUser, int nIndex, int format, byte[] pData, IntByReference cbSize);

		public int IEngine_GetMinutiaePoints(Pointer pUser, int nIndex, IntByReference pnCount, IENGINE_MINUTIAE[] pPoints);

		public int IEngine_MatchFingerprints(Pointer pUser1, int nIndex1, Pointer pUser2, int nIndex2, IntByReference pnScore);

		public int IEngine_MatchFingerprint(Pointer pUser, int nIndex, int nID, IntByReference pnBestIndex, IntByReference pnScore);

		public int IEngine_FindFingerprint(Pointer pUser, int nIndex, int[] pResults, int[] pBestIndexes, int[] pScores);

		public int IEngine_FindFingerprintInSelection(Pointer pUser, int nIndex, int nCount, int[] pnIDs, int[] pResults, int[] pBestIndexes,
				int[] pScores);

		/**
		 * Pass null for pbmpImage to learn the required size in bmpSize. Then call again with a
		 * buffer of that size.
		 */
		public int IEngine_ConvertRawImage2Bmp(byte[] image, int width, int height, byte[] pbmpImage, IntByReference bmpSize);

		/**
		 * Pass null for rawImage to learn width and height first. Then call again with a width *
		 * height buffer.
		 */
		public int IEngine_ConvertBmp2RawImage(byte[] bmpImage, byte[] rawImage, IntByReference width, IntByReference height);

		public int IEngine_SerializeUser(Pointer pUser, byte cNewFormat, byte[] pData, IntByReference cbSize);

		public int IEngine_DeserializeUser(Pointer pUser, byte[] pData);

		public int IEngine_ExportUserTemplate(Pointer pUser, int nIndex, byte[] pTemplate, IntByReference pcbTemplate);

		public int IEngine_ImportUserTemplate(Pointer pUser, int nIndex, byte[] pTemplate);

		public int IEngine_AttachFingerprintImage(Pointer pUser, int nIndex, byte[] pData);

	}

	// Fixed cryptographic key length.
	public static final int CRYPT_KEY_LENGTH = 32;

	/**
	 * Inner (non-static) class, so it is created only from an IDKit instance. matchFingerprint
	 * fills it in.
	 */
	public class MatchResult
	{
		public int score;
		public int bestIndex;
	}

	/**
	 * Inner class filled by the find* methods. Unused slots keep whatever the native call left in
	 * the arrays.
	 */
	public class SearchResult
	{
		public int score; // Similarity score of one candidate.
		public int bestIndex; // Index of the fingerprint matching best.
		public int userID; // ID of the candidate user.
	}

	/**
	 * @class RawImage
	 */
	public class RawImage
	{
		private int width;
		private int height;
		private byte[] data;

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public byte[] getData()
		{
			return data;
		}

		public RawImage(int width, int height, byte[] data)
		{
			this.width = width;
			this.height = height;
			this.data = data;
		}
	}

	// Handle to native IDKit library
	private IDKitLib idkitLib = IDKitLib.INSTANCE;

	// IDKit singleton holder
	private final static class IDKitSingletonHolder
	{
		/**
		 * JVM class initialization builds the instance once, on the first getInstance call, with
		 * no explicit locking.
		 */
		final static IDKit idkit = new IDKit();
	}

	// Private constructor
	private IDKit()
	{

	}

	/**
	 * Obtain singleton instance of IDKit
	 * 
	 * @return singleton instance
	 */
	public static IDKit getInstance()
	{
		return IDKitSingletonHolder.idkit;
	}

	/**
	 * Error check of native calls (on non-zero error code throws
	 * IDKitException)
	 * 
	 * @param error code return by native IDKit library
	 */
	protected static void checkError(int error) throws IDKitException
	{
		// Any non-zero code becomes an IDKitException. Its message comes from getErrorMsg, so a
		// failing native call always costs a second native call.
		if (error != IDKitLib.IENGINE_E_NOERROR)
			throw new IDKitException(error);
	}

	/**
	 * Initializes IDKit module
	 */
	public void initModule() throws IDKitException
	{
		// Must succeed before database or user calls. Otherwise the engine reports IENGINE_E_INIT.
		checkError(idkitLib.IEngine_InitModule());
	}

	/**
	 * Launches module in the “client” regime in order to access IDKit server.
	 * 
	 * @param connectstr Connection string in the format
	 *            “name.or.ip.address:port”
	 */
	public void initClient(String connectstr) throws IDKitException
	{
		checkError(idkitLib.IEngine_InitClient(connectstr));
	}

	/**
	 * Returns message explaining by human-readable text the error number passed
	 * as argument.
	 * 
	 * @param error Error code
	 * @return Error message
	 */
	public String getErrorMsg(int error)
	{
		return idkitLib.IEngine_GetErrorMsg(error);
	}

	/**
	 * Terminates engine module.
	 */
	public void terminateModule()
	{
		// Not error-checked: the native function returns no code.
		idkitLib.IEngine_TerminateModule();
	}

	/**
	 * Version of the IDKit engine assembly in X.Y format.
	 * 
	 * @return Engine version
	 */
	public String getVersionInfo()
	{
		IENGINE_VERSION info = new IENGINE_VERSION();

		idkitLib.IEngine_GetVersionInfo(info);

		// Worked example: Major 3 and Minor 2 give "3.2".
		return info.Major + "." + info.Minor;
	}

	/**
	 * Set value of the engine configuration value.
	 * 
	 * @param nParam Parameter ID
	 * @param nValue Parameter value
	 */
	public void setParameter(ConfigParameter nParam, int nValue) throws IDKitException
	{
		// The ordinal is sent as the native parameter number; see ConfigParameter.
		checkError(idkitLib.IEngine_SetParameter(nParam.ordinal(), nValue));
	}

	/**
	 * Obtain current engine configuration value.
	 * 
	 * @param nParam Parameter ID
	 * @return Parameter value
	 */
	public int getParameter(ConfigParameter nParam) throws IDKitException
	{
		IntByReference value = new IntByReference();

		checkError(idkitLib.IEngine_GetParameter(nParam.ordinal(), value));

		return value.getValue();
	}

	/**
	 * Function for setting cryptographic key for security data.
	 * 
	 * @param cryptKey cryptographic key
	 */
	public void setCryptKey(byte[] cryptKey) throws IDKitException
	{
		// A null key skips the length check and is passed to the engine unchanged. A non-null key
		// must be exactly 32 bytes.
		if (cryptKey != null && cryptKey.length != CRYPT_KEY_LENGTH)
			throw new IDKitException(IDKitLib.IENGINE_E_BADCRYPTKEY);

		checkError(idkitLib.IEngine_SetCryptKey(cryptKey));
	}

	/**
	 * Function used for establishing connection the IDKit database.
	 */
	public void connect(String connectstr) throws IDKitException
	{
		checkError(idkitLib.IEngine_Connect(connectstr));
	}

	/**
	 * Function used to delete all data records from IDKit database.
	 */
	public void clearDatabase() throws IDKitException
	{
		checkError(idkitLib.IEngine_ClearDatabase());
	}

	/**
	 * Registration of the user in the database regime. After the successful
	 * registration IDKit database contains one more user. Identification number
	 * of the newly registered user is returned.
	 * 
	 * @param user user object
	 * @return ID of registered user
	 */
	public int registerUser(User user) throws IDKitException
	{
		IntByReference id = new IntByReference();

		// The ID is chosen by the engine and is valid only after checkError passes.
		checkError(idkitLib.IEngine_RegisterUser(user.getUserPointer(), id));

		return id.getValue();
	}

	/**
	 * Use this function for registering/re-registering the user under
	 * already/to-be-defined user ID.
	 * 
	 * @param user user object
	 * @param id ID to register user with
	 */
	public void registerUserAs(User user, int id) throws IDKitException
	{
		checkError(idkitLib.IEngine_RegisterUserAs(user.getUserPointer(), id));
	}

	/**
	 * Updates an existing user record.
	 * 
	 * @param user user object
	 * @param id ID of user to update
	 */
	public void updateUser(User user, int id) throws IDKitException
	{
		checkError(idkitLib.IEngine_UpdateUser(user.getUserPointer(), id));
	}

	/**
	 * Removes specific User by particular ID from the database.
	 * 
	 * @param id Identification number of User for removal.
	 */
	public void removeUser(int id) throws IDKitException
	{
		checkError(idkitLib.IEngine_RemoveUser(id));
	}

	/**
	 * @param id Identification number of the user record
	 * @return user object filled with the data record from the database.
	 */
	public User getUser(int id) throws IDKitException
	{
		// The native call fills this freshly created user with the stored record. If the call
		// fails, the exception is thrown and the user is not returned.
		User user = new User();

		checkError(idkitLib.IEngine_GetUser(user.getUserPointer(), id));

		return user;
	}

	/**
	 * Obtains number of records in the connected fingerprint database
	 * 
	 * @return Number of registered user records
	 */
	public int getUserCount() throws IDKitException
	{
		IntByReference count = new IntByReference();

		checkError(idkitLib.IEngine_GetUserCount(count));

		return count.getValue();
	}

	/**
	 * Obtain maximum number of records in the connected fingerprint database.
	 * 
	 * @return Maximum number of records in database
	 */
	public int getUserLimit() throws IDKitException
	{
		IntByReference count = new IntByReference();

		checkError(idkitLib.IEngine_GetUserLimit(count));

		return count.getValue();
	}

	/**
	 * Provides list of all user IDs present in the connected database. It
	 * obtains record numbers of all registered users in the connected database.
	 * 
	 * @param maxCount Maximum number of returned IDs.
	 * @return int[] as an array containing identification numbers of
	 *         registered users.
	 */
	public int[] getUserIDs(int maxCount) throws IDKitException
	{
		// Costs one extra native call. maxCount is capped at the database limit so the array is
		// never larger than the engine can fill. A negative maxCount makes the array allocation
		// fail.
		int limit = getUserLimit();
		if( maxCount > limit )
			maxCount = limit;
			
		int[] ids = new int[maxCount];

		checkError(idkitLib.IEngine_GetUserIDs(ids, maxCount));

		// Trim trailing zero entries
		int i;
		// Scans back to the last non-zero entry. Zero is treated as an empty slot, and a zero
		// between real IDs is kept. Example: [5, 9, 0, 0] becomes [5, 9]; all zeros give an empty
		// array.
		for (i = ids.length - 1; i >= 0; --i)
		{
			if (ids[i] != 0)
				break;
		}

		// Copies only when trailing zeros were found. Otherwise the original array is returned as
		// is.
		if (ids.length > i + 1)
		{
			int[] new_ids = new int[i + 1];
			for (int j = 0; j <= i; ++j)
				new_ids[j] = ids[j];

			return new_ids;
		}

		return ids;
	}

	/**
	 * Converts image in RawImage format into image in BMP format.
	 * 
	 * @param width Width of fingerprint image
	 * @param height Height of fingerprint image
	 * @param rawImage Fingerprint image in RawImage format
	 * @return byte[] with the resulting BMP image
	 */
	public byte[] convertRawImage2Bmp(int width, int height, byte[] rawImage) throws IDKitException
	{
		IntByReference size = new IntByReference();

		// First pass with a null buffer only reports the BMP size.
		checkError(idkitLib.IEngine_ConvertRawImage2Bmp(rawImage, width, height, null, size));

		// The buffer is sized exactly to the size reported by the first call.
		byte[] bmpImage = new byte[size.getValue()];

		checkError(idkitLib.IEngine_ConvertRawImage2Bmp(rawImage, width, height, bmpImage, size));

		return bmpImage;
	}

	/**
	 * Converts fingerprint image from BMP format into RawImage array.
	 * 
	 * @param bmpImage Fingerprint image in BMP format
	 * @return RawImage as a IDKit internal structure with width, height 
	 *         and byte data array.
	 */
	public RawImage convertBmp2RawImage(byte[] bmpImage) throws IDKitException
	{
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();

		// First pass with a null buffer only reports the dimensions.
		checkError(idkitLib.IEngine_ConvertBmp2RawImage(bmpImage, null, width, height));

		// One byte per pixel. Example: 256 x 360 needs 92160 bytes.
		byte[] rawImage = new byte[width.getValue() * height.getValue()];

		checkError(idkitLib.IEngine_ConvertBmp2RawImage(bmpImage, rawImage, width, height));

		return new RawImage(width.getValue(), height.getValue(), rawImage);
	}

	/**
	 * 1:1 matching: compares two individual fingerprints whose data are attached to user1 and user2.
	 * 
	 * @param user1 user with attached fingerprint for matching.
	 * @param index1 index of the fingerprint at user1 to match against.
	 * @param user2 user with attached fingerprint for matching.
	 * @param index2 Index of the fingerprint at user2 to match against.
	 * @return int as a integer rank value indicating similarity level.
	 */
	public int matchFingerprints(User user1, int index1, User user2, int index2) throws IDKitException
	{
		IntByReference score = new IntByReference();
		
		// Both users must hold a fingerprint at the given index, or the engine returns an error
		// code.
		checkError(idkitLib.IEngine_MatchFingerprints(user1.getUserPointer(), index1, user2.getUserPointer(), index2, score));
		
		return score.getValue();
	}

	/**
	 * 1:1 matching: compares records between two user objects. Returns the best
	 * matching similarity rank. 
	 * 
	 * @param user1 user with record for matching. 
	 * @param user2 user with record for matching. 
	 * @return int as a integer rank value indicating similarity level.
	 */
	public int matchUsers(User user1, User user2) throws IDKitException
	{
		IntByReference score = new IntByReference();
		
		checkError(idkitLib.IEngine_MatchUsers(user1.getUserPointer(), user2.getUserPointer(), score));
		
		return score.getValue();
	}
	
	/**
	 * 1:1 matching: compares record of the given user against the database record with userID. 
	 * @param user user with record for matching.
	 * @param userID identification number of the user to compare fingerprint with.
	 * @return int matching similarity value.
	 */
	public int matchUser(User user, int userID) throws IDKitException
	{
		IntByReference score = new IntByReference();
		
		checkError(idkitLib.IEngine_MatchUser(user.getUserPointer(), userID, score));
		
		return score.getValue();
	}

	/**
	 * Compares fingerprint attached to user against individual fingerprint of user with userID.
	 * 
	 * @param user user with attached fingerprint for matching.
	 * @param fingerprintIndex index of the fingerprint at user to match against.
	 * @param userID ID of user record to compare fingerprint with.
	 * @return similarity score and index of the fingerprint matching best.
	 */
	public MatchResult matchFingerprint(User user, int fingerprintIndex, int userID) throws IDKitException
	{
		IntByReference bestIndex = new IntByReference();
		IntByReference score = new IntByReference();
		
		// Native argument order is bestIndex before score; swapping them would mix up the two
		// results.
		checkError(idkitLib.IEngine_MatchFingerprint(user.getUserPointer(), fingerprintIndex, userID, bestIndex, score));
		
		MatchResult mr = new MatchResult();
		mr.score = score.getValue();
		mr.bestIndex = bestIndex.getValue();
		return mr;
	}

	/**
	 * Obtains user IDs of matching records in the database and their similarity
	 * scores for the user passed as argument.
	 * 
	 * @param user user with records for identification.
	 * @return candidates with user IDs and scores.
	 */
	public SearchResult[] findUser(User user) throws IDKitException
	{
		// Read on every call, so arrays follow the current setting. With a count of 0, the result
		// is an empty array.
		int candidates = this.getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);

		int[] score = new int[candidates];
		int[] userID = new int[candidates];
		
		// IDs come before scores in the native signature.
		checkError(idkitLib.IEngine_FindUser(user.getUserPointer(), userID, score));
		
		SearchResult[] sr = new SearchResult[candidates];
		
		for( int i = 0; i < candidates; ++i )
		{
			sr[i] = new SearchResult();
			sr[i].score = score[i]; 
			sr[i].userID = userID[i];
			// IEngine_FindUser reports no fingerprint index, so it is always set to 0 here.
			sr[i].bestIndex = 0;
		}
		
		return sr;
	}
	
	/**
	 * Obtains user IDs of matching records in the database and their similarity
	 * scores for the user passed as argument. Search is performed only among
	 * users in the userIDs selection array.
	 * 
	 * @param user user with records for identification.
	 * @param userIDs Identification numbers of registration records to search.
	 * @return candidates with user IDs and scores, or null if userIDs is null.
	 */
	public SearchResult[] findUserInSelection(User user, int[] userIDs) throws IDKitException
	{
		// A null selection returns null without calling the engine. An empty array is passed
		// through with count 0.
		if( userIDs == null )
			return null;
		
		int candidates = this.getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);		

		int[] score = new int[candidates];
		int[] userID = new int[candidates];

		// The selection size is taken from the array length, so the count and the contents cannot
		// disagree.
		checkError(idkitLib.IEngine_FindUserInSelection(user.getUserPointer(), userIDs.length, userIDs, userID, score));
		
		SearchResult[] sr = new SearchResult[candidates];
		
		for( int i = 0; i < candidates; ++i )
		{
			sr[i] = new SearchResult();
			sr[i].score = score[i]; 
			sr[i].userID = userID[i];
			// As in findUser, no per-fingerprint index is reported, so it is set to 0.
			sr[i].bestIndex = 0;
		}
		
		return sr;
	}
	
	/**
	 * Obtains user IDs of matching records in the database, similarity score and index
	 * of the fingerprint matching best for the user passed as argument and
	 * specified fingerprint index within that user.
	 * 
	 * @param user user with records for identification.
	 * @param fingerprintIndex Index of user fingerprint for the search. 
	 * @return candidates with user IDs, scores and best indexes.
	 */
	public SearchResult[] findFingerprint(User user, int fingerprintIndex) throws IDKitException
	{
		int candidates = this.getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);		

		int[] score = new int[candidates];
		int[] userID = new int[candidates];
		int[] bestIndex = new int[candidates];

		// Result arrays are in native order: IDs, best indexes, scores.
		checkError(idkitLib.IEngine_FindFingerprint(user.getUserPointer(), fingerprintIndex, userID, bestIndex, score));
		
		SearchResult[] sr = new SearchResult[candidates];
		
		for( int i = 0; i < candidates; ++i )
		{
			sr[i] = new SearchResult();
			sr[i].score = score[i]; 
			sr[i].userID = userID[i];
			sr[i].bestIndex = bestIndex[i];
		}
		
		return sr;
	}
	
	/**
	 * Obtains user IDs of matching records in the database, similarity score and index
	 * of the fingerprint matching best for the user passed as argument and
	 * specified fingerprint index within that user. 
	 * The search is performed only among users in the userIDs selection array.
	 * 
	 * @param user user with records for identification.
	 * @param fingerprintIndex Index of user fingerprint for the search. 
	 * @param userIDs Identification numbers of registration records to search.
	 * @return candidates with user IDs, scores and best indexes, or null if userIDs is null.
	 */
	public SearchResult[] findFingerprintInSelection(User user, int fingerprintIndex, int[] userIDs) throws IDKitException
	{
		// A null selection returns null without calling the engine.
		if( userIDs == null )
			return null;
	
		int candidates = this.getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);

		int[] score = new int[candidates];
		int[] userID = new int[candidates];
		int[] bestIndex = new int[candidates];

		// The selection size is taken from userIDs.length. Results come back in native order: IDs,
		// best indexes, scores.
		checkError(idkitLib.IEngine_FindFingerprintInSelection(user.getUserPointer(), fingerprintIndex, userIDs.length, userIDs, userID, bestIndex, score));
		
		SearchResult[] sr = new SearchResult[candidates];
		
		for( int i = 0; i < candidates; ++i )
		{
			sr[i] = new SearchResult();
			sr[i].score = score[i]; 
			sr[i].userID = userID[i];
			sr[i].bestIndex = bestIndex[i];
		}
		
		return sr;
	}

}
