import org.bouncycastle.util.encoders.Hex;
import org.cn.sansec.define.CNInterface;
import org.cn.sansec.define.CNInterfaceimpl;

/** Loads an SM2 .p12 as a role, signs and verifies a text, envelopes a key group and derives keys from it. */
public class Example {
	public static void main(String[] args) throws Exception {
		String role = "CERT_PRE_ID_P12";
		CNInterface cn = new CNInterfaceimpl();
		cn.initLoadCert(args[0], args[1], role);

		byte[] text = "hello, SM2".getBytes("UTF-8");
		String signature = cn.p7Sign(text, role);
		System.out.println("signature: " + signature);
		System.out.println("verified: " + cn.verifySignWithCert(text, signature, role));

		byte[] keyGroup = new byte[96];
		for (int i = 0; i < keyGroup.length; i++) {
			keyGroup[i] = (byte) i;
		}
		byte[] envelope = cn.pkcs7Encrypt(keyGroup, role);
		System.out.println("envelope: " + Hex.toHexString(envelope));
		System.out.println("derived keys: " + Hex.toHexString(cn.decryptKey(envelope, role, "0123456789abcdef")));
	}
}
