/*
 * Wraps the JCA Cipher API to encrypt and decrypt with the SM4 block cipher in ECB or CBC mode,
 * with or without PKCS5 padding. Each method validates its inputs, picks a transformation string
 * from the mode and padding flag, builds a fresh Cipher and runs a single doFinal, so no state is
 * shared between calls. An installed provider that supports SM4 is required, otherwise getInstance
 * throws. Any failure, checked or not, passes through rethrow and reaches the caller undeclared.
 */
package sm4;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Sm4Cipher {
	public static byte[] encryptEcb(byte[] data4Encrypt, byte[] key, boolean needPadding)
	{
		try {
			// Checks run in a fixed order (null or empty, then key length, then padding or block
			// alignment), so the first broken rule decides the message; a 16-byte key is the only
			// size accepted.
			if (data4Encrypt == null || key == null || data4Encrypt.length == 0 || key.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			} else if (key.length != 16) {
				throw new Exception("length of key is incorrect: length = " + key.length);
			} else if (needPadding) {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				// PKCS5Padding always adds 1 to 16 bytes, so 20 input bytes become 32, and exactly
				// 16 bytes also become 32 because a full padding block is appended.
				Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key4Spec);
				return cipher.doFinal(data4Encrypt);
			} else if (data4Encrypt.length % 16 != 0) {
				throw new Exception(
						"length of data4Encrypt is " + data4Encrypt.length + ".  " + "data4Encrypt must on a multiple of 16 without Padding ");
			} else {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key4Spec);
				return cipher.doFinal(data4Encrypt);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static byte[] decryptEcb(byte[] data4Decrypt, byte[] key, boolean needPadding) {
		try {
			if (data4Decrypt == null || key == null || data4Decrypt.length == 0 || key.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			} else if (key.length != 16) {
				throw new Exception("length of key is incorrect: length = " + key.length);
			} else if (data4Decrypt.length % 16 != 0) {
				throw new Exception("length of data4Decrypt is " + data4Decrypt.length + ".  " + "data4Decrypt must on a multiple of 16 ");
			} else if (needPadding) {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key4Spec);
				try {
					return cipher.doFinal(data4Decrypt);
				} catch (BadPaddingException e) {
					throw new Exception("Invalid format of padding");
				}
			} else {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key4Spec);
				return cipher.doFinal(data4Decrypt);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static byte[] encryptCbc(byte[] data4Encrypt, byte[] key, byte[] iv,
			boolean needPadding)
	{
		try {
			if (data4Encrypt == null || key == null || data4Encrypt.length == 0 || key.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			} else if (key.length != 16) {
				throw new Exception("length of key is incorrect: length = " + key.length);
			} else if (iv.length != 16) {
				throw new Exception("length of iv is incorrect: length = " + iv.length);
			} else if (needPadding) {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key4Spec, new IvParameterSpec(iv));
				return cipher.doFinal(data4Encrypt);
			} else if (data4Encrypt.length % 16 != 0) {
				throw new Exception(
						"length of data4Encrypt is " + data4Encrypt.length + ".  " + "data4Encrypt must on a multiple of 16 without Padding ");
			} else {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key4Spec, new IvParameterSpec(iv));
				return cipher.doFinal(data4Encrypt);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static byte[] decryptCbc(byte[] data4Decrypt, byte[] key, byte[] iv, boolean needPadding) {
		try {
			if (data4Decrypt == null || key == null || data4Decrypt.length == 0 || key.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			} else if (key.length != 16) {
				throw new Exception("length of key is incorrect: length = " + key.length);
			} else if (iv.length != 16) {
				throw new Exception("length of iv is incorrect: length = " + iv.length);
			} else if (data4Decrypt.length % 16 != 0) {
				throw new Exception("length of data4Decrypt is " + data4Decrypt.length + ".  " + "data4Decrypt must on a multiple of 16 ");
			} else if (needPadding) {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key4Spec, new IvParameterSpec(iv));
				try {
					return cipher.doFinal(data4Decrypt);
				} catch (BadPaddingException e) {
					throw new Exception("Invalid format of padding");
				}
			} else {
				SecretKeySpec key4Spec = new SecretKeySpec(key, "SM4");
				Cipher cipher = Cipher.getInstance("SM4/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key4Spec, new IvParameterSpec(iv));
				return cipher.doFinal(data4Decrypt);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged and
		// never causes a ClassCastException. The RuntimeException return type lets callers write
		// throw rethrow(...), so the compiler treats the catch block as ending the method.
		throw (T) thrown;
	}
}
