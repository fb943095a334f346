/*
 * Loads a Java Card package either from a ZIP (jar) archive or from a raw file of concatenated
 * components, keeping each component's bytes in a table keyed by component file name. The
 * constructor fixes the order: it resolves the path, then checkIntegrity picks a parser from the
 * file signature and fills the table. In the two install modes, checkIntegrity also requires an
 * Applet component. Next, retrieveData concatenates the selected components in CAPS order into
 * capBuffer and wraps that in a BER TLV with tag 0xC4. It also records the size in nvolMemLoad.
 * The AID and applet getters read the same table afterwards.
 */
package it.incard.jside.inutil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class used to handle the CapFile/JarFile to be sent to JCRE
 */
public class CapFileManager {
	/** Jar package type. */
	public static String TAG_TYPE_JARFILE = "jar";
	/** Cap package type. */
	public static String TAG_TYPE_CAPFILE = "cap";

	/** The cap file Directory.cap */
	public static String TAG_CAP_DIRECTORY = "Directory.cap";

	/** The cap file Header.cap */
	public static String TAG_CAP_HEADER = "Header.cap";

	/** The cap file Applet.cap */
	public static String TAG_CAP_APPLET = "Applet.cap";

	/** The cap file Import.cap */
	public static String TAG_CAP_IMPORT = "Import.cap";

	/** The cap file ConstantPool.cap */
	public static String TAG_CAP_CONSTANTPOOL = "ConstantPool.cap";

	/** The cap file Class.cap */
	public static String TAG_CAP_CLASS = "Class.cap";

	/** The cap file Method.cap */
	public static String TAG_CAP_METHOD = "Method.cap";

	/** The cap file StaticField.cap */
	public static String TAG_CAP_STATICFIELD = "StaticField.cap";

	/** The cap file RefLocation.cap */
	public static String TAG_CAP_REFERENCELOCATION = "RefLocation.cap";

	/** The cap file Export.cap */
	public static String TAG_CAP_EXPORT = "Export.cap";

	/** The cap file Descriptor.cap */
	public static String TAG_CAP_DESCRIPTOR = "Descriptor.cap";

	/** The cap file Debug.cap */
	public static String TAG_CAP_DEBUG = "Debug.cap";

	/** "cap name", "m: mandatory, o: optional" */
	public static final String CAPS[][] = {
			{ TAG_CAP_HEADER, "m" },
			{ TAG_CAP_DIRECTORY, "m" },
			{ TAG_CAP_IMPORT, "m" },
			{ TAG_CAP_APPLET, "o" },
			{ TAG_CAP_CLASS, "m" },
			{ TAG_CAP_METHOD, "m" },
			{ TAG_CAP_STATICFIELD, "m" },
			{ TAG_CAP_EXPORT, "o" },
			{ TAG_CAP_CONSTANTPOOL, "m" },
			{ TAG_CAP_REFERENCELOCATION, "m" },
			{ TAG_CAP_DESCRIPTOR, "o" }
	};

	/** Operation mode: Load and Install. */
	public static final int LOAD_AND_INSTALL = 1;
	/** Operation mode: Load package only. */
	public static final int PACKAGE_LOADING = 2;
	/** Operation mode: Install only. */
	public static final int APPLET_INSTALLING = 3;

	/** Offset of the package AID length in the Header component. */
	public static final int PACKAGE_AID_LEN = 12;

	/** Operation mode of this {@link CapFileManager} */
	private int opType;

	/** Flag for optional components */
	private boolean loadOptionalComp;
	
	
	/** Package file as byte array */
	private byte[] capBuffer;
	/** Package file as byte array, BER TLV format */
	private byte[] berCapBuffer;

	
	/** Capfile name with absolute path */
	private String fullPathName;

	/** JarFile object */
	private ZipFile zf;

	/** The Hash table which map tag and capfile object */
	private Hashtable<String, byte[]> hashTable = new Hashtable<String, byte[]>();

	/**
	 * String containing the memory load of the package (expressed as 0x1234)
	 */
	public String nvolMemLoad;
	
