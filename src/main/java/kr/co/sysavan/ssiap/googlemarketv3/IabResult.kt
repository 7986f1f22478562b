/*
 * Pairs a billing response code with a readable message, and counts only IabHelper.OK as success.
 */
package kr.co.sysavan.ssiap.googlemarketv3

class IabResult(var response: Int, message: String) {
    var message: String =
        if(message.trim { it <= ' ' }.isEmpty())
            IabHelper.getResponseDesc(response)
        else
            "$message (response: ${IabHelper.getResponseDesc(response)})"

    fun isSuccess(): Boolean = (response == IabHelper.OK)

    fun isFailure(): Boolean = !isSuccess()

    override fun toString(): String {
        return "IabResult: $message"
    }
}
