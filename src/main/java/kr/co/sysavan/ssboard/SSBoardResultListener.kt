package kr.co.sysavan.ssboard

/** Told when the board dialog closes, whatever closed it. */
interface SSBoardResultListener {
    fun onClose()
}