	/**
	 * Constructor.
	 * 
	 * @param capFile cap/jar file full pathname.
	 * @param opType operation type
	 * @param loadOptionalComp flag for optional components
	 */
	public CapFileManager(final String capFile, final int opType, final boolean loadOptionalComp) {
		// Any failure in resolving, parsing or sizing ends in an exception, so no partly loaded
		// object is returned.
		this.opType = opType;
		this.loadOptionalComp = loadOptionalComp;
		File f = null;
		boolean exist = false;
		f = new File(capFile);
		if (f.exists())
			exist = true;
		else {
			// fall back to a path relative to the working directory
			String tmp = System.getProperty("user.dir");
			tmp += "\\" + capFile;
			f = new File(tmp);
			// Retries the name under the working directory when it is not found as given.
			if (f.exists())
				exist = true;
		}
		if (!exist || (f.length() <= 0))
			throw new RuntimeException("File " + capFile + " not found [or empty].");
		fullPathName = f.getAbsolutePath();
		// checkIntegrity must run first because retrieveData reads the table it fills.
		checkIntegrity();
		retrieveData();
	}

	/**
	 * Getter for the HashTable containing the cap files.
	 * 
	 * @param jarName
	 *            file name
	 * @return hashtable
	 * @throws IOException
	 *             something goes wrong.
	 */
	protected Hashtable<String, byte[]> getHashTableFromJar(final String jarName) throws IOException {
		// Reads every component entry (name ending in .cap) fully into memory; the manifest, folders
		// and other entries are skipped. Keys drop any folder prefix, so a same-named entry in
		// another folder replaces an earlier one. The ZipFile is kept in zf so that checkIntegrity
		// can close it if reading fails.
		int ch = 0;
		final Hashtable<String, byte[]> h = new Hashtable<String, byte[]>();
		InputStream is;
		BufferedInputStream bis;
		String fName;
		final Vector<String> vectFileName = new Vector<String>();
		zf = new ZipFile(jarName);
		for (final Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
			final ZipEntry ze = e.nextElement();
			vectFileName.addElement(ze.toString());
		}
		for (Enumeration<String> e = vectFileName.elements(); e.hasMoreElements();) {
			fName = e.nextElement();
			boolean isMandatory = isCapMandatory(fName);
			if (fName.endsWith(".cap")) {
				final ZipEntry entry = zf.getEntry(fName);
				is = zf.getInputStream(entry);
				bis = new BufferedInputStream(is);
				final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				final byte data[] = new byte[1024];
				// Copies in 1 KB chunks until read returns -1 at the end of the entry.
				while ((ch = bis.read(data)) > 0) {
					bos.write(data, 0, ch);
				}
				bis.close();
				bos.flush();
				final byte[] capData = bos.toByteArray();
				bos.close();
				final String capFileName = fName.substring(fName.lastIndexOf("/") + 1);
				h.put(capFileName, capData);
			} else if (isMandatory)
				throw new IOException("missing mandatory cap: " + fName);
		}
		zf.close();
		return h;
	}

