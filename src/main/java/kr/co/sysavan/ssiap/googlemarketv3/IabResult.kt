package kr.co.sysavan.ssiap.googlemarketv3

class IabResult(var response: Int, message: String) {
    var message: String =
        if(message.trim { it <= ' ' }.isEmpty())
            IabHelper.getResponseDesc(response)
        else
            "$message (response: ${IabHelper.getResponseDesc(response)})"

    val isSuccess: Boolean
        get() = (response == 0)

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String {
        return "IabResult: $message"
    }
}
