/*
 * Resolves `File` objects under shared external storage, app-specific external storage and
 * internal storage, and offers byte and text I/O, file copying, MD5 hashing and MIME lookup on top
 * of them. Every Android call goes through the context getter, and the two app directories are
 * cached in object fields on first use. Most failures are logged and reported as `false`, `null`
 * or an empty string. The text helpers instead rethrow charset errors as `IllegalStateException`.
 */
package kr.co.sysavan.sspatcher

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

object SSFileHelper {
    private const val TAG = "sspatcher_ssfilehelper"
    /**
     * Filled on the first `getPrivateExternalFile` call. If `getExternalFilesDir` returns null it
     * stays null, so the lookup is retried on the next call.
     */
    private var cachedPrivateExternalFilesDir: File? = null
    /**
     * Filled on the first `getPrivateLocalFile` call and reused afterwards.
     */
    private var cachedPrivateLocalFilesDir: File? = null
    /**
     * Calls `sharedInstance()` again on every access rather than holding a reference.
     */
    private val context: SSSharedAppContext get() = SSSharedAppContext.sharedInstance()

    /**
     * 안전한 경로 생성을 위한 문자열 처리 유틸리티입니다.
     *
     * @param base 기준 경로
     * @param path 추가할 경로
     */
    @JvmStatic
    fun safeMergePath(base: String, path: String = ""): String {
        // Example: base "a/" and path "b" give "a//b", which becomes "a/b". The default empty path
        // leaves a trailing slash: "a" gives "a/".
        val merged = "$base/$path"
        // `replace` makes one non-overlapping pass, so "///" becomes "//" rather than "/".
        return merged.replace("//", "/")     // 간단한 슬래시 중복 제거
    }

    @JvmStatic
    private fun safeRelPathFile(base: File, path: String): File {
        // Only one leading slash is dropped, so "//x" still becomes "/x".
        val adjustedPath = if (path.startsWith("/")) path.substring(1) else path
        return File(base, adjustedPath)
    }

    /**
     * 공유 외부 저장소의 파일 가져오기
     * @param relPath 상대 경로 문자열
     */
    @JvmStatic
    fun getSharedExternalFile(relPath: String): File {
        return safeRelPathFile(Environment.getExternalStorageDirectory(), relPath)
    }

    @JvmStatic
    fun checkSharedExternalStorageAvailable(): Boolean {
        // Permission is checked first, and the mount state is read only when permission passes.
        return checkSharedExternalStoragePermission() && checkSharedExternalStorageMounted()
    }

    @JvmStatic
    fun checkSharedExternalStorageMounted(): Boolean {
        val state = Environment.getExternalStorageState()
        return (Environment.MEDIA_MOUNTED == state)
    }

