// Stands in for the maker's helper library (swxa), which can't be had: the GM/T 0010 content types
// and a signature name generator that knows the sm2sign algorithm, through Bouncy Castle.
package swxa;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

public class a extends DefaultCMSSignatureAlgorithmNameGenerator {
	/** GM/T 0010 data */
	public static final ASN1ObjectIdentifier a = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	/** GM/T 0010 signedData */
	public static final ASN1ObjectIdentifier b = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
	/** GM/T 0010 envelopedData */
	public static final ASN1ObjectIdentifier c = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");

	@Override
	public String getSignatureName(AlgorithmIdentifier digestAlg, AlgorithmIdentifier encryptionAlg) {
		if (GMObjectIdentifiers.sm2sign.equals(encryptionAlg.getAlgorithm())) {
			return "SM3WITHSM2";
		}
		return super.getSignatureName(digestAlg, encryptionAlg);
	}
}
