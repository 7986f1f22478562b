package kr.co.sysavan.sspatcher

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to SSApi.instance; reads and writes go straight to the companion property.
 */
internal class SSApiInstanceReference(companion: SSApi.Companion) : MutablePropertyReference0Impl(companion, SSApi.Companion::class.java, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSApi;", 0) {

    override fun get(): Any? {
        return SSApi.instance
    }

    override fun set(value: Any?) {
        // A null or non-SSApi value makes this cast throw.
        SSApi.instance = value as SSApi
    }
}