	/**
	 * Getter for the Hashtable containing the cap files.
	 * 
	 * @param capName
	 *            CAP file name
	 * @return hashtable
	 * @throws IOException
	 *             generic reading error
	 */
	protected static Hashtable<String, byte[]> getHashTableFromCap(final String capName) throws IOException {
		// The raw format is a run of components, each made of a tag byte, a two-byte length and a
		// body.
		final Hashtable<String, byte[]> h = new Hashtable<String, byte[]>();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(capName, "r");
			final long len = raf.length();
			long pos = 0;
			byte tagNum;
			final byte data[] = new byte[2];
			byte[] capData = null;
			String capFileName = null;
			while (pos < len) {
				raf.seek(pos);
				tagNum = raf.readByte();
				raf.readFully(data, 0, 2);
				// For example, length bytes 0x00 0x1F give 31, so 34 bytes are read and pos
				// advances by 34.
				final int compLen = 256 * ByteUtility.byteToInt(data[0])  + ByteUtility.byteToInt(data[1]);

				// Seeking back keeps the tag and length at the front of each stored component.
				raf.seek(pos);
				capData = new byte[compLen + 3];
				raf.readFully(capData, 0, compLen + 3);
				pos += compLen + 3;
				// A tag outside 1 to 12 gives a null key, which Hashtable rejects by throwing.
				// Like a truncated component or any other read error, that fails the whole file.
				capFileName = getCapEntryFromTag(tagNum);
				h.put(capFileName, capData);
			}
		} catch (final Exception e) {
			throw new IOException("Bad package component", e);
		} finally {
			raf.close();
		}
		return h;
	}

	/**
	 * Verify the signature header of the input file.
	 * 
	 * @param capName
	 *            CAP file name to verify
	 * @return the type of package
	 * @throws IOException
	 *             something goes wrong.
	 * @throws RuntimeException
	 *             Wrong package file format
	 */
	protected String getFileType(final String capName) throws IOException {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(capName, "r");
			final byte signature[] = new byte[7];
			raf.readFully(signature, 0, 7);
			// A ZIP signature means a jar archive.
			if ((signature[0] == (byte) 0x50) && (signature[1] == (byte) 0x4B)) {
				return TAG_TYPE_JARFILE; // jar type
			} else if ((signature[0] == (byte) 0x01) && (signature[3] == (byte) 0xDE) && (signature[4] == (byte) 0xCA)
					&& (signature[5] == (byte) 0xFF) && (signature[6] == (byte) 0xED)) {
				// Otherwise, byte 0 must be tag 0x01, which getCapEntryFromTag maps to the Header
				// component, and bytes 3 to 6 must match fixed values.
				return TAG_TYPE_CAPFILE; // cap type
			} else {
				throw new IOException("No package file");
			}
		} catch (final Exception e) {
			// Every failure, including a file shorter than 7 bytes (readFully) and the "No package
			// file" case, surfaces as a RuntimeException. The IOException handler in
			// checkIntegrity therefore does not see these failures.
			throw new RuntimeException(e.getMessage());
		} finally {
			raf.close();
		}
	}

	/**
	 * Parsing data from Cap/Jar file collecting...
	 */
	protected void retrieveData() {
		// capBuffer is set first because computeBerCapBuffer reads it. getCapSize is recomputed
		// from the table on each call.
		setCapBuffer(retrieveCapBuffer(getCapSize()));
		setBerCapBuffer(computeBerCapBuffer());
		// The size as two big-endian bytes from parseInteger, rendered by HexUtils.
		nvolMemLoad = HexUtils.byteArrayToHexString(parseInteger(getCapSize()));
	}

	/**
	 * Integrity check.
	 */
	private void checkIntegrity() {
		boolean isPresent = false;
		try {
			setHashTable(getCapsAsHashtable(fullPathName));
			// Only the two install modes need an Applet component; PACKAGE_LOADING and any other
			// value skip the check.
			switch (opType) {
			case LOAD_AND_INSTALL:
			case APPLET_INSTALLING:
				Enumeration eh = getHashTable().elements();
				// Arrays compare by identity here, so a match is found only when an Applet.cap
				// entry exists. If it is absent, get returns null and no element equals null.
				for (; eh.hasMoreElements();)
					if (eh.nextElement().equals(getHashTable().get(TAG_CAP_APPLET))) {
						isPresent = true;
						break;
					}
				if (!isPresent)
					throw new RuntimeException("File " + fullPathName + " does not contain Applet CAP file");
				break;
			}

		} catch (final IOException e) {
			final String errStr = "File " + fullPathName + " is empty or does not contain all the mandatory package files\n"
					+ ((e.getMessage() != null) ? " : " + e.getMessage() : "");
			throw new RuntimeException(errStr);
		} finally {
			// Closes the archive in case reading threw before getHashTableFromJar closed it.
			if (zf != null)
				try {
					zf.close();
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
		}
	}

	/**
	 * Getter per il buffer.
	 * 
	 * @return Buffer di bytes
	 */
	public byte[] getBuffer() {
		return capBuffer;
	}

	/**
	 * Fill the hashtable with CAP/JAR file.
	 * 
	 * @param capName
	 *            CAP/JAR filename
	 * @return capMap cap file list
	 * @throws IOException
	 *             generic error
	 */
	public Hashtable<String, byte[]> getCapsAsHashtable(final String capName) throws IOException {
		Hashtable<String, byte[]> capMap = new Hashtable<String, byte[]>();

		String type = getFileType(capName);
		if (type.equals(TAG_TYPE_JARFILE))
			capMap = getHashTableFromJar(capName);
		else if (type.equals(TAG_TYPE_CAPFILE))
			capMap = getHashTableFromCap(capName);
		else
			throw new IOException("Bad package file");
		return capMap;
	}

	/**
	 * Calculates the size of a merged byte array built from all the
	 * cap file data.
	 * 
	 * @return Size of the merged byte array
	 */
	public int getCapSize() {
		/*
		 * Mandatory, Applet and Export components are always counted,
		 * the other ones only if loadOptionalComp is set
		 */
		int capSize = 0;
		if (getHashTable() != null) {
			// Mandatory components, Applet and Export are always counted. Descriptor, Debug and
			// any other stored entry count only with loadOptionalComp, which is the same selection
			// retrieveCapBuffer copies, so the buffer is filled exactly.
			for (Enumeration eh = getHashTable().keys(); eh.hasMoreElements();) {
				String capFile = (String) eh.nextElement();
				if (isCapMandatory(capFile) || capFile.endsWith(TAG_CAP_APPLET) || capFile.endsWith(TAG_CAP_EXPORT) || loadOptionalComp)
					capSize += getHashTable().get(capFile).length;
			}
		}
		// The size must fit the two-byte length written by parseInteger and the 0x82 BER length
		// form.
		if (capSize > 0xFFFF) {
			String errMsg = "Package File " + fullPathName + " size is greater than 0xFFFF bytes";
			throw new RuntimeException(errMsg);
		}
		return capSize;
	}

	/**
	 * Check if the cap file is mandatory.
	 * 
	 * @param capName
	 *            cap file name
	 * @return true if the cap is mandatory, false otherwise
	 */
	protected boolean isCapMandatory(final String capName) {
		boolean isMandatory = false;
		// The first CAPS row whose name ends capName decides the result. Names absent from CAPS,
		// such as Debug.cap, count as optional.
		for (int i = 0; i < CAPS.length; i++)
			if (capName.endsWith(CAPS[i][0])) {
				isMandatory = CAPS[i][1].equals("m");
				break;
			}
		return isMandatory;
	}

	/**
	 * Concatenates all the cap files together.
	 * 
	 * @param size
	 *            cap total size
	 * @return array byte containing all the Cap files
	 */
	private byte[] retrieveCapBuffer(final int size) {
		byte[] data = null;
		data = new byte[size];
		int index = 0;
		// A zero size returns an empty array. The table is cloned so that removing visited entries
		// leaves the stored table intact.
		if (size != 0) {
			byte[] tmp = null;
			@SuppressWarnings("unchecked")
			Hashtable<String, byte[]> local = (Hashtable<String, byte[]>) getHashTable().clone();
			// Copies in CAPS order: Header, Directory, Import, Applet, Class, Method, StaticField,
			// Export, ConstantPool, RefLocation, then Descriptor, which is included only with
			// loadOptionalComp.
			for (int i = 0; i < CAPS.length; i++) {
				tmp = local.get(CAPS[i][0]);
				local.remove(CAPS[i][0]);
				if (tmp != null)
					if (!CAPS[i][0].equals(TAG_CAP_DESCRIPTOR) || loadOptionalComp) {
						System.arraycopy(tmp, 0, data, index, tmp.length);
						index += tmp.length;
					}
			}
			// Remaining components (Debug) follow in Hashtable enumeration order, which does not
			// follow CAPS.
			if (loadOptionalComp) {
				Enumeration en = local.elements();
				while (en.hasMoreElements()) {
					tmp = (byte[]) en.nextElement();
					System.arraycopy(tmp, 0, data, index, tmp.length);
					index += tmp.length;
				}
			}
		}
		return data;
	}

	/**
	 * Builds the merged byte code as a BER TLV with tag 0xC4.
	 * 
	 * @return Tag, length and merged byte code
	 */
	private byte[] computeBerCapBuffer() {
		byte[] tagLen = null;
		final int tagNum = 0xC4;
		final int myCapSize = getCapBuffer().length;
		int cnt = 0;
		final byte[] len = parseInteger(myCapSize);
		// Short, one-byte and two-byte BER length forms. For example, 100 gives C4 64, 200 gives
		// C4 81 C8, and 0x1234 gives C4 82 12 34. The three branches cover every non-negative
		// size.
		if (myCapSize <= 127) {
			tagLen = new byte[1];
			tagLen[0] = (byte) (myCapSize & 0xff);
		} else if ((127 < myCapSize) && (myCapSize <= 255)) {
			tagLen = new byte[2];
			tagLen[0] = (byte) 0x81;
			// Only the low byte of the two-byte size is needed here.
			System.arraycopy(len, 1, tagLen, 1, 1);
		} else if (myCapSize > 255) {
			tagLen = new byte[3];
			tagLen[0] = (byte) 0x82;
			System.arraycopy(len, 0, tagLen, 1, len.length);
		}

		byte[] buffer = new byte[1 + tagLen.length + myCapSize];
		buffer[cnt++] = (byte) tagNum;
		for (int i = 1; i <= tagLen.length; i++)
			buffer[cnt++] = tagLen[i - 1];
		// Append the binary bytes to the buffer
		System.arraycopy(getCapBuffer(), 0, buffer, cnt, myCapSize);
		return buffer;
	}

	/**
	 * Parse an integer to a byte array.
	 * 
	 * @param num the int
	 * @return the byte array
	 */
	private byte[] parseInteger(final int num) {
		final byte[] ret = new byte[2];
		// Big-endian split, so 0x1234 gives 0x12, 0x34. It is exact only up to 0xFFFF, the limit
		// getCapSize enforces.
		ret[0] = (byte) (num / 256);
		ret[1] = (byte) (num % 256);
		return ret;
	}

	/**
	 * Gets the package AID from the Header component.
	 * 
	 * @return package AID
	 */
	public String getPackageAIDAsString() {
		final byte[] header = getHashTable().get(TAG_CAP_HEADER);
		byte[] aid = null;
		if (header != null) {
			// The AID length byte sits at offset 12 of the stored Header bytes, followed by the
			// AID. Without a Header, aid stays null.
			final int len = header[PACKAGE_AID_LEN];
			aid = new byte[len];
			System.arraycopy(header, PACKAGE_AID_LEN + 1, aid, 0, len);
		}
		return HexUtils.byteArrayToHexString(aid);
	}

	/**
	 * Gets the package AID from the Header component.
	 * 
	 * @return package AID
	 */
	public byte[] getPackageAIDAsByteArray() {
		final byte[] header = getHashTable().get(TAG_CAP_HEADER); 
		byte[] aid = null;
		if (header != null) {
			int len = header[PACKAGE_AID_LEN];
			aid = new byte[len];
			System.arraycopy(header, PACKAGE_AID_LEN + 1, aid, 0, len);
		}
		return aid;
	}

	/**
	 * Gets the applet AID of a given applet in the file.
	 * 
	 * @param numApplet Index of the applet (it start from 1)
	 * @return Applet AID
	 */
	public String getAppletAIDAsString(int numApplet) {
		int len = 0, startPos = 0;
		byte[] aid = null;
		final byte[] app = getHashTable().get(TAG_CAP_APPLET);
		if ((app != null) && (numApplet > 0)) {
			// Applet entries start at offset 4. Each entry is a length byte, the AID and two
			// further bytes, hence the +3. For example, a first AID of length 7 puts the second
			// entry at 14. No Applet component or numApplet ≤ 0 leaves aid null.
			startPos = 4;
			while (numApplet > 1) {
				startPos = startPos + app[startPos] + 3;
				numApplet--;
			}
			len = app[startPos];
			aid = new byte[len];
			System.arraycopy(app, startPos + 1, aid, 0, len);
		}
		return HexUtils.byteArrayToHexString(aid);
	}

	/**
	 * Gets the applet AID of a given applet in the file.
	 * 
	 * @param numApplet Index of the applet (it start from 1)
	 * @return Applet AID
	 */
	public byte[] getAppletAIDAsByteArray(int numApplet) {
		int len = 0, startPos = 0;
		byte[] aid = null;
		byte[] applet_cap = getHashTable().get(TAG_CAP_APPLET);
		if ((applet_cap != null) && (numApplet > 0)) {
			// Same walk as getAppletAIDAsString, returning the raw bytes, or null under the same
			// conditions.
			startPos = 4;
			while (numApplet > 1) {
				startPos = startPos + applet_cap[startPos] + 3;
				numApplet--;
			}
			len = applet_cap[startPos];
			aid = new byte[len];
			System.arraycopy(applet_cap, startPos + 1, aid, 0, len);
		}
		return aid;
	}

	/**
	 * Gets the number of applets in the applet CAP file.
	 * 
	 * @return number of applets
	 */
	public int getAppletNumber() {
		byte num = 0;
		byte[] applet_cap = getHashTable().get(TAG_CAP_APPLET);
		// The applet count is the byte just before the first entry at offset 4. Without an Applet
		// component the result is 0.
		if (applet_cap != null)
			num = applet_cap[3];
		return num;
	}

	/**
	 * Getter per l'hashtable.
	 * 
	 * @return Hashtable
	 */
	public Hashtable<String, byte[]> getHashTable() {
		return hashTable;
	}

	/**
	 * Setter per l'hashtable.
	 * 
	 * @param hashTable
	 *            Hashtable to set
	 */
	protected void setHashTable(final Hashtable<String, byte[]> hashTable) {
		this.hashTable = hashTable;
	}

	/**
	 * Getter per il nome del componente Cap.
	 * 
	 * @param id
	 *            Id del componente
	 * @return Nome del componente
	 */
	public static String getCapEntryFromTag(final byte id) {
		// Tags 1 to 12 map to component names and any other tag gives null, which fails parsing in
		// getHashTableFromCap.
		String entry = null;
		if (id == (byte) 0x1) {
			entry = TAG_CAP_HEADER;
		} else if (id == (byte) 0x2) {
			entry = TAG_CAP_DIRECTORY;
		} else if (id == (byte) 0x3) {
			entry = TAG_CAP_APPLET;
		} else if (id == (byte) 0x4) {
			entry = TAG_CAP_IMPORT;
		} else if (id == (byte) 0x5) {
			entry = TAG_CAP_CONSTANTPOOL;
		} else if (id == (byte) 0x6) {
			entry = TAG_CAP_CLASS;
		} else if (id == (byte) 0x7) {
			entry = TAG_CAP_METHOD;
		} else if (id == (byte) 0x8) {
			entry = TAG_CAP_STATICFIELD;
		} else if (id == (byte) 0x9) {
			entry = TAG_CAP_REFERENCELOCATION;
		} else if (id == (byte) 0xA) {
			entry = TAG_CAP_EXPORT;
		} else if (id == (byte) 0xB) {
			entry = TAG_CAP_DESCRIPTOR;
		} else if (id == (byte) 0xC) {
			entry = TAG_CAP_DEBUG;
		}
		return entry;
	}

	/**
	 * setter per il buffer in versione bytecode
	 * 
	 * @param buffer
	 *            Buffer in bytecode
	 */
	protected void setBerCapBuffer(final byte[] buffer) {
		berCapBuffer = buffer;
	}

	/**
	 * Getter per il buffer in versione bytecode.
	 * 
	 * @return Buffer in bytecode
	 */
	public byte[] getBerCapBuffer() {
		// Holds the 0xC4 TLV from computeBerCapBuffer, while getCapBuffer and getBuffer return the
		// bare concatenation.
		return berCapBuffer;
	}

	/**
	 * Getter per {@link #capBuffer}.
	 * 
	 * @return capBuffer
	 */
	public byte[] getCapBuffer() {
		return capBuffer;
	}

	/**
	 * Setter per il capBuffer.
	 * 
	 * @param buffer
	 *            Buffer dei componenti cap
	 */
	protected void setCapBuffer(final byte[] buffer) {
		capBuffer = buffer;
	}

}