    @JvmStatic
    fun checkSharedExternalStoragePermission(): Boolean {
        var permissions: Int
        // Below M, the write and read results are added together. `PERMISSION_GRANTED` is 0 and
        // `PERMISSION_DENIED` is -1, so the sum is 0 only when both are granted. Example: 0 + (-1)
        // = -1 fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            var writePermissions = PackageManager.PERMISSION_GRANTED
            permissions = try {
                context.run {
                    writePermissions = checkPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Process.myPid(), Process.myUid()
                    )
                    val readPermissions = checkPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Process.myPid(), Process.myUid()
                    )
                    writePermissions + readPermissions
                }
            } catch (e: Exception) {
                SSLog.e(TAG, "", e)
                // On an exception the result is whatever write value is held so far. That value
                // starts at `PERMISSION_GRANTED`.
                writePermissions
            }
        } else {
            // On M and above, only the write permission decides the result.
            permissions = context.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        return permissions == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 앱 전용 외부 저장소의 파일 가져오기
     */
    @JvmStatic
    fun getPrivateExternalFile(relPath: String): File {
        if (cachedPrivateExternalFilesDir == null) {
            cachedPrivateExternalFilesDir = context.getExternalFilesDir(null)
        }

        // When no external files directory is available, this returns `File("")` with an empty
        // path instead of throwing.
        return cachedPrivateExternalFilesDir?.let {
            safeRelPathFile(it, relPath)
        } ?: File("")
    }

    /**
     * 앱 내부 저장소의 파일 가져오기
     */
    @JvmStatic
    fun getPrivateLocalFile(file: String): File {
        if (cachedPrivateLocalFilesDir == null) {
            cachedPrivateLocalFilesDir = context.filesDir
        }

        // Assumes `filesDir` is non-null; the `!!` throws otherwise.
        return safeRelPathFile(cachedPrivateLocalFilesDir!!, file)
    }

    @JvmStatic
    fun getMD5(file: File): String {
        var md5Result = ""
        // `async` is awaited immediately inside `runBlocking`. The caller's thread therefore
        // blocks until hashing finishes, and the result is written to the captured local.
        runBlocking {
            async {
                try {
                    // A missing file, or any exception while reading, leaves the result as "".
                    if (file.exists()) {
                        val messageDigest = MessageDigest.getInstance("MD5")
                        FileInputStream(file).use { inputStream ->
                            val digestInputStream = DigestInputStream(inputStream, messageDigest)

                            val buffer = ByteArray(8192)
                            // Each read through `DigestInputStream` updates the digest. The buffer
                            // contents themselves are discarded.
                            while (digestInputStream.read(buffer) != -1) {
                                // Do nothing, just consume the stream
                            }
                        }

                        val digestBytes = messageDigest.digest()
                        // `BigInteger(1, ...)` reads the bytes as a positive number, and `%032x`
                        // left-pads with zeros. Example: a digest starting 0x0a keeps its leading
                        // "0a" instead of shrinking to 31 characters.
                        md5Result = String.format("%032x", BigInteger(1, digestBytes))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "", e)
                }
            }.await()
        }

        return md5Result
    }

    @JvmStatic
    fun writeBytesToFile(file: File, buffer: ByteArray): Boolean {
        val parentDir = file.parentFile
        // `mkdirs` returns false both on failure and when the directory already exists, so
        // `isDirectory` separates the two cases. A real failure is only logged; the open below
        // then fails and returns false.
        if (parentDir != null && !parentDir.mkdirs() && !parentDir.isDirectory) {
            Log.e(TAG, "Failed to create the directory : ${parentDir.absolutePath}")
        }

        var os: FileOutputStream
        try {
            // Opening with `FileOutputStream` truncates any existing file.
            os = FileOutputStream(file)
        } catch (ex: Exception) {
            Log.e(TAG, "", ex)
            return false
        }

        try {
            os.write(buffer)
            os.close()
        } catch (ex: Exception) {
            // A failed write still closes the stream and returns false, but bytes already written
            // stay on disk.
            Log.e(TAG, "", ex)
            try {
                os.close()
            } catch (ignore: IOException) {
            }
            return false
        }

        return true
    }

    @JvmStatic
    @JvmOverloads
    fun writeTextToFile(file: File, text: String, charsetName: String = "UTF-8"): Boolean {
        try {
            // An unknown charset name throws here and is rethrown as `IllegalStateException`,
            // unlike I/O failures, which return false.
            val charset = Charset.forName(charsetName)
            val buffer = text.toByteArray(charset)

            return SSFileHelper.writeBytesToFile(file, buffer)
        } catch (ex: Exception) {
            throw IllegalStateException(ex)
        }
    }

    @JvmStatic
    private fun readBytesFromFile(file: File): ByteArray? {
        // A missing or empty file reports length 0, so both yield null rather than an empty array.
        val length = file.length().toInt()
        if (length <= 0) {
            return null
        }

        val buffer = ByteArray(length)

        var inputStream: FileInputStream
        try {
            inputStream = FileInputStream(file)
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            return null
        }

        try {
            // A single `read` call fills the buffer; the returned count is not checked.
            inputStream.read(buffer)
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            try {
                inputStream.close()
            } catch (e2: IOException) {
            }
            return null
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
            }
        }
        return buffer
    }

    @JvmStatic
    @JvmOverloads
    fun readTextFromFile(file: File, charsetName: String = "UTF-8"): String? {

        // A null from the byte reader skips decoding and falls through to return null.
        readBytesFromFile(file)?.let {
            try {
                val charset = Charset.forName(charsetName)
                return String(it, charset)
            } catch (ex: Exception) {
                throw IllegalStateException(ex)
            }
        }

        return null
    }

    @JvmStatic
    fun readBytesFromRaw(resId: Int): ByteArray? {
        lateinit var inputStream: InputStream
        try {
            inputStream = context.resources.openRawResource(resId)
            // The buffer is sized from `available()` and filled by one `read`. Any exception logs
            // and returns null, and the `finally` closes the stream again, ignoring errors.
            val buffer = ByteArray(inputStream.available())

            inputStream.read(buffer)
            inputStream.close()

            return buffer
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        } finally {
            try {
                inputStream.close()
            } catch (e: Exception) {
            }
        }

        return null
    }

    @JvmStatic
    fun readTextFromAsset(filename: String): String? {
        // Uses the shared context's `AssetManager` with UTF-8.
        return readTextFromAsset(context.assets, filename, "UTF-8")
    }

    @JvmStatic
    @JvmOverloads
    fun readTextFromAsset(assetMgr: AssetManager, filename: String, charsetName: String = "UTF-8"): String? {
        readBytesFromAsset(assetMgr, filename)?.let {
            try {
                val charset = Charset.forName(charsetName)
                return String(it, charset)
            } catch (e: Exception) {
                throw IllegalStateException(e)
            }
        }

        return null
    }

    @JvmStatic
    fun readBytesFromAsset(filename: String): ByteArray? {
        return readBytesFromAsset(context.assets, filename)
    }

    @JvmStatic
    private fun readBytesFromAsset(assetMgr: AssetManager, filename: String): ByteArray? {
        var inputStream: InputStream? = null

        try {
            inputStream = assetMgr.open(filename)
            // The same `available()` sizing and single `read` as `readBytesFromRaw`. A missing
            // asset makes `open` throw, which is logged and returns null.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            return buffer
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        } finally {
            try {
                inputStream?.close()
            } catch (e: java.lang.Exception) {
            }
        }

        return null
    }

    /**
     * 사용 가능한 공간 크기를 얻을 수 있습니다.
     * @param file 공간을 확인할 파일 디스크립터
     * @return 공간이 있으면 사용 가능한 바이트를 반환하고, 그렇지 않으면 -1을 반환합니다.
     */
    @JvmStatic
    fun getFreeUsableSpaceSize(file: File?): Long {
        // A null file gives -1; otherwise `usableSpace` is returned.
        return file?.usableSpace ?: -1L
    }

    /**
     * 총 공간 크기를 가져옵니다.
     * @param file 총 공간을 확인할 파일입니다.
     * @return file 이 있으면 디스크의 전체 크기를 바이트단위로 반환합니다. 파일이 파라미터로 지정되지 않으면 -1을 반환합니다.
     */
    @JvmStatic
    fun getTotalSpaceSize(file: File?): Long {
        return file?.totalSpace ?: -1L
    }

    @JvmStatic
    fun copyFile(dstFile: File, srcFile: File): Boolean {
        var srcChannel: FileChannel
        var destChannel: FileChannel? = null

        // 복사할 대상파일이 없음
        if (!srcFile.exists()) {
            return false
        }

        // 복사할 대상 디렉토리가 없음
        val parentFile = dstFile.parentFile
        // A path with no parent component, such as a bare name, fails here. Unlike
        // `writeBytesToFile`, this method never creates the parent directory.
        if (parentFile == null) {
            return false
        } else if (!parentFile.exists()) {
            // 상위 디렉토리가 존재하지 않음
            Log.e(TAG, "coptFile : not exist parent directory : ${parentFile.path}")
            return false
        }

        try {
            srcChannel = FileInputStream(srcFile).channel
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            return false
        }

        try {
            destChannel = FileOutputStream(dstFile).channel
            // The whole source is copied from offset 0. FileOutputStream truncates an existing
            // destination first. One transfer may move fewer bytes, so it goes on until all are in.
            val size = srcChannel.size()
            var position = 0L
            while (position < size) {
                val n = srcChannel.transferTo(position, size - position, destChannel)
                // A transfer of zero bytes is treated as failure, so the loop cannot spin forever.
                // Example: a 10-byte source stuck at 4 bytes throws "transferred 4 of 10 bytes".
                if (n <= 0) throw IOException("copyFile : transferred $position of $size bytes")
                position += n
            }
        } catch (e: Exception) {
            // On failure both channels are closed, and a partly written destination is left in
            // place.
            Log.e(TAG, "", e)

            try {
                srcChannel.close()
            } catch (ignore: Exception) {
            }

            try {
                destChannel?.close()
            } catch (ignore: Exception) {
            }

            return false
        }

        // On success both channels are closed; close errors are ignored and the method still
        // returns true.
        try {
            srcChannel.close()
        } catch (ex: Exception) {
        }

        try {
            destChannel?.close()
        } catch (ex: Exception) {
        }

        return true
    }

    @JvmStatic
    fun getMimeTypeFromPath(path: String): String? {
        if (path.isEmpty()) return null

        // Example: "Photo.JPG" yields "JPG", which is lowercased to "jpg". "a.tar.gz" yields only
        // "gz". A dot inside a directory name can take effect, for example "a.b/c" gives "b/c".
        val lastDot = path.lastIndexOf('.')
        val extension: String

        if (lastDot >= 0) {
            extension = path.substring(lastDot + 1)
        } else {
            // With no dot, the whole path is used as the extension, so "png" alone maps like
            // "x.png".
            extension = path
        }

        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.US))
    }

    @JvmStatic
    fun getMimeTypeFromFile(file: File): String? {
        val fileName = file.name
        // Only the last name component is passed, so dots in parent directories cannot affect the
        // result.
        return getMimeTypeFromPath(fileName)
    }

    @JvmStatic
    fun convertToLocalFilePath(file: String): String {
        // The path is resolved under the app's `filesDir`, with one leading slash dropped.
        return getPrivateLocalFile(file).absolutePath
    }

    @JvmStatic
    fun createLocalPath(prefix: String): Boolean {
        val localPath = convertToLocalFilePath(prefix)
        val dir = File(localPath)
        // Returns true whenever something already exists at the path, even if it is a regular
        // file.
        return if (!dir.exists()) {
            dir.mkdirs()
        } else
            true
    }

    @JvmStatic
    fun convertToExternalFilePath(path: String): String {
        // Below M this resolves under shared external storage; on M and above it resolves under
        // the app-specific external directory.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getSharedExternalFile(path).absolutePath
        } else {
            getPrivateExternalFile(path).absolutePath
        }
    }
}
