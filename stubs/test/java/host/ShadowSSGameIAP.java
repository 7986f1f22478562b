/*
 * Stand-in for the game's native side of SSGameIAP: records each callback.
 */
package host;

import kr.co.sysavan.SSGameIAP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameIAP.class)
public class ShadowSSGameIAP {
    @Implementation
    protected static void SSGameIAP_ProductInfoResult(String productId, String title, String readablePrice, String valuePrice, String currencyCode, String countryCode) {
        NativeRecorder.record("SSGameIAP_ProductInfoResult", productId, title, readablePrice, valuePrice, currencyCode, countryCode);
    }

    @Implementation
    protected static void SSGameIAP_PurchaseProductResult(String productId, int purchaseType) {
        NativeRecorder.record("SSGameIAP_PurchaseProductResult", productId, purchaseType);
    }

    @Implementation
    protected static void SSGameIAP_RestoreProductResult(String json, int restoreType) {
        NativeRecorder.record("SSGameIAP_RestoreProductResult", json, restoreType);
    }
}
