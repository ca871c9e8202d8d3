// Stands in for the maker's helper library (swxa), which can't be had: the digest that an SM2
// signature signs, SM3(Z || M) as GM/T 0003 defines it, through Bouncy Castle's SM2Signer.
package swxa;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

public class g extends SM2Signer {
	private final SM3Digest digest;

	public g(DSAEncoding encoding) {
		this(encoding, new SM3Digest());
	}

	private g(DSAEncoding encoding, SM3Digest digest) {
		super(encoding, digest);
		this.digest = digest;
	}

	/** SM3(Z || M) of the data given since init, which puts Z in first. */
	public byte[] a() {
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}
}
