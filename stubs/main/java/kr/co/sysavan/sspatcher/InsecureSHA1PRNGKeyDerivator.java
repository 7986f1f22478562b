/*
 * Stand-in for the outside key derivator that LegacySimpleCrypto uses: own code, a deterministic
 * SHA-1 based key from the seed (SHA-1 of seed and a block counter, block after block).
 */
package kr.co.sysavan.sspatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class InsecureSHA1PRNGKeyDerivator {
    private InsecureSHA1PRNGKeyDerivator() {
    }

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] key = new byte[keySizeInBytes];
            for (int off = 0, block = 0; off < keySizeInBytes; block++) {
                sha1.update(seed);
                sha1.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                byte[] digest = sha1.digest();
                int n = Math.min(digest.length, keySizeInBytes - off);
                System.arraycopy(digest, 0, key, off, n);
                off += n;
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
