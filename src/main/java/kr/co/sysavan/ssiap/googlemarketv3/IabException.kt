/*
 * Wraps an IabResult in an exception so a thrown billing failure still carries its response code
 * and its built message.
 */
package kr.co.sysavan.ssiap.googlemarketv3

class IabException: Exception {
    val result: IabResult

    @JvmOverloads
    constructor(r: IabResult, cause: Exception? = null) : super(r.message, cause) {
        result = r
    }

    constructor(response: Int, message: String) : this(IabResult(response, message))

    constructor(response: Int, message: String, cause: Exception? = null) : this(
        IabResult(
            response,
            message
        ), cause)
}
