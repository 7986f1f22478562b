package kr.co.sysavan.ssserviceapi

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * This reads and writes SSSApiVid.instance. get throws before inst() first runs; set fails unless
 * given an SSSApiVid.
 */
internal class SSSApiVidCompanionInst1(companion: SSSApiVid.Companion): MutablePropertyReference0Impl(companion, SSSApiVid.Companion::class.java,
    "instance",
    "getInstance()Lkr/co/sysavan/ssserviceapi/SSSApiVid;",
    0
) {
    override fun get(): Any? {
        return SSSApiVid.instance
    }

    override fun set(value: Any?) {
        SSSApiVid.instance = value as kr.co.sysavan.ssserviceapi.SSSApiVid
    }
}
