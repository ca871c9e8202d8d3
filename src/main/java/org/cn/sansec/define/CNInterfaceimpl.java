/*
 * Wraps BouncyCastle to provide SM2/SM3/SM4 operations: CMS signing and verification, CMS envelope
 * building and opening, SM4 encryption, MAC calculation and a key derivation over a 96-byte key
 * group. Callers first load up to three keystores with initLoadCert, one per certType slot. Every
 * certificate-based method then reads its slot through getCert, which fails if that slot was never
 * loaded. Algorithm, mode and MAC choices arrive as the string flags declared below and are mapped
 * to names by the to…Name helpers before dispatch. decryptKey chains pkcs7Decrypt, which yields
 * the 96-byte key group, into deriveKey, which turns it into 64 bytes.
 */
package org.cn.sansec.define;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import swxa.a;
import swxa.b;
import swxa.f;
import swxa.g;
import swxa.h;
import sm4.Sm4Cipher;

public class CNInterfaceimpl implements CNInterface {
	
	/**
	 * Algorithm flags read by toSymAlgName; "1" maps to 3DES and "2" to SM4, but only SM4 has an
	 * implementation path in the dispatching methods, so 3DES ends in "un impl alg!".
	 */
	public static final String ALG_FLAG_3DES = "1";
	public static final String ALG_FLAG_SM4 = "2";
	
	/**
	 * MAC flags mapped by toMacAlgName; PBOC3.0 dispatches to f.b and ANSI9.9 to f.a.
	 */
	public static final String MAC_FLAG_ANSI9_9 = "1";
	public static final String MAC_FLAG_PBOC3_0 = "2";
	
	/**
	 * Mode flags mapped by toAlgModeName; ECB ignores any IV, while CBC needs one that passes
	 * checkIv.
	 */
	public static final String ALG_MODE_ECB = "1";
	public static final String ALG_MODE_CBC = "2";
	
	/**
	 * Three keystore slots, filled by initLoadCert and read by getCert; each stays null until its
	 * certType is loaded, and loading again overwrites it.
	 */
	private f preIdCert;//前置身份证书
	private f sessionKeyCert;//会话密钥证书
	private f encryptKeyCert;//数据加密证书
	
	/**
	 * 64 hex zeros, i.e. 32 bytes; deriveKey takes a prefix of this to left-pad a short transID to
	 * 64 hex characters.
	 */
	private static String ZERO_PAD_HEX = "0000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Static and public, so it is shared by every instance: when true, p7SignByte returns
     * BouncyCastle's own SignedData encoding without rewriting the algorithm identifiers.
     */
    public  static boolean flag = false;
    
