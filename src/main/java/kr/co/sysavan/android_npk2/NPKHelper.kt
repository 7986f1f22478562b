/*
 * Wraps native package and entity handles in objects that guard each native call with the
 * package's monitor and check that the package is still open. A static cache maps absolute file
 * paths to shared NPKPackage instances. getEntity opens or reuses the package for a path, then
 * asks that package for an entity. Closing a package sets its handle to zero. From then on every
 * entity accessor returns -1 and no longer calls native code.
 */
package kr.co.sysavan.android_npk2

import java.io.File
import java.util.WeakHashMap

open class NPKHelper {
  class NPKEntity {
    private val npkPackage: NPKPackage
    private val entityHandle: Long
    
    constructor(npkPackage: NPKPackage, entityHandle: Long) {
      this.npkPackage = npkPackage
      this.entityHandle = entityHandle
    }
    
    val size: Int
      get() {
        // Locking the package keeps close, which is synchronized on the same object, from running
        // between the handle check and the native call.
        synchronized(npkPackage) {
          if (npkPackage.pkgHandle == 0L) return -1
          return NPK.getEntitySize(this.entityHandle)
        }
      }
    
    fun read(outBytes: ByteArray, offset: Int, size: Int): Int {
      synchronized(npkPackage) {
        if (npkPackage.pkgHandle == 0L) return -1
        return NPK.readEntity(entityHandle, outBytes, offset, size)
      }
    }
    
    fun getOffsetInPackage(): Int {
      return getOffsetInPackage(0)
    }
    
    /**
     * Adds the caller's offset to the entity's native start offset; for example, a start of 1000
     * and offsetInEntity 24 give 1024.
     */
    fun getOffsetInPackage(offsetInEntity: Int): Int {
      synchronized(npkPackage) {
        if (npkPackage.pkgHandle == 0L) return -1
        return NPK.getEntityOffsetInPackage(entityHandle) + offsetInEntity
      }
    }
    
    val readySize: Int
      get() {
        synchronized(npkPackage) {
          if (npkPackage.pkgHandle == 0L) return -1
          return NPK.getEntityReadySize(entityHandle)
        }
      }
    
  }
  
  class NPKPackage(var pkgHandle: Long) {
    
    @Synchronized
    fun getEntity(path: String): NPKEntity? {
      if (pkgHandle != 0L) {
        val entityHandle = NPK.getEntity(pkgHandle, path)
        if (entityHandle != 0L) return NPKEntity(this, entityHandle)
      }
      return null
    }
    
    @Synchronized
    fun close() {
      if (pkgHandle != 0L) NPK.closeNPKPackage(pkgHandle)
      // Zeroing the handle makes a second close do nothing and marks every entity of this package
      // as closed.
      pkgHandle = 0
    }
    
    /**
     * Releases the native package when the object is collected while it is still open.
     */
    protected fun finalize() {
      if (pkgHandle != 0L) this.close()
    }
  }
  
  companion object {
    private val TAG = "NPKHelper"
    
    /**
     * Shared with SSNPKHelper and keyed by absolute path; WeakHashMap can drop an entry once its
     * key string is no longer strongly reachable.
     */
    @JvmField
    var path2NPKPackage = WeakHashMap<String, NPKPackage>()
    
    @JvmStatic
    fun getEntity(npkPath: String, entityPath: String, k1: Int = 19, k2: Int = 80, k3: Int = 8, k4: Int = 30): NPKEntity? {
      val npkp = openNPKPackage(npkPath, k1, k2, k3, k4)
      return if (npkp != null) npkp.getEntity(entityPath) else null
    }
    
    // An open cached package is reused; the file is opened only when none is cached or it is closed.
    private fun openNPKPackage(fullPath: String, k1: Int, k2: Int, k3: Int, k4: Int): NPKPackage? {
      var npkp: NPKPackage? = null
      val file = File(fullPath)
      synchronized(path2NPKPackage) {
        // A missing path or a directory gives null without touching the cache or native code.
        if (!file.isFile || !file.exists()) {
          return@synchronized
        }
        
        val absolutePath = file.absolutePath
        npkp = path2NPKPackage[absolutePath]
        if ((npkp?.pkgHandle ?: 0L) != 0L)
          return@synchronized
        // A failed native open (zero) leaves the cache unchanged and returns null.
        val pkgHandle = NPK.openNPKPackage(absolutePath, k1, k2, k3, k4)
        // A new handle replaces a closed cached entry.
        if (pkgHandle != 0L) path2NPKPackage.put(absolutePath, NPKPackage(pkgHandle).apply { npkp = this })
      }
      return npkp
    }
  }
}
