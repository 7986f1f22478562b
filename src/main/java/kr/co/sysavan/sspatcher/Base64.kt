package kr.co.sysavan.sspatcher

/** The Base64 that SSCrypto uses for its "]ct]iv]salt" tokens, over android.util.Base64. */
object Base64 {
    fun encode(data: ByteArray): String = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)

    fun decode(s: String): ByteArray = android.util.Base64.decode(s, android.util.Base64.DEFAULT)
}
