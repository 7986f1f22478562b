/*
 * Declares the functions of the androidnpk2 native library, which is loaded once on first use of
 * the object; each function works on Long package or entity handles, and the helpers treat a zero
 * handle as failure.
 */
package kr.co.sysavan.android_npk2

object NPK {
  init {
    System.loadLibrary("androidnpk2")
  }
  
  @JvmStatic external fun getEntityOffsetInPackage(entityHandle: Long): Int
  @JvmStatic external fun getEntityReadySize(entityHandle: Long): Int
  @JvmStatic external fun readEntity(entityHandle: Long, outBytes: ByteArray, offset: Int, size: Int): Int
  @JvmStatic external fun getEntitySize(entityHandle: Long): Int
  @JvmStatic external fun getEntity(pkgHandle: Long, path: String): Long
  @JvmStatic external fun closeNPKPackage(pkgHandle: Long)
  @JvmStatic external fun openNPKPackage(fullPath: String, k1: Int, k2: Int, k3: Int, k4: Int): Long

}
