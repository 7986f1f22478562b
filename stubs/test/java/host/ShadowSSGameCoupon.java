/*
 * Stand-in for the game's native side of SSGameCoupon: records each coupon register result.
 */
package host;

import kr.co.sysavan.SSGameCoupon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameCoupon.class)
public class ShadowSSGameCoupon {
    @Implementation
    protected static void onSSGameCouponRegister(boolean succ, String itemId) {
        NativeRecorder.record("onSSGameCouponRegister", succ, itemId);
    }
}
