// Stands in for the maker's helper library (swxa), which can't be had: one role's key and
// certificate read from PKCS#12, and the ANSI X9.9 and PBOC 3.0 MACs with SM4, through Bouncy Castle.
package swxa;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class f {
	/** the certificate's public key */
	public PublicKey a;
	public PrivateKey b;
	public X509Certificate c;

	public static byte[] a(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	/** Reads the first key entry of a PKCS#12 store; both callers pass false, true for the flags. */
	public static f a(byte[] p12, String password, boolean unused1, boolean unused2) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "BC");
		store.load(new ByteArrayInputStream(p12), password.toCharArray());
		for (String alias : Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				f cert = new f();
				cert.b = (PrivateKey) store.getKey(alias, password.toCharArray());
				cert.c = (X509Certificate) store.getCertificate(alias);
				cert.a = cert.c.getPublicKey();
				return cert;
			}
		}
		throw new Exception("no key in PKCS#12 store");
	}

	public static BigInteger a(byte[] unsigned) {
		return new BigInteger(1, unsigned);
	}

	/** ANSI X9.9 MAC with SM4: zeros fill the last block only where the data leaves it short. */
	public static byte[] a(byte[] key, byte[] data, byte[] iv) {
		return cbcMac(key, data, iv, null);
	}

	/** PBOC 3.0 MAC with SM4: the data is always followed by 0x80 and zeros to the block. */
	public static byte[] b(byte[] key, byte[] data, byte[] iv) {
		return cbcMac(key, data, iv, new ISO7816d4Padding());
	}

	private static byte[] cbcMac(byte[] key, byte[] data, byte[] iv, BlockCipherPadding padding) {
		CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 128, padding);
		mac.init(new ParametersWithIV(new KeyParameter(key), iv));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}
}