	/**
	 * sm2p256v1 parameters; SM2_DOMAIN is used by digest() to wrap the caller's public point.
	 */
	private static X9ECParameters SM2_CURVE =  GMNamedCurves.getByName("sm2p256v1");
    private static ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(),SM2_CURVE.getN());

    static {
		// Registers BouncyCastle when the class loads, so the "BC" provider lookups and JCA names
		// such as SM3WithSM2 and SM4 resolve; addProvider does nothing if a provider of that name
		// is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public void initLoadCert(String path, String certPwd, String certType) {
		try {
			// The type check runs before the null checks, so a null certType fails with a
			// NullPointerException inside isValidCertType.
			if(!isValidCertType(certType)){
				throw new Exception("invalid cert type!");
			}
			// An empty password is accepted; only a null password or a null or empty path is
			// rejected.
			if(path == null || path.isEmpty() || certPwd == null){
				throw new Exception("pin or path is empty!");
			}
			f cert = f.a(f.a(path),certPwd,
					false,true);
			// The loaded object replaces whatever the matching slot held before.
			switch(certType){
			case "CERT_PRE_ID_P12":
				preIdCert = cert;
				break;
			case "CERT_SESSION_KEY_P12":
				sessionKeyCert = cert;
				break;
			case "CERT_ENCRYPT_KEY_P12":
				encryptKeyCert = cert;
				break;
			default:
				throw new Exception("invalid cert type!");
			}
		} catch (Throwable e) {
			// Checked exceptions from loading leave unwrapped even though this method declares
			// none.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void initLoadCert(byte[] p12, String certPwd, String certType) {
		try {
			if (!isValidCertType(certType)) {
				throw new Exception("invalid cert type!");
			}
			// Unlike the path overload, an empty p12 array is not rejected here; only null is.
			if (p12 == null || certPwd == null) {
				throw new Exception("pin or path is empty!");
			}
			f cert = f.a(p12, certPwd, false, true);
			switch (certType) {
			case "CERT_PRE_ID_P12":
				preIdCert = cert;
				break;
			case "CERT_SESSION_KEY_P12":
				sessionKeyCert = cert;
				break;
			case "CERT_ENCRYPT_KEY_P12":
				encryptKeyCert = cert;
				break;
			default:
				throw new Exception("invalid cert type!");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		
	}

	@Override
	public String p7Sign(byte[] data, String certType)
			throws CMSException, OperatorCreationException, CertificateEncodingException, IOException {
		// Base64 text of the DER bytes built by p7SignByte.
		return new String(Base64.encode(p7SignByte(data, certType)));
	}

	@Override
	public byte[] p7SignByte(byte[] data, String certType)
			throws CMSException, OperatorCreationException, CertificateEncodingException, IOException {
		f cert = getCert(certType);
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add((X509Certificate) cert.c);
        Store certs = new JcaCertStore(certList);
        // cert.b serves as the private key for the SM3WithSM2 content signer, and cert.c as the
        // signer certificate.
        ContentSigner signer = (new JcaContentSignerBuilder("SM3WithSM2")).build(cert.b);
        CMSSignedDataGenerator cmsSignedDataGen = new CMSSignedDataGenerator();
		// Direct signature means no signed attributes are added, so the SM2 signature covers the
		// content bytes themselves, which is what the raw-signature fallback in
		// verifySignWithCertByte checks.
		cmsSignedDataGen.addSignerInfoGenerator((new SignerInfoGeneratorBuilder((new JcaDigestCalculatorProviderBuilder()).build(), new DefaultCMSSignatureEncryptionAlgorithmFinder()))
				.setDirectSignature(true)
				.build(signer, new JcaX509CertificateHolder((X509Certificate) cert.c)));
		cmsSignedDataGen.addCertificates(certs);
		// true embeds the data inside the SignedData, so verification can work without the plain
		// bytes.
		CMSSignedData msg = cmsSignedDataGen.generate(new CMSProcessableByteArray(data), true);
		ContentInfo content = msg.toASN1Structure();
		if (flag) {
			return content.getEncoded("DER");
		}
		// The rest of the method rebuilds the SignedData with GM object identifiers while keeping
		// the signature bytes, certificates and CRLs unchanged.
		SignedData signData = (SignedData) content.getContent();
		ASN1Set signerinfos = signData.getSignerInfos();
		ASN1Set crls = signData.getCRLs();
		ASN1EncodableVector digestAlgorithmlist = new ASN1EncodableVector();
		ASN1EncodableVector signerinfolist = new ASN1EncodableVector();
		for (Iterator it = signerinfos.iterator(); it.hasNext();) {
			SignerInfo signerInfo = (SignerInfo) it.next();
			// Keeps signer id, attributes and signature value, but replaces the digest and
			// signature algorithm identifiers with hmac_sm3 and sm2sign, each carrying an explicit
			// NULL parameter.
			SignerInfo infoNew = new SignerInfo(signerInfo.getSID(),
					new AlgorithmIdentifier(GMObjectIdentifiers.hmac_sm3, DERNull.INSTANCE),
					signerInfo.getAuthenticatedAttributes(),
					new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign, DERNull.INSTANCE),
					signerInfo.getEncryptedDigest(), signerInfo.getUnauthenticatedAttributes());
			signerinfolist.add(infoNew);
			// The outer digestAlgorithms set is collected from the rewritten signer infos, so it
			// matches the per-signer identifiers.
			digestAlgorithmlist.add(infoNew.getDigestAlgorithm());
		}
		// Encapsulated content keeps its bytes but is relabelled with the content type in a.a.
		ContentInfo contentinfoNew = new ContentInfo(a.a,
				signData.getEncapContentInfo().getContent());
		SignedData signDataNew = new SignedData(new DERSet(digestAlgorithmlist), contentinfoNew,
				signData.getCertificates(), crls, new DERSet(signerinfolist));
		// The outer ContentInfo is labelled with a.b instead of the standard signedData type.
		ContentInfo contentNew = new ContentInfo(a.b, signDataNew);
		return contentNew.getEncoded("DER");
	}

	@Override
	public byte[] pkcs7Encrypt(byte[] plain, String certType)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, IOException {
        f cert = getCert(certType);
		// Always takes the useIDAlg=true branch; pkcs7Decrypt(byte[], String) also passes true, so
		// the two match.
		return pkcs7Encrypt((X509Certificate) cert.c, plain, true);
	}

	@Override
	public byte[] pkcs7Encrypt(X509Certificate cert, byte[] plain, byte[] sessionkeys, byte[] flag) throws CertificateEncodingException, IOException {
		// No cipher runs here: plain becomes the encrypted-content octets and sessionkeys becomes
		// the recipient's encryptedKey exactly as given.
		ASN1ObjectIdentifier alg = a.a;
		ASN1ObjectIdentifier symAlgOID = GMObjectIdentifiers.sms4_ecb;
		AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier(symAlgOID);
		ASN1OctetString encryptedContent = new DEROctetString(plain);
		EncryptedContentInfo eci = new EncryptedContentInfo(alg, contentEncryptionAlgorithm, encryptedContent);
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		Certificate cert2 = (new JcaX509CertificateHolder(cert)).toASN1Structure();
		RecipientIdentifier recipientIdentifier = new RecipientIdentifier(new IssuerAndSerialNumber(cert2));
		ASN1OctetString encKey = new DEROctetString(sessionkeys);
		// The key-transport algorithm identifier is copied from the certificate's
		// SubjectPublicKeyInfo.
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier,
				cert2.getTBSCertificate().getSubjectPublicKeyInfo().getAlgorithm(), encKey);
		recipientInfos.add(new RecipientInfo(ktr));
		// EnvelopedData is built with no originator info and no unprotected attributes, and
		// labelled with the content type in a.c.
		ContentInfo cmsContentInfo = new ContentInfo(a.c, new EnvelopedData(null,
				new DERSet(recipientInfos), eci, (ASN1Set) null));
		return cmsContentInfo.getEncoded("DER");
	}
	
	/**
	 * pkcs#7 format encrypt data
	 * @param cert X509Certificate
	 * @param plain data to encrypt
	 * @param useIDAlg flag
	 * @return encrypt data
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CertificateEncodingException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public byte[] pkcs7Encrypt(X509Certificate cert, byte[] plain, boolean useIDAlg)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, IOException {
		ASN1ObjectIdentifier alg = a.a;
		String symAlg = "SM4";
		ASN1ObjectIdentifier symAlgOID = GMObjectIdentifiers.sms4_ecb;

		KeyGenerator kg = KeyGenerator.getInstance(symAlg);
		// A 128-bit key is 16 bytes, one SM4 block.
		kg.init(128);
		SecretKey sKey = kg.generateKey();

		AlgorithmParameterGenerator.getInstance(symAlg, "BC");
		// With ECB and NoPadding, plain must be a whole number of 16-byte blocks or doFinal throws
		// IllegalBlockSizeException; for example 96 bytes gives 6 blocks, while 100 bytes fails.
		Cipher cipher = Cipher.getInstance(symAlg + "/ECB" + "/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sKey, new SecureRandom());
		byte[] enc_text = cipher.doFinal(plain);
		AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier(symAlgOID);
		ASN1OctetString encryptedContent = new DEROctetString(enc_text);
		EncryptedContentInfo eci = new EncryptedContentInfo(alg, contentEncryptionAlgorithm, encryptedContent);

		byte[] encKeyBytes;
		// useIDAlg selects h.a or h.b for wrapping the session key with the certificate's public
		// key; pkcs7Decrypt makes the same choice with the private key, so both sides must use the
		// same flag.
		if (useIDAlg) {
			encKeyBytes = h.a(sKey.getEncoded(), cert.getPublicKey());
		} else {
			encKeyBytes = h.b(sKey.getEncoded(), cert.getPublicKey());
		}
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		Certificate cert2 = (new JcaX509CertificateHolder(cert)).toASN1Structure();
		// The recipient is identified by issuer and serial number taken from the same certificate.
		RecipientIdentifier recipientIdentifier = new RecipientIdentifier(new IssuerAndSerialNumber(cert2));
		ASN1OctetString encKey = new DEROctetString(encKeyBytes);
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier,
				cert2.getTBSCertificate().getSubjectPublicKeyInfo().getAlgorithm(), encKey);
		
		recipientInfos.add(new RecipientInfo(ktr));
		ContentInfo cmsContentInfo = new ContentInfo(a.c, new EnvelopedData(null,
				new DERSet(recipientInfos), eci, (ASN1Set) null));
		return cmsContentInfo.getEncoded("DER");
	}


	@Override
	public boolean verifySignWithCert(byte[] plain, String signValue, String certType) throws CMSException, OperatorCreationException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException{
		// Decodes the Base64 text to DER bytes before delegating.
		return verifySignWithCertByte(plain, Base64.decode(signValue.getBytes()), certType);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public boolean verifySignWithCertByte(byte[] plain, byte[] cmsSignedData, String certType)
			throws CMSException, OperatorCreationException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
		CMSSignedData s = new CMSSignedData(cmsSignedData);
		
		Store                   certStore = s.getCertificates();
        SignerInformationStore  signers = s.getSignerInfos();
        Collection              c = signers.getSigners();
        boolean                 result = false;

        for (Iterator it = c.iterator(); it.hasNext();)
        {
            SignerInformation   signer = (SignerInformation)it.next();
            // The signer's certificate comes only from the certificates embedded in the message;
            // the first match is used.
            Collection          certCollection = certStore.getMatches(signer.getSID());

            Iterator        certIt = certCollection.iterator();
            X509CertificateHolder cert = (X509CertificateHolder)certIt.next();
            X509Certificate         certFromSignedData = new JcaX509CertificateConverter().setProvider("BC").getCertificate(cert);
            // The verifier combines instances of a and b with a content verifier built from the
            // embedded certificate.
            SignerInformationVerifier verfifier = new SignerInformationVerifier(
					new a(), new DefaultSignatureAlgorithmIdentifierFinder(),
					new JcaContentVerifierProviderBuilder().build(certFromSignedData), new b().build());
            // Once any signer passes, result stays true; later signers can still return early or
            // throw.
            if (signer.verify(verfifier)) {
            	result = true;
			}else {
				// verify PKCS#7 failed; fall back to checking the raw signature over the plain data
				if (plain == null) {
					// Without plain data there is no fallback: this returns the current result,
					// false unless an earlier signer passed, and skips any remaining signers.
					return result;
				}
				// Fallback: the signature is parsed as a DER SEQUENCE. When it holds two INTEGERs
				// (r, s), they are re-encoded as DER and checked with plain SM3WithSM2 over the
				// raw plain bytes. Any other size leaves result unchanged and moves on.
				ASN1Sequence asn1Seq = (ASN1Sequence) ASN1Primitive.fromByteArray(signer.getSignature());
				if (asn1Seq.size() == 2) {
					BigInteger r = ((ASN1Integer) asn1Seq.getObjectAt(0)).getValue();
					BigInteger s2 = ((ASN1Integer) asn1Seq.getObjectAt(1)).getValue();
					ASN1EncodableVector vector = new ASN1EncodableVector();
					vector.add(new ASN1Integer(r));
					vector.add(new ASN1Integer(s2));
					byte[] signatureValue = new DERSequence(vector).getEncoded("DER");
					Signature sig = Signature.getInstance("SM3WithSM2");
					sig.initVerify(certFromSignedData.getPublicKey());
					sig.update(plain);
					// A failed raw check returns false at once.
					if ( (result = sig.verify(signatureValue)) == false) {
						return result;
					}
				}
			}

            // When certType is given, the embedded certificate must equal the one loaded in that
            // slot; X509Certificate equality compares the encoded forms.
            if (certType != null) {
            	f originCert = getCert(certType);
				if (!certFromSignedData.equals(originCert.c)) {
					throw new IOException("Certificate not equal int pkcs7 and keystore:"+certType);
				}
			}
            
            // Recomputes the digest of plain with the signer's digest algorithm and compares it
            // with the digest recorded for the signer; a mismatch throws rather than returning
            // false, and the message shows both values in hex.
            if (plain != null) {
				byte[] contentDigest = signer.getContentDigest();
				DigestCalculator calculator = verfifier.getDigestCalculator(signer.getDigestAlgorithmID());
				OutputStream digestStream = calculator.getOutputStream();
				digestStream.write(plain);
				digestStream.close();
				byte[] digest = calculator.getDigest();
				if (!Arrays.equals(contentDigest, digest)) {
					throw new IOException("Digest Not Equal PKCS7 In:"
							+ new String(Hex.encode(contentDigest)) + "Plain IN:"
							+ new String(Hex.encode(digest)));
				} 
            }

        }

		// An empty signer set leaves this false.
		return result;
	}

	@Override
	public String getPubKeyWithCert(String certType) {
		f cert = getCert(certType);
		// Uncompressed point encoding, 0x04 followed by X and Y: 65 bytes on a 256-bit curve, a
		// form digest() accepts.
		byte[] b = ((BCECPublicKey) cert.a).getQ().getEncoded(false);
		return Base64.toBase64String(b);
	}

	@Override
	public byte[] encryptWithCert(String certType, byte[] plain) {
		try {
			// Null or empty arguments are rejected before the keystore is consulted.
			if (certType == null || certType.length() == 0) {
				throw new Exception("certType  is null!");
			}
			if (plain == null || plain.length == 0) {
				throw new Exception("plain  is null!");
			}
			f cert = getCert(certType);
			// cert.a is the object getPubKeyWithCert casts to BCECPublicKey; it is passed to h.a
			// with the plain data.
			byte[] data = h.a(plain, cert.a);
			return data;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] decryptWithCert(String certType, byte[] cipher) {
		try {
			if (certType == null || certType.length() == 0) {
				throw new Exception("certType  is null!");
			}
			if (cipher == null || cipher.length == 0) {
				throw new Exception("cipher is null!");
			}
			f cert = getCert(certType);
			// Uses cert.b, the object also used as the private signing key, with an h.a overload.
			byte[] data = h.a(cipher, cert.b);
			return data;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public byte[] symmetryEncrypt(byte[] plain, String alg, String mode, String ivhex, byte[] key, boolean PKCS7Padding) {
		// A null ivhex stays null; that works for ECB but fails checkIv in CBC.
		return symmetryEncryptByte(plain, alg, mode, ivhex == null ? null : Hex.decode(ivhex), key, PKCS7Padding);
	}

	@Override
	public byte[] symmetryEncryptByte(byte[] plain, String alg, String mode, byte[] iv, byte[] key, boolean PKCS7Padding) 
	{
		try {
			String algName = toSymAlgName(alg);
			String algMode = toAlgModeName(mode);
			// Only SM4 in ECB or CBC is dispatched; every other combination falls through to "un
			// impl alg!".
			if (algName.equals("SM4")) {
				if (algMode.equals("ECB")) {
					return Sm4Cipher.encryptEcb(plain, key, PKCS7Padding);
				}else if(algMode.equals("CBC")){
					// CBC requires an IV of exactly 16 bytes, enforced by checkIv.
					return Sm4Cipher.encryptCbc(plain, key, checkIv(algName, iv), PKCS7Padding);
				}
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] symmetryDecrypt(byte[] cipher, String alg, String mode, String ivhex, byte[] key, boolean PKCS7Padding) {
		// Mirrors symmetryEncrypt: hex IV decoded, null passed through.
		return symmetryDecryptByte(cipher, alg, mode, ivhex == null ? null : Hex.decode(ivhex), key, PKCS7Padding);
	}

	@Override
	public byte[] symmetryDecryptByte(byte[] cipher, String alg, String mode, byte[] iv, byte[] key, boolean PKCS7Padding) {
		try {
			String algName = toSymAlgName(alg);
			String algMode = toAlgModeName(mode);
			if (algName.equals("SM4")) {//SM4
				if (algMode.equals("ECB")) {
					return Sm4Cipher.decryptEcb(cipher, key, PKCS7Padding);
				}else if(algMode.equals("CBC")){
					// Same 16-byte IV rule as encryption.
					return Sm4Cipher.decryptCbc(cipher, key, checkIv(algName, iv), PKCS7Padding);
				}
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public String calculateMAC(byte[] data, String symAlgFlag, String macFlag, String iv, byte[] macKey) {
		try {
			String macName = toMacAlgName(macFlag);
			String algName = toSymAlgName(symAlgFlag);
			// The IV is decoded and length-checked before the key check; 32 hex characters give
			// the 16 bytes SM4 needs.
			byte[] ivByte = getIvFromHex(algName, iv);
			if (macKey == null || macKey.length == 0) {
				throw new Exception("mac data is null!");
			}
			byte[] mac = null;
			// Both MAC variants exist only for SM4; PBOC3.0 goes to f.b and ANSI9.9 to f.a, with
			// the same key, data and IV.
			if (macName.equals("PBOC3.0") && "SM4".equals(algName)) {
			    mac = f.b(macKey, data, ivByte);
				// Hex.toHexString produces lowercase hex.
				return Hex.toHexString(mac);
			}else if(macName.equals("ANSI9.9") && "SM4".equals(algName)){
			    mac = f.a(macKey, data, ivByte);
				return Hex.toHexString(mac);
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] calculateMACByte(byte[] data, String symAlgFlag, String macFlag, byte[] iv, byte[] macKey) {
		try {
			String macName = toMacAlgName(macFlag);
			String algName = toSymAlgName(symAlgFlag);
			// The byte variant validates the IV directly, with no hex step.
			byte[] ivByte = checkIv(algName, iv);
			if (macKey == null || macKey.length == 0) {
				throw new Exception("mac data is null!");
			}
			byte[] mac = null;
			if (macName.equals("PBOC3.0") && "SM4".equals(algName)) {
				mac = f.b(macKey, data, ivByte);
				return mac;
			}else if(macName.equals("ANSI9.9") && "SM4".equals(algName)){
				mac = f.a(macKey, data, ivByte);
				return mac;
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean verifyMAC(byte[] data, String symAlgFlag, String macFlag, String iv, byte[] macKey, String toVerify) {
		try {
			String macName = toMacAlgName(macFlag);
			String algName = toSymAlgName(symAlgFlag);
			byte[] ivByte = getIvFromHex(algName, iv);
			if (macName.equals("PBOC3.0") && "SM4".equals(algName)) {
				byte[] mac = f.b(macKey, data, ivByte);
				// toVerify is hex-decoded, so its letter case does not matter; Arrays.equals gives
				// false on any length or byte difference.
				return Arrays.equals(mac,Hex.decode(toVerify));
			}else if(macName.equals("ANSI9.9") && "SM4".equals(algName)){
				byte[] mac = f.a(macKey, data, ivByte);
				return Arrays.equals(mac,Hex.decode(toVerify));
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean verifyMACByte(byte[] data, String symAlgFlag, String macFlag, byte[] iv, byte[] macKey, byte[] toVerify) {
		try {
			String macName = toMacAlgName(macFlag);
			String algName = toSymAlgName(symAlgFlag);
			byte[] ivByte = checkIv(algName, iv);
			if (macName.equals("PBOC3.0") && "SM4".equals(algName)) {
				byte[] mac = f.b(macKey, data, ivByte);
				// Same comparison as verifyMAC, on raw bytes.
				return Arrays.equals(mac, toVerify);
			}else if(macName.equals("ANSI9.9") && "SM4".equals(algName)){
				byte[] mac = f.a(macKey, data, ivByte);
				return Arrays.equals(mac, toVerify);
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/***************************************************************inner util******************************************************/
	private static boolean isValidCertType(String certType) {
		// Exact, case-sensitive match against the three slot names; a null certType throws a
		// NullPointerException from equals.
		if (certType.equals("CERT_PRE_ID_P12") || certType.equals("CERT_SESSION_KEY_P12") || certType.equals("CERT_ENCRYPT_KEY_P12")) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a certType to its slot; a valid type whose slot was never loaded throws "please init
	 * load cert!".
	 */
	private f getCert(String certType) {
		if(!isValidCertType(certType)){
			throw sneakyThrow(new Exception("invalid cert type!"));
		}
		f cert = null;
		switch(certType){
		case "CERT_PRE_ID_P12":
			cert = preIdCert;
			break;
		case "CERT_SESSION_KEY_P12":
			cert = sessionKeyCert;
			break;
		case "CERT_ENCRYPT_KEY_P12":
			cert = encryptKeyCert;
			break;
		default:
			throw sneakyThrow(new Exception("invalid cert type!"));
		}
		if(cert == null){
			throw sneakyThrow(new Exception("please init load cert!"));
		}
		return cert;
	}
	
	///////////////////////////////////////////inner util begin////////////////////////////////
	private static String toMacAlgName(String macFlag) {
		// Calling equals on the constant makes a null flag fall to the exception branch instead of
		// a NullPointerException.
		if (MAC_FLAG_ANSI9_9.equals(macFlag)) {
			return "ANSI9.9";
		}else if(MAC_FLAG_PBOC3_0.equals(macFlag)){
			return "PBOC3.0";
		}else{
			throw sneakyThrow(new Exception("Unsupported mac alg: "+macFlag));
		}
	}
	
	private static String toSymAlgName(String algFlag) {
		// "1"→3DES, "2"→SM4; any other value, including null, throws.
		if (ALG_FLAG_3DES.equals(algFlag)) {
			return "3DES";
		}else if(ALG_FLAG_SM4.equals(algFlag)){
			return "SM4";
		}else{
			throw sneakyThrow(new Exception("Unsupported alg flag: "+algFlag));
		}
	}
	
	private static byte[] getIvFromHex(String algName, String iv){
		// Hex-decodes the IV string, then applies the block-size check.
		return checkIv(algName, Hex.decode(iv));
	}
	
	private static byte[] checkIv(String algName, byte[] iv){
		// The IV must equal the cipher's block size: 8 bytes for 3DES and 16 for SM4; an unknown
		// algorithm name throws.
		if (algName.equals("3DES")) {
			if (iv == null || iv.length != 8) {
				throw sneakyThrow(new Exception("invalid iv with sym alg: "+algName));
			}
			return iv;
		}else if(algName.equals("SM4")){
			if (iv == null || iv.length != 16) {
				throw sneakyThrow(new Exception("invalid iv with sym alg: "+algName));
			}
			return iv;
		}
		throw sneakyThrow(new Exception("unknown sym alg: "+algName));
	}
	
	private static String toAlgModeName(String algMode) {
		// "1"→ECB, "2"→CBC; anything else throws.
		if (ALG_MODE_ECB.equals(algMode)) {
			return "ECB";
		}else if(ALG_MODE_CBC.equals(algMode)){
			return "CBC";
		}else{
			throw sneakyThrow(new Exception("Unsupported alg mode: "+algMode));
		}
	}

	// rethrows the given throwable unchanged, without declaring or wrapping checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
		// sees the branch end, though the method never returns.
		throw (T) thrown;
	}
///////////////////////////////////////////inner util end////////////////////////////////
	
	
	public byte[] pkcs7Decrypt(PrivateKey priKey, byte[] encryptedData, boolean useIDAlg)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		ContentInfo bcEnvContentInfo = ContentInfo.getInstance(encryptedData);
		EnvelopedData bcEnvData = EnvelopedData.getInstance(bcEnvContentInfo.getContent());

		ASN1Set recipientInfoset = bcEnvData.getRecipientInfos();
		// Only the first recipient is used; an empty set is rejected here.
		if (recipientInfoset.size() <= 0) {
			throw new IOException("envData.getRecipientInfos empty");
		}
		RecipientInfo recipientInfo = RecipientInfo.getInstance(
				recipientInfoset.getObjectAt(0));
		// The cast requires a key-transport recipient; other recipient kinds throw
		// ClassCastException.
		KeyTransRecipientInfo keyTransRecipientInfo = (KeyTransRecipientInfo) recipientInfo.getInfo();
		ASN1OctetString octetString = keyTransRecipientInfo.getEncryptedKey();
		byte[] encryptedKey = octetString.getOctets();

		byte[] keyByte;
		// Must match the useIDAlg that pkcs7Encrypt used when wrapping the key.
		if (useIDAlg) {
			keyByte = h.a(encryptedKey, priKey);
		} else {
			keyByte = h.b(encryptedKey, priKey);
		}
		
		EncryptedContentInfo enContentInfo = bcEnvData.getEncryptedContentInfo();
		AlgorithmIdentifier algId = enContentInfo.getContentEncryptionAlgorithm();
		ASN1ObjectIdentifier oid = algId.getAlgorithm();
		byte[] cipherText = enContentInfo.getEncryptedContent().getOctets();
		// The key spec is named by the OID string; only sms4_ecb content is accepted below.
		SecretKeySpec keySpec = new SecretKeySpec(keyByte, oid.getId());
		if (oid.equals(GMObjectIdentifiers.sms4_ecb)) {
			// NoPadding means the ciphertext must be a whole number of 16-byte blocks.
			Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] plainText = cipher.doFinal(cipherText);
			// The plaintext must be 0x60 = 96 bytes, the length deriveKey requires, and its hex
			// text must contain "01" and "02" as substrings, which may span byte boundaries: bytes
			// 0x10, 0x2A give "102a", which contains "02".
			if (plainText.length != 0x60 || !Hex.toHexString(plainText).contains("01") || !Hex.toHexString(plainText).contains("02")) {
				IOException io = new IOException("密钥组格式错误");
				throw io;
			}
			return plainText;
		} else {
			throw new InvalidAlgorithmParameterException("Invalid algorithm:" + oid);
		}
	}

	@Override
	public byte[] pkcs7Decrypt(byte[] encryptedData, String certType) throws IOException ,
	InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		f cert = getCert(certType);
		// Uses the slot's private key, always with useIDAlg true.
		return pkcs7Decrypt(cert.b, encryptedData, true);
	}

	@Override
	public byte[] deriveKey(byte[] mkeyGroup, String transID, int deriveNum) {
		try {
			String transId = null;
			byte[] transIdBytes;
			try {
				// transID must be 1–128 hex characters, i.e. at most 64 bytes.
				if (transID.length() == 0 ||//不能为空
						transID.length() > 2 * 64 ||//不能大于64字节
						!transID.matches("^[A-Fa-f0-9]*$")) {//只能是hex
					throw new Exception("transID  格式错误");
				}
				//挨着计算00填充
				StringBuffer sb = new StringBuffer();
				// Shorter than 64 characters: left-pad with zeros to 64. Otherwise keep the first
				// 64. For example "ABC" becomes 61 zeros plus "ABC", which decodes to 32 bytes
				// ending 0x0A, 0xBC, while a 100-character value keeps its first 64 characters.
				if (transID.length() < 64) {
					sb = sb.append(ZERO_PAD_HEX.substring(0, 64-transID.length()));
				}else{
					transID = transID.substring(0, 64);
				}
				transId = sb+transID;
				if (transId.length() == 63) {
					transId = "0"+transId;
				}
				transIdBytes = Hex.decode(transId);
			} catch (Exception e) {
				throw new Exception("transID  格式错误");
			}
			// transIdBytes is always 32 bytes here, which the byte[] overload requires.
			byte[] bytes = deriveKey(mkeyGroup, transIdBytes, deriveNum
					,ALG_FLAG_SM4
					,ALG_MODE_ECB
					,new byte[16]);
			return bytes;
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] deriveKey(byte[] mkeyGroup, byte[] transID, int deriveNum, String symAlgFlag, String algModeFlag, byte[] ivByte) {
		try {
			// Requires a 96-byte key group, a 32-byte transID and at least one round.
			if (mkeyGroup == null || mkeyGroup.length != 96) {
				throw new Exception("invalid mKeyGroup length");
			}
			if (transID == null || transID.length!=32) {
				throw new Exception("invalid transid length");
			}
			if (deriveNum <=0 ) {
				throw new Exception("invalid deriveNum count");
			}
			// Four 16-byte slices at offsets 3, 19, 51 and 67; bytes 0–2, 35–50 and 83–95 are not
			// read.
			byte[] devLeft1 = Arrays.copyOfRange(mkeyGroup, 3, 19);
			byte[] devRight1 = Arrays.copyOfRange(mkeyGroup, 19, 35);
			byte[] mkRight2 = Arrays.copyOfRange(mkeyGroup, 51, 67);
			byte[] mkLeft2 = Arrays.copyOfRange(mkeyGroup, 67, 83);
	        
	        byte[] trd128 = new byte[16];
			// The SM4 key is the XOR of the two transID halves; for example transID[0]=0x12 and
			// transID[16]=0x34 give trd128[0]=0x26.
			for (int j = 0; j < 16; j++) {
				trd128[j] = (byte) (transID[j] ^ transID[16 + j]);
			}
			
			byte[] mkLeft = devLeft1, mkRight = mkRight2;
			// Each round encrypts the previous 16-byte block again under trd128 without padding.
			// deriveNum=1, as decryptKey uses, applies one encryption to each side; deriveNum=3
			// applies three chained encryptions.
			for (int round = 0; round < deriveNum; round++) {
				mkLeft = Sm4Cipher.encryptEcb(mkLeft, trd128, false);
				mkRight = Sm4Cipher.encryptEcb(mkRight, trd128, false);
			}
			// 64-byte output: derived left, devRight1 unchanged, derived right, mkLeft2 unchanged.
			byte[] outs = new byte[4*16];
			System.arraycopy(mkLeft, 0, outs, 0,     16);
			System.arraycopy(devRight1, 0, outs, 16,     16);
			System.arraycopy(mkRight, 0, outs, 32,     16);
			System.arraycopy(mkLeft2, 0, outs, 48,     16);
			return outs;
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] decryptKey(byte[] encryptedKey, String ownerCert, String transID) throws IOException ,
	InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// ownerCert is a certType slot name; its private key opens the envelope to get the 96-byte
		// group, which is then derived with one round.
		byte [] deskGroupKey = pkcs7Decrypt(encryptedKey, ownerCert);
		return deriveKey(deskGroupKey, transID, 1);
	}

	@Override
	public byte[] digest(byte[] plain, String sign_algoritm, String curve_pubkey, byte[] user_id) {
		try {
			// The algorithm name is compared case-insensitively; names other than SM3 throw "un
			// impl alg!".
			if ("SM3".equalsIgnoreCase(sign_algoritm)) {
				if (curve_pubkey != null && curve_pubkey.length()>0) {
					byte[] bytes = Base64.decode(curve_pubkey);
					// Accepts 64 bytes as X‖Y, or 65 bytes with the leading byte skipped (the form
					// getPubKeyWithCert returns); other lengths are rejected.
					if (bytes == null || (bytes.length != 64 && bytes.length != 65)) {
						throw new Exception("publicKey format error!");
					}
					byte[] xBytes = new byte[32];
					byte[] yBytes = new byte[32];
					if (bytes.length == 64) {
						System.arraycopy(bytes, 0, xBytes, 0, 32);
						System.arraycopy(bytes, 32, yBytes, 0, 32);
					}
					if (bytes.length == 65) {
						System.arraycopy(bytes, 1, xBytes, 0, 32);
						System.arraycopy(bytes, 32+1, yBytes, 0, 32);
					}
					BigInteger xBig = f.a(xBytes);
					BigInteger yBig = f.a(yBytes);
					BigInteger xPBig = xBig;
					BigInteger yPBig = yBig;
					
					X9ECParameters sm2Parameter = GMNamedCurves.getByName("sm2p256v1");
					ECParameterSpec sm2Spec = new ECParameterSpec(sm2Parameter.getCurve(),sm2Parameter.getG(), sm2Parameter.getN());
					// The coordinates become a point on sm2p256v1 and then a BouncyCastle public
					// key, whose Q is rewrapped with SM2_DOMAIN.
					ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(sm2Parameter.getCurve().createPoint(xPBig, yPBig), sm2Spec );
					BCECPublicKey pubKey = new BCECPublicKey("EC", pubKeySpec, BouncyCastleProvider.CONFIGURATION);
					ECPublicKeyParameters p = new ECPublicKeyParameters(pubKey.getQ(), SM2_DOMAIN);
					// A fixed default ID is used unless user_id is non-empty.
					byte[] defaultID = Hex.decode("31323334353637383132333435363738");
					if (user_id != null && user_id.length > 0) {
						defaultID = user_id;
					}
					// plain is fed to a g instance initialised with false and the key plus ID, and
					// whatever a() yields is returned instead of a bare SM3 hash.
					g sm2Signer = new g(PlainDSAEncoding.INSTANCE);
					sm2Signer.init(false, new ParametersWithID(p, defaultID));
					sm2Signer.update(plain, 0, plain.length);
					return sm2Signer.a();
				}
				// Without a public key: a plain SM3 hash of 32 bytes.
				SM3Digest digest = new SM3Digest();
				digest.update(plain, 0, plain.length);
				byte[] result = new byte[digest.getDigestSize()];
				digest.doFinal(result, 0);
				return result;
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Same dispatch as symmetryEncryptByte, but the IV is handed to Sm4Cipher without going
	 * through checkIv.
	 */
	public byte[] symmetryEncrypt(byte[] plain, String alg, String mode, byte[] iv, byte[] key, boolean PKCS7Padding) {
		try {
			String algName = toSymAlgName(alg);
			String algMode = toAlgModeName(mode);
			if (algName.equals("SM4")) {
				if (algMode.equals("ECB")) {
					return Sm4Cipher.encryptEcb(plain, key, PKCS7Padding);
				}else if(algMode.equals("CBC")){
					return Sm4Cipher.encryptCbc(plain, key, iv, PKCS7Padding);
				}
			}
			throw new Exception("un impl alg!");
		}catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public X509Certificate getX509Certificate(String base64Cert) throws NoSuchProviderException, CertificateException {
		// Builds a certificate with BouncyCastle's CertificateFactory from the Base64-decoded
		// bytes; JCA type names are matched case-insensitively, so "x.509" resolves.
		CertificateFactory cf = CertificateFactory.getInstance("x.509","BC");
		byte[] decode = Base64.decode(base64Cert);
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decode));
	}

	@Override
	public String getCertWithType(String certType) throws CertificateEncodingException
	{
		f cert = getCert(certType);
		// Base64 of the encoded certificate held in the loaded slot.
		return Base64.toBase64String(cert.c.getEncoded());
	}
	
}
