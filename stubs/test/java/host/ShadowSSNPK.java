/*
 * Stand-in for the NPK native library (androidnpk2) behind SSNPK: opens the same plain zip
 * packages as ShadowNPK, into its handle table; the project and package ids are not used.
 */
package host;

import kr.co.sysavan.android_npk2.SSNPK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSNPK.class)
public class ShadowSSNPK {
    @Implementation
    protected static long openNPKPackage(String fullPath, int projid, int pkgid) {
        return ShadowNPK.open(fullPath);
    }
}
