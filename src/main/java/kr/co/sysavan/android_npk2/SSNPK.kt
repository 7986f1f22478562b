/*
 * Binds a second native open function, from the same library, that takes project and package ids.
 */
package kr.co.sysavan.android_npk2

object SSNPK {
  init {
    System.loadLibrary("androidnpk2")
  }
  
  @JvmStatic external fun openNPKPackage(fullPath: String, projid: Int, pkgid: Int): Long
  
}
