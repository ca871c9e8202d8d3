// Stands in for the maker's helper library (swxa), which can't be had: digest calculators that
// take hmac_sm3, as GM/T 0010 signatures name their digest, for SM3, through Bouncy Castle.
package swxa;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class b {
	public DigestCalculatorProvider build() throws OperatorCreationException {
		DigestCalculatorProvider jca = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
		return algorithm -> jca.get(GMObjectIdentifiers.hmac_sm3.equals(algorithm.getAlgorithm())
				? new AlgorithmIdentifier(GMObjectIdentifiers.sm3) : algorithm);
	}
}
