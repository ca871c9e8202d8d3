/*
 * Checks CNInterfaceimpl against Bouncy Castle: load puts two PKCS#12 stores into the shared cn
 * once, then reads the same stores through KeyStore so each expected value comes straight from the
 * certificate and private key. Most tests build their expectation independently, with the sm4 and
 * xor helpers for single blocks, openEnvelope for envelopes, and the SM2 verification equation for
 * digests, and then compare it with cn's output. All tests share cn and its loaded roles, so they
 * rely on load having run. The one test that sets the static CNInterfaceimpl.flag resets it in a
 * finally block, so the other tests always see it false.
 */
package org.cn.sansec.define;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CNInterfaceimplTest {
	/**
	 * UNLOADED is never passed to initLoadCert, so any call with it should hit the role-not-loaded
	 * error.
	 */
	static final String ROLE = "CERT_PRE_ID_P12", OTHER = "CERT_SESSION_KEY_P12", UNLOADED = "CERT_ENCRYPT_KEY_P12";
	static final byte[] DATA = "abc".getBytes();
	static final byte[] VECTOR = Hex.decode("0123456789abcdeffedcba9876543210");
	/**
	 * VECTOR serves as both key and plaintext; VECTOR_SM4 is its single-block SM4 encryption under
	 * itself, which encryptsAndDecryptsSm4 checks in ECB.
	 */
	static final byte[] VECTOR_SM4 = Hex.decode("681edf34d206965e86b3e94f536e4246");
	static final byte[] IV = new byte[16];

	/**
	 * Static and loaded once for the class, so tests must not reload a role with a different
	 * store.
	 */
	static final CNInterface cn = new CNInterfaceimpl();
	static X509Certificate cert, otherCert;
	static PrivateKey key;
	/**
	 * Filled with 0 to 95 by load, so each byte equals its own offset, which makes the deriveKey
	 * slices in derivesWorkingKeys easy to follow.
	 */
	static byte[] group = new byte[96];

	@BeforeAll
	static void load() throws Exception {
		Path path = Paths.get(CNInterfaceimplTest.class.getResource("/sm2.p12").toURI());
		byte[] other = Files.readAllBytes(Paths.get(CNInterfaceimplTest.class.getResource("/other.p12").toURI()));
		// ROLE is loaded from a file path and OTHER from bytes, so both initLoadCert overloads are
		// covered.
		cn.initLoadCert(path.toString(), "secret", ROLE);
		cn.initLoadCert(other, "secret", OTHER);
		KeyStore store = KeyStore.getInstance("PKCS12", "BC");
		store.load(Files.newInputStream(path), "secret".toCharArray());
		// Takes the first alias as the key entry; this works only while each test store holds a
		// single entry.
		String alias = store.aliases().nextElement();
		cert = (X509Certificate) store.getCertificate(alias);
		key = (PrivateKey) store.getKey(alias, "secret".toCharArray());
		// Loading the same KeyStore object again replaces its contents with the second store.
		store.load(new ByteArrayInputStream(other), "secret".toCharArray());
		otherCert = (X509Certificate) store.getCertificate(store.aliases().nextElement());
		for (int i = 0; i < group.length; i++) {
			group[i] = (byte) i;
		}
	}

	/**
	 * Encrypts one 16-byte block with SM4 and no chaining, so it stands for ECB or for a CBC step
	 * whose input is already XORed.
	 */
	static byte[] sm4(byte[] key, byte[] block) {
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		byte[] out = new byte[16];
		engine.processBlock(block, 0, out, 0);
		return out;
	}

	/**
	 * Works on the first 16 bytes only; longer inputs are cut and shorter ones would throw.
	 */
	static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++) {
			out[i] = (byte) (a[i] ^ b[i]);
		}
		return out;
	}

	/** Opens an envelope's content key with SM2Engine and its content with SM4-ECB. */
	static byte[] openEnvelope(byte[] envelope, SM2Engine.Mode mode) throws Exception {
		ContentInfo info = ContentInfo.getInstance(envelope);
		// The content type is the GM/T 0010 envelopedData identifier, not the plain CMS one.
		assertEquals("1.2.156.10197.6.1.4.2.3", info.getContentType().getId());
		EnvelopedData env = EnvelopedData.getInstance(info.getContent());
		// Only the first recipient is read, as the envelopes here have one.
		byte[] encKey = ((KeyTransRecipientInfo) RecipientInfo.getInstance(env.getRecipientInfos().getObjectAt(0)).getInfo()).getEncryptedKey().getOctets();
		// The mode argument lets one helper check both SM2 ciphertext layouts that pkcs7Encrypt
		// can produce.
		SM2Engine engine = new SM2Engine(mode);
		engine.init(false, ECUtil.generatePrivateKeyParameter(key));
		byte[] contentKey = engine.processBlock(encKey, 0, encKey.length);
		assertEquals(GMObjectIdentifiers.sms4_ecb, env.getEncryptedContentInfo().getContentEncryptionAlgorithm().getAlgorithm());
		byte[] content = env.getEncryptedContentInfo().getEncryptedContent().getOctets();
		byte[] plain = new byte[content.length];
		SM4Engine sm4 = new SM4Engine();
		sm4.init(false, new KeyParameter(contentKey));
		// Decrypts block by block and removes no padding, so the content must be a multiple of 16
		// bytes; the 96-byte group gives six blocks.
		for (int i = 0; i < content.length; i += 16) {
			sm4.processBlock(content, i, plain, i);
		}
		return plain;
	}

	@Test
	void loadsEachRoleFromPathOrBytes() throws Exception {
		assertEquals(Base64.toBase64String(cert.getEncoded()), cn.getCertWithType(ROLE));
		assertEquals(Base64.toBase64String(otherCert.getEncoded()), cn.getCertWithType(OTHER));
	}

	@Test
	void refusesBadRolesPathsAndPasswords() {
		CNInterface fresh = new CNInterfaceimpl();
		// The role is checked before the file, as the message names the role even though x.p12
		// does not exist.
		assertEquals("invalid cert type!", assertThrows(Exception.class, () -> fresh.initLoadCert("x.p12", "secret", "CERT_X")).getMessage());
		assertEquals("pin or path is empty!", assertThrows(Exception.class, () -> fresh.initLoadCert("", "secret", ROLE)).getMessage());
		assertEquals("pin or path is empty!", assertThrows(Exception.class, () -> fresh.initLoadCert(new byte[1], null, ROLE)).getMessage());
		// UNLOADED is a valid role name on a loaded cn, so this isolates the not-loaded check.
		assertEquals("please init load cert!", assertThrows(Exception.class, () -> cn.p7Sign(DATA, UNLOADED)).getMessage());
		assertEquals("invalid cert type!", assertThrows(Exception.class, () -> cn.getPubKeyWithCert("CERT_X")).getMessage());
	}

	@Test
	void signsAsGmPkcs7() throws Exception {
		byte[] p7 = Base64.decode(cn.p7Sign(DATA, ROLE));
		assertEquals("1.2.156.10197.6.1.4.2.2", ContentInfo.getInstance(p7).getContentType().getId());
		CMSSignedData signed = new CMSSignedData(p7);
		assertEquals("1.2.156.10197.6.1.4.2.1", signed.getSignedContentTypeOID());
		assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		// The digest is named hmac_sm3 while the value checked below is a plain SM3withSM2
		// signature.
		assertEquals(GMObjectIdentifiers.hmac_sm3.getId(), signer.getDigestAlgOID());
		assertEquals(GMObjectIdentifiers.sm2sign.getId(), signer.getEncryptionAlgOID());
		// The embedded certificate must be the one the signer ID points to.
		assertEquals(new X509CertificateHolder(cert.getEncoded()), signed.getCertificates().getMatches(signer.getSID()).iterator().next());
		// Verifying over DATA itself shows that the signature covers the raw content rather than a
		// set of signed attributes.
		Signature sm2 = Signature.getInstance("SM3withSM2", "BC");
		sm2.initVerify(cert);
		sm2.update(DATA);
		assertTrue(sm2.verify(signer.getSignature()));
	}

	@Test
	void flagGivesPlainCmsThatBouncyCastleVerifies() throws Exception {
		// flag is static and global, so the finally below puts it back even when an assertion
		// fails.
		CNInterfaceimpl.flag = true;
		try {
			CMSSignedData signed = new CMSSignedData(cn.p7SignByte(DATA, ROLE));
			// With flag set, both content types are the standard CMS ones, and stock Bouncy Castle
			// verification accepts the result.
			assertEquals(CMSObjectIdentifiers.signedData, signed.toASN1Structure().getContentType());
			assertEquals(CMSObjectIdentifiers.data.getId(), signed.getSignedContentTypeOID());
			assertTrue(signed.getSignerInfos().getSigners().iterator().next()
					.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
			assertTrue(cn.verifySignWithCertByte(DATA, signed.getEncoded(), ROLE));
		} finally {
			CNInterfaceimpl.flag = false;
		}
	}

	@Test
	void verifiesSignature() throws Exception {
		assertTrue(cn.verifySignWithCert(DATA, cn.p7Sign(DATA, ROLE), ROLE));
	}

	@Test
	void refusesOtherDataAndOtherSigner() throws Exception {
		byte[] p7 = cn.p7SignByte(DATA, ROLE);
		// A mismatch surfaces as IOException, not as a false return, both for changed data and for
		// another role's certificate.
		assertThrows(IOException.class, () -> cn.verifySignWithCertByte("abd".getBytes(), p7, ROLE));
		assertThrows(IOException.class, () -> cn.verifySignWithCertByte(DATA, p7, OTHER));
	}

	@Test
	void envelopesForRoleCertificate() throws Exception {
		assertArrayEquals(group, openEnvelope(cn.pkcs7Encrypt(group, ROLE), SM2Engine.Mode.C1C3C2));
		// The three-argument overload with false yields C1 || C2 || C3, while the role-based call
		// gives C1 || C3 || C2.
		assertArrayEquals(group, openEnvelope(((CNInterfaceimpl) cn).pkcs7Encrypt(cert, group, false), SM2Engine.Mode.C1C2C3));
	}

	@Test
	void buildsEnvelopeFromEncryptedParts() throws Exception {
		// Arbitrary bytes are used because the four-argument overload encrypts nothing; it only
		// places them, and the null flag is accepted.
		byte[] content = Arrays.copyOf(group, 32), encKey = Arrays.copyOfRange(group, 32, 64);
		EnvelopedData env = EnvelopedData.getInstance(ContentInfo.getInstance(cn.pkcs7Encrypt(cert, content, encKey, null)).getContent());
		assertArrayEquals(content, env.getEncryptedContentInfo().getEncryptedContent().getOctets());
		KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) RecipientInfo.getInstance(env.getRecipientInfos().getObjectAt(0)).getInfo();
		assertArrayEquals(encKey, recipient.getEncryptedKey().getOctets());
		// The recipient is identified by the certificate's issuer and serial number.
		IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(recipient.getRecipientIdentifier().getId());
		assertEquals(cert.getSerialNumber(), id.getSerialNumber().getValue());
		assertEquals(new X509CertificateHolder(cert.getEncoded()).getIssuer(), id.getName());
	}

	@Test
	void opensEnvelopeToKeyGroup() throws Exception {
		assertArrayEquals(group, cn.pkcs7Decrypt(cn.pkcs7Encrypt(group, ROLE), ROLE));
		CNInterfaceimpl impl = (CNInterfaceimpl) cn;
		assertArrayEquals(group, impl.pkcs7Decrypt(key, impl.pkcs7Encrypt(cert, group, false), false));
	}

	@Test
	void refusesWrongKeyAndMalformedGroup() throws Exception {
		CNInterfaceimpl impl = (CNInterfaceimpl) cn;
		// The envelope is for otherCert, so ROLE's key cannot open its key; the SM2 failure comes
		// out as BadPaddingException.
		assertThrows(BadPaddingException.class, () -> cn.pkcs7Decrypt(impl.pkcs7Encrypt(otherCert, group, true), ROLE));
		// Opening succeeds, but a 32-byte group is refused with IOException.
		assertThrows(IOException.class, () -> cn.pkcs7Decrypt(impl.pkcs7Encrypt(cert, Arrays.copyOf(group, 32), true), ROLE));
		byte[] noTags = new byte[96];
		Arrays.fill(noTags, (byte) 0x33);
		// Right length but only 0x33 bytes, so the content lacks the structure named by noTags and
		// is still refused.
		assertThrows(IOException.class, () -> cn.pkcs7Decrypt(impl.pkcs7Encrypt(cert, noTags, true), ROLE));
	}

	@Test
	void derivesWorkingKeys() {
		// "abcd" as hex is right-aligned in 32 bytes: zeros, then 0xab and 0xcd in the last two
		// bytes.
		byte[] transId = new byte[32];
		transId[30] = (byte) 0xab;
		transId[31] = (byte) 0xcd;
		// XOR of the two halves gives the 16-byte derive key, here 14 zeros followed by ab cd.
		byte[] trd = xor(Arrays.copyOf(transId, 16), Arrays.copyOfRange(transId, 16, 32));
		byte[] expected = new byte[64];
		// Expected 64 bytes: SM4 of group[3..19], raw group[19..35], SM4 of group[51..67], raw
		// group[67..83]; bytes 0 to 2, 35 to 50 and 83 to 95 are not used.
		System.arraycopy(sm4(trd, Arrays.copyOfRange(group, 3, 19)), 0, expected, 0, 16);
		System.arraycopy(group, 19, expected, 16, 16);
		System.arraycopy(sm4(trd, Arrays.copyOfRange(group, 51, 67)), 0, expected, 32, 16);
		System.arraycopy(group, 67, expected, 48, 16);
		assertArrayEquals(expected, cn.deriveKey(group, "abcd", 1));
		// With deriveNum 2 the two encrypted blocks get one more SM4 pass under the same key,
		// while the raw blocks stay as they are.
		byte[] twice = cn.deriveKey(group, transId, 2, "2", "1", IV);
		assertArrayEquals(sm4(trd, Arrays.copyOf(expected, 16)), Arrays.copyOf(twice, 16));
		assertArrayEquals(sm4(trd, Arrays.copyOfRange(expected, 32, 48)), Arrays.copyOfRange(twice, 32, 48));
	}

	@Test
	void refusesBadDeriveInput() {
		// Rejected in turn: a 95-byte group, an empty transID, a non-hex transID, a 31-byte byte
		// transID and deriveNum 0.
		assertThrows(Exception.class, () -> cn.deriveKey(Arrays.copyOf(group, 95), "abcd", 1));
		assertThrows(Exception.class, () -> cn.deriveKey(group, "", 1));
		assertThrows(Exception.class, () -> cn.deriveKey(group, "abcx", 1));
		assertThrows(Exception.class, () -> cn.deriveKey(group, new byte[31], 1, "2", "1", IV));
		assertThrows(Exception.class, () -> cn.deriveKey(group, "abcd", 0));
	}

	@Test
	void decryptsKeyInOneCall() throws Exception {
		// decryptKey equals pkcs7Decrypt followed by deriveKey with one round.
		assertArrayEquals(cn.deriveKey(group, "abcd", 1), cn.decryptKey(cn.pkcs7Encrypt(group, ROLE), ROLE, "abcd"));
	}

	@Test
	void digestsWithSm3AndSm2Id() throws Exception {
		// With no public key and no ID the result is plain SM3 of "abc".
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(cn.digest(DATA, "SM3", null, null)));
		// the SM2 digest is the e that Bouncy Castle's SM3withSM2 signature signs: r = e + x1 mod n
		byte[] pub = Base64.decode(cn.getPubKeyWithCert(ROLE));
		byte[] e = cn.digest(DATA, "SM3", Base64.toBase64String(pub), null);
		Signature signer = Signature.getInstance("SM3withSM2", "BC");
		signer.initSign(key);
		signer.update(DATA);
		ASN1Sequence rs = ASN1Sequence.getInstance(signer.sign());
		BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(), s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		ECPoint q = sm2.getCurve().decodePoint(pub);
		BigInteger x1 = sm2.getG().multiply(s).add(q.multiply(r.add(s).mod(sm2.getN()))).normalize().getAffineXCoord().toBigInteger();
		assertEquals(r, new BigInteger(1, e).add(x1).mod(sm2.getN()));
		// A 64-byte key without the 0x04 prefix plus the explicit ID 1234567812345678 gives the
		// same e, so a null ID means that default.
		assertArrayEquals(e, cn.digest(DATA, "SM3", Base64.toBase64String(Arrays.copyOfRange(pub, 1, 65)), "1234567812345678".getBytes()));
		assertFalse(Arrays.equals(e, cn.digest(DATA, "SM3", Base64.toBase64String(pub), "other".getBytes())));
		// A 33-byte public key and a non-SM3 algorithm are both refused.
		assertThrows(Exception.class, () -> cn.digest(DATA, "SM3", Base64.toBase64String(new byte[33]), null));
		assertThrows(Exception.class, () -> cn.digest(DATA, "SHA256", null, null));
	}

	@Test
	void encryptsAndDecryptsSm4() {
		// An empty hex IV is accepted in ECB.
		assertArrayEquals(VECTOR_SM4, cn.symmetryEncrypt(VECTOR, "2", "1", "", VECTOR, false));
		assertArrayEquals(VECTOR, cn.symmetryDecrypt(VECTOR_SM4, "2", "1", "", VECTOR, false));
		// ECB needs no IV, so a null hex IV is as good as none
		assertArrayEquals(VECTOR_SM4, cn.symmetryEncrypt(VECTOR, "2", "1", (String) null, VECTOR, false));
		assertArrayEquals(VECTOR, cn.symmetryDecrypt(VECTOR_SM4, "2", "1", (String) null, VECTOR, false));
		// CBC from a zero IV: the first block is the vector's; PKCS#7 padding adds a whole block
		byte[] cbc = cn.symmetryEncryptByte(VECTOR, "2", "2", IV, VECTOR, true);
		// A zero IV makes the first CBC block plain ECB, so it equals VECTOR_SM4; a 16-byte input
		// padded with PKCS#7 gains a whole block, giving 32 bytes.
		assertEquals(32, cbc.length);
		assertArrayEquals(VECTOR_SM4, Arrays.copyOf(cbc, 16));
		// The CNInterfaceimpl overload taking a byte IV must match the byte method.
		assertArrayEquals(cbc, ((CNInterfaceimpl) cn).symmetryEncrypt(VECTOR, "2", "2", IV, VECTOR, true));
		assertArrayEquals(VECTOR, cn.symmetryDecryptByte(cbc, "2", "2", IV, VECTOR, true));
	}

	@Test
	void refusesBadSm4Input() {
		// Refused in turn: a 15-byte IV, alg "1", alg "3", mode "3", a 15-byte key and 3 bytes of
		// unpadded data.
		assertThrows(Exception.class, () -> cn.symmetryEncryptByte(VECTOR, "2", "2", new byte[15], VECTOR, false));
		assertThrows(Exception.class, () -> cn.symmetryEncryptByte(VECTOR, "1", "1", IV, VECTOR, false));
		assertThrows(Exception.class, () -> cn.symmetryEncryptByte(VECTOR, "3", "1", IV, VECTOR, false));
		assertThrows(Exception.class, () -> cn.symmetryEncryptByte(VECTOR, "2", "3", IV, VECTOR, false));
		assertThrows(Exception.class, () -> cn.symmetryEncryptByte(VECTOR, "2", "1", IV, new byte[15], false));
		assertThrows(Exception.class, () -> cn.symmetryEncryptByte(DATA, "2", "1", IV, VECTOR, false));
		// VECTOR_SM4 decrypts to VECTOR, whose last byte is not valid PKCS#7 padding.
		assertEquals("Invalid format of padding", assertThrows(Exception.class, () -> cn.symmetryDecryptByte(VECTOR_SM4, "2", "1", IV, VECTOR, true)).getMessage());
	}

	@Test
	void calculatesAndVerifiesMacs() {
		String iv = Hex.toHexString(IV);
		// ANSI X9.9: a full block takes no padding, a short one takes zeros
		assertEquals(Hex.toHexString(VECTOR_SM4), cn.calculateMAC(VECTOR, "2", "1", iv, VECTOR));
		// DATA is three bytes, so it is zero-padded to one block and the MAC is a single SM4
		// encryption.
		assertArrayEquals(sm4(VECTOR, Arrays.copyOf(DATA, 16)), cn.calculateMACByte(DATA, "2", "1", IV, VECTOR));
		// PBOC 3.0: 0x80 always follows the data
		byte[] pad = new byte[16];
		pad[0] = (byte) 0x80;
		// A full block gains a second block 0x80 00..00; CBC feeds SM4 the first block's output
		// XOR that padding.
		byte[] pboc = sm4(VECTOR, xor(VECTOR_SM4, pad));
		assertEquals(Hex.toHexString(pboc), cn.calculateMAC(VECTOR, "2", "2", iv, VECTOR));
		assertTrue(cn.verifyMAC(VECTOR, "2", "2", iv, VECTOR, Hex.toHexString(pboc)));
		assertTrue(cn.verifyMACByte(VECTOR, "2", "1", IV, VECTOR, VECTOR_SM4));
		byte[] changed = VECTOR.clone();
		changed[0] ^= 1;
		// A one-bit change makes both verify methods return false instead of throwing.
		assertFalse(cn.verifyMAC(changed, "2", "2", iv, VECTOR, Hex.toHexString(pboc)));
		assertFalse(cn.verifyMACByte(changed, "2", "1", IV, VECTOR, VECTOR_SM4));
	}

	@Test
	void refusesBadMacInput() {
		// Refused in turn: mac flag "3", alg "1" with an 8-byte IV, the one-byte hex IV "00" and
		// an empty key.
		assertThrows(Exception.class, () -> cn.calculateMACByte(DATA, "2", "3", IV, VECTOR));
		assertThrows(Exception.class, () -> cn.calculateMACByte(DATA, "1", "1", new byte[8], VECTOR));
		assertThrows(Exception.class, () -> cn.calculateMAC(DATA, "2", "1", "00", VECTOR));
		assertThrows(Exception.class, () -> cn.calculateMACByte(DATA, "2", "1", IV, new byte[0]));
	}

	@Test
	void encryptsAndDecryptsWithRoleKey() throws Exception {
		// The ciphertext is in C1 || C3 || C2 order, as an independent SM2Engine in that mode
		// opens it.
		byte[] cipher = cn.encryptWithCert(ROLE, DATA);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, ECUtil.generatePrivateKeyParameter(key));
		assertArrayEquals(DATA, engine.processBlock(cipher, 0, cipher.length));
		assertArrayEquals(DATA, cn.decryptWithCert(ROLE, cipher));
		// Decrypting under the other role's key fails as BadPaddingException; empty plaintext and
		// null ciphertext are also refused.
		assertThrows(BadPaddingException.class, () -> cn.decryptWithCert(OTHER, cipher));
		assertThrows(Exception.class, () -> cn.encryptWithCert(ROLE, new byte[0]));
		assertThrows(Exception.class, () -> cn.decryptWithCert(ROLE, null));
	}

	@Test
	void exportsCertificateAndPublicKey() throws Exception {
		assertEquals(Base64.toBase64String(cert.getEncoded()), cn.getCertWithType(ROLE));
		// The exported public key is Base64 of the 65-byte uncompressed point, 0x04 followed by x
		// and y.
		assertEquals(Base64.toBase64String(((BCECPublicKey) cert.getPublicKey()).getQ().getEncoded(false)), cn.getPubKeyWithCert(ROLE));
	}

	@Test
	void readsBase64Certificate() throws Exception {
		assertEquals(cert, cn.getX509Certificate(Base64.toBase64String(cert.getEncoded())));
	}
}
