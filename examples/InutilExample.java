/*
 * A short caller of the library: encodes and decodes one address of each kind, pretty-prints a
 * DER hex string and loads a CAP file. Run it from the project root after `mvn -q compile`:
 *   java -cp target/classes examples/InutilExample.java examples/sample.cap [DER hex]
 */
import it.incard.jside.inutil.AddressUtils;
import it.incard.jside.inutil.CapFileManager;
import it.incard.jside.inutil.HexUtils;
import it.incard.jside.inutil.der.DerUtils;

public class InutilExample {

	public static void main(final String[] args) {
		// digits, international, quoted default alphabet text, raw hex (count, TON/NPI, content)
		for (final String address : new String[] { "0123456789", "+393331234567", "\"Hello\"", "\\03A12143" }) {
			final byte[] lv = AddressUtils.string2LVAddress(address);
			System.out.println(address + " -> LV " + HexUtils.byteArrayToHexString(lv) + " -> "
					+ AddressUtils.LVAddress2String(lv, 0).getString());
		}
		for (final String address : new String[] { "0123456789", "+393331234567", "\"Hello\"", "\\04A12143" }) {
			final byte[] tp = AddressUtils.string2TPAddress(address);
			System.out.println(address + " -> TP " + HexUtils.byteArrayToHexString(tp) + " -> "
					+ AddressUtils.TPAddress2String(tp, 0).getString());
		}

		System.out.print(DerUtils.prettyPrint(DerUtils.buildDerElements(args.length > 1 ? args[1] : "300A020101A1050403ABCDEF")));

		final CapFileManager cap = new CapFileManager(args[0], CapFileManager.LOAD_AND_INSTALL, false);
		System.out.println("Package AID: " + cap.getPackageAIDAsString());
		for (int i = 1; i <= cap.getAppletNumber(); ++i)
			System.out.println("Applet " + i + " AID: " + cap.getAppletAIDAsString(i));
		System.out.println("Size: " + cap.getCapSize() + " (0x" + cap.nvolMemLoad + ")");
		System.out.println("Merged: " + HexUtils.byteArrayToHexString(cap.getCapBuffer()));
		System.out.println("BER: " + HexUtils.byteArrayToHexString(cap.getBerCapBuffer()));
	}
}
