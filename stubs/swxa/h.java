// Stands in for the maker's helper library (swxa), which can't be had: SM2 public-key encryption
// through Bouncy Castle's SM2Engine; a is C1 || C3 || C2 (GM/T 0003), b the older C1 || C2 || C3.
package swxa;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

public class h {
	public static byte[] a(byte[] data, PublicKey key) throws InvalidKeyException, BadPaddingException {
		return run(SM2Engine.Mode.C1C3C2, true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(key), new SecureRandom()), data);
	}

	public static byte[] a(byte[] data, PrivateKey key) throws InvalidKeyException, BadPaddingException {
		return run(SM2Engine.Mode.C1C3C2, false, ECUtil.generatePrivateKeyParameter(key), data);
	}

	public static byte[] b(byte[] data, PublicKey key) throws InvalidKeyException, BadPaddingException {
		return run(SM2Engine.Mode.C1C2C3, true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(key), new SecureRandom()), data);
	}

	public static byte[] b(byte[] data, PrivateKey key) throws InvalidKeyException, BadPaddingException {
		return run(SM2Engine.Mode.C1C2C3, false, ECUtil.generatePrivateKeyParameter(key), data);
	}

	private static byte[] run(SM2Engine.Mode mode, boolean encrypt, CipherParameters key, byte[] data) throws BadPaddingException {
		SM2Engine engine = new SM2Engine(mode);
		engine.init(encrypt, key);
		try {
			return engine.processBlock(data, 0, data.length);
		} catch (InvalidCipherTextException e) {
			throw new BadPaddingException(e.getMessage());
		}
	}
}
