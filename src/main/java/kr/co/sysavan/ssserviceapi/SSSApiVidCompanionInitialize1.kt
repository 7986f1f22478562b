package kr.co.sysavan.ssserviceapi

import android.content.Context

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * This reads and writes SSSApiVid.context. get throws while it is unset; set fails unless given a
 * Context.
 */
internal class SSSApiVidCompanionInitialize1(companion: SSSApiVid.Companion): MutablePropertyReference0Impl(companion, SSSApiVid.Companion::class.java, "context", "getContext()Landroid/content/Context;", 0) {
    override fun get(): Any? {
        return SSSApiVid.context
    }

    override fun set(value: Any?) {
        SSSApiVid.context = value as Context
    }
}
