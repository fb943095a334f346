/*
 * Builds package fixtures in a temporary folder, both as JAR archives and as raw concatenated
 * components, and checks what CapFileManager reads from them: the component map, the merged
 * buffer, its BER wrapping and size, and the package and applet AIDs. Components are inserted in
 * tag order, but the merged buffer is compared against a different load order, so a manager that
 * simply copied file order would fail. Rejections are matched by message substring.
 */
package it.incard.jside.inutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CapFileManagerTest {

	private static final String PACKAGE_AID = "A0000000010001";
	private static final String APPLET1_AID = "A000000001000101";
	private static final String APPLET2_AID = "A00000000100010203";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a component as a tag byte, a two-byte big-endian body length and the body;
	 * component(5, "0000") gives 05 0002 0000, so the stored bytes include this three-byte header.
	 */
	private static byte[] component(final int tag, final String body) {
		return HexUtils.hexStringToByteArray(HexUtils.byte2String(tag) + HexUtils.word2String(body.length() / 2) + body);
	}

	/** The components of a package in tag order, with a Method component of methodSize bytes. */
	private static Map<String, byte[]> components(final boolean withApplet, final int methodSize) {
		// A LinkedHashMap keeps insertion order, which fixes the entry order of the JAR and the
		// byte order of the raw file.
		final Map<String, byte[]> c = new LinkedHashMap<String, byte[]>();
		// The header ends with the package AID preceded by its length, 07 for the seven bytes of
		// PACKAGE_AID.
		c.put("Header.cap", component(1, "DECAFFED0102040001" + "07" + PACKAGE_AID));
		c.put("Directory.cap", component(2, "0011000C"));
		if (withApplet)
			c.put("Applet.cap", component(3, "02" + "08" + APPLET1_AID + "0010" + "09" + APPLET2_AID + "0020"));
		c.put("Import.cap", component(4, "01000107A0000000620001"));
		c.put("ConstantPool.cap", component(5, "0000"));
		c.put("Class.cap", component(6, "00"));
		c.put("Method.cap", component(7, "00".repeat(methodSize)));
		c.put("StaticField.cap", component(8, "0000"));
		c.put("RefLocation.cap", component(9, "00000000"));
		c.put("Descriptor.cap", component(11, "0102"));
		return c;
	}

	private File jar(final Map<String, byte[]> components) throws IOException {
		final File f = File.createTempFile("package", ".jar", tmp.getRoot());
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			// The manifest comes first and the components sit under a package directory, yet the
			// map is expected to be keyed by base name alone.
			zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zos.write("Manifest-Version: 1.0\r\n".getBytes());
			zos.closeEntry();
			for (final Map.Entry<String, byte[]> e : components.entrySet()) {
				zos.putNextEntry(new ZipEntry("com/example/javacard/" + e.getKey()));
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return f;
	}

	private File cap(final Map<String, byte[]> components) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (final byte[] b : components.values())
			bos.write(b);
		// There is no archive wrapper: the file is just the components back to back.
		return Files.write(File.createTempFile("package", ".cap", tmp.getRoot()).toPath(), bos.toByteArray()).toFile();
	}

	/** The components in load order: the order the merged buffer must follow. */
	private static byte[] merged(final Map<String, byte[]> c, final boolean withDescriptor) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Import comes before Applet and StaticField before ConstantPool here, unlike the
		// insertion order; missing components are skipped.
		for (final String name : new String[] { "Header.cap", "Directory.cap", "Import.cap", "Applet.cap", "Class.cap",
				"Method.cap", "StaticField.cap", "ConstantPool.cap", "RefLocation.cap", "Descriptor.cap" })
			if ((c.get(name) != null) && (withDescriptor || !name.equals("Descriptor.cap")))
				bos.write(c.get(name));
		return bos.toByteArray();
	}

	private static void assertFails(final String path, final int opType, final String message) {
		try {
			new CapFileManager(path, opType, false);
			fail("expected: " + message);
		} catch (final RuntimeException e) {
			// fail raises an AssertionError that this catch lets through; a thrown
			// RuntimeException only needs to contain the expected text.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private static void assertComponents(final Map<String, byte[]> c, final CapFileManager cfm) {
		// The key sets must match exactly, so the manager may add or drop no component name.
		assertEquals(c.keySet(), cfm.getHashTable().keySet());
		for (final String name : c.keySet())
			assertArrayEquals(name, c.get(name), cfm.getHashTable().get(name));
	}

	@Test
	public void loadsComponentsFromAJar() throws IOException {
		final Map<String, byte[]> c = components(true, 1);
		final CapFileManager cfm = new CapFileManager(jar(c).getPath(), CapFileManager.LOAD_AND_INSTALL, false);
		assertComponents(c, cfm);
	}

	@Test
	public void loadsComponentsFromARawCap() throws IOException {
		final Map<String, byte[]> c = components(true, 1);
		final CapFileManager cfm = new CapFileManager(cap(c).getPath(), CapFileManager.APPLET_INSTALLING, false);
		assertComponents(c, cfm);
	}

	@Test
	public void checksThePackageFile() throws IOException {
		final String noApplet = jar(components(false, 1)).getPath();
		assertFails(noApplet, CapFileManager.LOAD_AND_INSTALL, "does not contain Applet CAP file");
		assertFails(noApplet, CapFileManager.APPLET_INSTALLING, "does not contain Applet CAP file");
		// Package loading alone does not need an Applet component, and then reports zero applets.
		assertEquals(0, new CapFileManager(noApplet, CapFileManager.PACKAGE_LOADING, false).getAppletNumber());
		final File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "not a package".getBytes());
		assertFails(text.getPath(), CapFileManager.PACKAGE_LOADING, "No package file");
		final String missing = new File(tmp.getRoot(), "missing.cap").getPath();
		assertFails(missing, CapFileManager.PACKAGE_LOADING, "File " + missing + " not found [or empty].");
		// a truncated raw file, and one with an unknown component tag
		final byte[] raw = Files.readAllBytes(cap(components(false, 1)).toPath());
		final File truncated = tmp.newFile("truncated.cap");
		// Dropping the last byte leaves the Descriptor component one byte short of its declared
		// length of two.
		Files.write(truncated.toPath(), Arrays.copyOf(raw, raw.length - 1));
		assertFails(truncated.getPath(), CapFileManager.PACKAGE_LOADING, "Bad package component");
		final Map<String, byte[]> unknown = components(false, 1);
		// Tag 13 with an empty body, bytes 0D 0000.
		unknown.put("Unknown", component(13, ""));
		assertFails(cap(unknown).getPath(), CapFileManager.PACKAGE_LOADING, "Bad package component");
	}

	@Test
	public void mergesComponentsInLoadOrderAndWrapsThemInBer() throws IOException {
		final Map<String, byte[]> small = components(true, 1);
		// The small package merges to 93 bytes without Descriptor, 0x5D, below 128, so the BER
		// form is C4 then one length byte, and nvolMemLoad holds 005D.
		final byte[] buffer = merged(small, false);
		CapFileManager cfm = new CapFileManager(jar(small).getPath(), CapFileManager.LOAD_AND_INSTALL, false);
		assertArrayEquals(buffer, cfm.getCapBuffer());
		assertEquals(buffer.length, cfm.getCapSize());
		assertEquals(HexUtils.word2String(buffer.length), cfm.nvolMemLoad);
		assertEquals("C4" + HexUtils.byte2String(buffer.length) + HexUtils.byteArrayToHexString(buffer),
				HexUtils.byteArrayToHexString(cfm.getBerCapBuffer()));
		// optional components only with loadOptionalComp
		cfm = new CapFileManager(cap(small).getPath(), CapFileManager.LOAD_AND_INSTALL, true);
		// Descriptor is appended last in both the raw and the JAR form.
		assertArrayEquals(merged(small, true), cfm.getCapBuffer());
		cfm = new CapFileManager(jar(small).getPath(), CapFileManager.LOAD_AND_INSTALL, true);
		assertArrayEquals(merged(small, true), cfm.getCapBuffer());
		// the 81 and 82 length forms
		final Map<String, byte[]> medium = components(true, 100);
		cfm = new CapFileManager(jar(medium).getPath(), CapFileManager.PACKAGE_LOADING, false);
		assertEquals("C481" + HexUtils.byte2String(cfm.getCapSize()) + HexUtils.byteArrayToHexString(merged(medium, false)),
				HexUtils.byteArrayToHexString(cfm.getBerCapBuffer()));
		// A 300-byte Method body gives 392 bytes, 0x188, so the length is 82 0188, matching
		// nvolMemLoad.
		final Map<String, byte[]> large = components(true, 300);
		cfm = new CapFileManager(cap(large).getPath(), CapFileManager.PACKAGE_LOADING, false);
		assertEquals("C482" + cfm.nvolMemLoad + HexUtils.byteArrayToHexString(merged(large, false)),
				HexUtils.byteArrayToHexString(cfm.getBerCapBuffer()));
	}

	@Test
	public void readsThePackageAid() throws IOException {
		final CapFileManager cfm = new CapFileManager(cap(components(false, 1)).getPath(), CapFileManager.PACKAGE_LOADING, false);
		assertEquals(PACKAGE_AID, cfm.getPackageAIDAsString());
		assertArrayEquals(HexUtils.hexStringToByteArray(PACKAGE_AID), cfm.getPackageAIDAsByteArray());
	}

	@Test
	public void readsTheAppletAids() throws IOException {
		final CapFileManager cfm = new CapFileManager(jar(components(true, 1)).getPath(), CapFileManager.LOAD_AND_INSTALL, false);
		assertEquals(2, cfm.getAppletNumber());
		// Applet indexes start at 1.
		assertEquals(APPLET1_AID, cfm.getAppletAIDAsString(1));
		assertEquals(APPLET2_AID, cfm.getAppletAIDAsString(2));
		assertArrayEquals(HexUtils.hexStringToByteArray(APPLET2_AID), cfm.getAppletAIDAsByteArray(2));
	}
}
