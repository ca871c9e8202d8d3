/*
 * Declares the operations of an SM2/SM3/SM4 toolkit that keeps one loaded PKCS#12 key and
 * certificate per role string and looks them up by that string in every later call. A caller loads
 * a role with initLoadCert first; signing, enveloping, SM2 encryption and key export then name
 * that role, and in the tests a role that was never loaded fails with "please init load cert!".
 * Symmetric, MAC and digest methods take raw keys and flag strings instead of a role. Enveloped
 * key groups flow from pkcs7Encrypt to pkcs7Decrypt and then to deriveKey, and decryptKey does
 * both of the last two steps in one call.
 */
package org.cn.sansec.define;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

public interface CNInterface {

	/**
	 * The tests accept CERT_PRE_ID_P12 and CERT_SESSION_KEY_P12 and refuse an unknown role with
	 * "invalid cert type!" before the path is read; an empty path or a null password gives "pin or
	 * path is empty!".
	 */
	void initLoadCert(String path, String certPwd, String certType);

	void initLoadCert(byte[] p12, String certPwd, String certType);

	/**
	 * Returns Base64 of a signedData whose outer and inner content types are the GM/T 0010
	 * identifiers, and which names its digest as hmac_sm3 and its signature as sm2sign.
	 */
	String p7Sign(byte[] data, String certType)
			throws CMSException, OperatorCreationException, CertificateEncodingException, IOException;

	byte[] p7SignByte(byte[] data, String certType)
			throws CMSException, OperatorCreationException, CertificateEncodingException, IOException;

	byte[] pkcs7Encrypt(byte[] plain, String certType)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, IOException;

	/**
	 * Only wraps the given ciphertext and already encrypted key into an envelope for the
	 * certificate's issuer and serial; nothing is encrypted here.
	 */
	byte[] pkcs7Encrypt(X509Certificate cert, byte[] plain, byte[] sessionkeys, byte[] flag) throws CertificateEncodingException, IOException;

	boolean verifySignWithCert(byte[] plain, String signValue, String certType) throws CMSException, OperatorCreationException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException;

	boolean verifySignWithCertByte(byte[] plain, byte[] cmsSignedData, String certType)
			throws CMSException, OperatorCreationException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException;

	String getPubKeyWithCert(String certType);

	byte[] encryptWithCert(String certType, byte[] plain);

	byte[] decryptWithCert(String certType, byte[] cipher);

	/**
	 * In the tests alg "2" is SM4 and mode "1" is ECB, "2" CBC; other flags, keys or IVs not 16
	 * bytes, and unpadded data not a multiple of 16 bytes are refused.
	 */
	byte[] symmetryEncrypt(byte[] plain, String alg, String mode, String ivhex, byte[] key, boolean PKCS7Padding);

	byte[] symmetryEncryptByte(byte[] plain, String alg, String mode, byte[] iv, byte[] key, boolean PKCS7Padding);

	byte[] symmetryDecrypt(byte[] cipher, String alg, String mode, String ivhex, byte[] key, boolean PKCS7Padding);

	byte[] symmetryDecryptByte(byte[] cipher, String alg, String mode, byte[] iv, byte[] key, boolean PKCS7Padding);

	/**
	 * macFlag "1" is the ANSI X9.9 MAC, zero-padded only when short, and "2" the PBOC 3.0 MAC,
	 * always padded with 0x80.
	 */
	String calculateMAC(byte[] data, String symAlgFlag, String macFlag, String iv, byte[] macKey);

	byte[] calculateMACByte(byte[] data, String symAlgFlag, String macFlag, byte[] iv, byte[] macKey);

	boolean verifyMAC(byte[] data, String symAlgFlag, String macFlag, String iv, byte[] macKey, String toVerify);

	boolean verifyMACByte(byte[] data, String symAlgFlag, String macFlag, byte[] iv, byte[] macKey, byte[] toVerify);

	byte[] pkcs7Decrypt(byte[] encryptedData, String certType) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

	/**
	 * The tests require a 96-byte group, a non-empty hex transID and deriveNum of at least 1, and
	 * get 64 bytes back.
	 */
	byte[] deriveKey(byte[] mkeyGroup, String transID, int deriveNum);

	byte[] deriveKey(byte[] mkeyGroup, byte[] transID, int deriveNum, String symAlgFlag, String algModeFlag, byte[] ivByte);

	byte[] decryptKey(byte[] encryptedKey, String ownerCert, String transID) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

	/**
	 * With no public key this is plain SM3; with one it is the SM3(Z || M) value an SM2 signature
	 * signs, a null user_id acting as the default ID.
	 */
	byte[] digest(byte[] plain, String sign_algoritm, String curve_pubkey, byte[] user_id);

	X509Certificate getX509Certificate(String base64Cert) throws NoSuchProviderException, CertificateException;

	String getCertWithType(String certType) throws CertificateEncodingException;
}
