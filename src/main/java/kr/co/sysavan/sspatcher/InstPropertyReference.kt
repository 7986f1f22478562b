/*
 * Gives read and write access to SSPatcher.instance as a reflection property object.
 */
package kr.co.sysavan.sspatcher

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to SSPatcher.instance
internal class InstPropertyReference(receiver_: SSPatcher.Companion): MutablePropertyReference0Impl(receiver_, SSPatcher.Companion::class.java, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSPatcher;", 0) {

    /**
     * A null instance throws the same exception an unset lateinit property would, so get never
     * returns null.
     */
    override fun get(): Any {
        val result = SSPatcher.instance
        if(result != null)
            return result
        else
            throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
    }
    /**
     * Null clears the instance, and a value of any other type fails the cast.
     */
    override fun set(value: Any?) {
        SSPatcher.instance = value as SSPatcher?
    }
}
