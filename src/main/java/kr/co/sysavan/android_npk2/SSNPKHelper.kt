/*
 * Opens packages through the id-based native call and shares the cache inherited from NPKHelper,
 * so a path opened by either helper is reused by both.
 */
package kr.co.sysavan.android_npk2

import java.io.File

object SSNPKHelper : NPKHelper() {
  @JvmStatic
  fun getEntity(npkPath: String, entityPath: String): NPKEntity? {
    // Both ids default to zero.
    return getEntity(npkPath, entityPath, 0, 0)
  }
  
  @JvmStatic
  fun getEntity(npkPath: String, entityPath: String,
                projid: Int, pkgid: Int): NPKEntity? {
    val npkp = openNPKPackage(npkPath, projid, pkgid)
    return npkp?.getEntity(entityPath)
  }
  
  @JvmOverloads
  fun openNPKPackage(fullPath: String, projid: Int = 0, pkgid: Int = 0): NPKPackage? {
    var npkp: NPKPackage? = null
    val file = File(fullPath)
    // Locking the shared map serialises opens with NPKHelper, so two threads cannot open the same
    // file at once.
    synchronized(path2NPKPackage) {
      if (!file.isFile || !file.exists()) {
        return@synchronized
      }
      
      val absolutePath = file.absolutePath
      npkp = path2NPKPackage[absolutePath]
      if (npkp!=null)
        return@synchronized
      // Only a path with no cached entry reaches the native open.
      val pkgHandle = SSNPK.openNPKPackage(absolutePath, projid, pkgid)
      if (pkgHandle != 0L) path2NPKPackage.put(absolutePath, NPKPackage(pkgHandle).apply { npkp = this })
    }
    return npkp
  }
}
