/*
 * Maps purchase-state integers onto an enum whose declaration order is the mapping: 0 is
 * PURCHASED, 1 CANCELED, 2 REFUNDED.
 */
package kr.co.sysavan.ssiap.googlemarketv3

class Consts {
    enum class PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        companion object {
            // Out-of-range values are treated as canceled.
            @JvmStatic
            fun valueOf(index: Int): PurchaseState {
                // Example: both -1 and 3 fall outside 0..2.
                if (index < 0 || index >= values().size) {
                    return CANCELED
                }
                return values()[index]
            }
        }
    }
}
