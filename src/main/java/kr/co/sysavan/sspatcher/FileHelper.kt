package kr.co.sysavan.sspatcher

import android.app.Application
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset

@Deprecated("")
class FileHelper {

    companion object {
        lateinit var instance : FileHelper

        fun inst() : FileHelper {
            if ( !::instance.isInitialized ) {
                instance = FileHelper()
            }

            return instance
        }
    }

    private val app : SSSharedAppContext

    constructor() {
        this.app = SSSharedAppContext.sharedInstance()
    }

    fun setApplication(application : Application) {
        SSSharedAppContext.initialize(application)
    }

    /**
     * externalPath 생성.
     *
     * @param prefix 예: "media_img"
     * @return 성공하면 true. 폴더가 이미 존재하면 true. 실패하면 false.
     */
    @Deprecated("")
    fun createExternalPath(prefix : String): Boolean {
        val externalPath = convertToExternalFilePath(prefix, "")

        val externalDir = File(externalPath)
        if ( externalDir.exists() == false ) {
            return externalDir.mkdirs()
        } else {
            // nothing do to.
            return true
        }
    }

    /**
     * localPath 생성.
     *
     * @param prefix 예: "media_img"
     * @return 성공하면 true, 폴더가 이미 존재하면 true, 실패하면 false.
     */
    @Deprecated("")
    fun createLocalPath(prefix : String): Boolean {
        val localPath = convertToLocalFilePath(prefix)
        val localDir = File(localPath)
        if ( localDir.exists() == false ) {
            return localDir.mkdirs()
        } else {
            // nothing do to.
            return true
        }
    }

    /**
     * 주어진 파일 path 를 external file path 로 변경하여 반환.
     * 합친 path 가 '#' 으로 시작하면 '#' 을 뗀 나머지를 그대로 반환.
     *
     * @param prefix 예: "media_img"
     * @param file 예: "12345.gif"
     * @return external file 의 절대 경로
     */
    @Deprecated("")
    fun convertToExternalFilePath(prefix : String, file : String): String {
        val fullPath = SSFileHelper.safeMergePath(prefix, file)
        return if ( fullPath.startsWith("#") ) {
            fullPath.substring(1) // remove '#'.
        } else { // default.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                SSFileHelper.getSharedExternalFile(fullPath).absolutePath
            } else {
                SSFileHelper.getPrivateExternalFile(fullPath).absolutePath
            }
        }
    }

    /**
     * 주어진 파일 path 를 local file path 로 변경하여 반환.
     *
     * @param file 예: "media_img"
     * @return local file 의 절대 경로
     */
    @Deprecated("")
    fun convertToLocalFilePath(file : String?): String {
        return SSFileHelper.getPrivateLocalFile(file!!).absolutePath
    }

    /**
     * 주어진 파일 path 로 파일을 external storage 상에서 삭제하고, true 를 반환.
     * 만약 파일이 없었다면, false 를 반환.
     *
     * @param prefix 예: "media_img"
     * @param fileName 예: "12345.gif"
     * @return 파일을 삭제했다면 true, 파일이 없었다면 false.
     */
    @Deprecated("")
    fun deleteFileInExternal(prefix : String, fileName : String): Boolean {
        val externalPath = convertToExternalFilePath(prefix, fileName)
        val externalFile = File(externalPath)
        return if ( externalFile.exists() ) {
            externalFile.delete()
        } else {
            false
        }
    }

    /**
     * 주어진 파일 path 로 파일을 local file system 상에서 삭제하고, true 를 반환.
     * 만약 파일이 없었다면, false 를 반환.
     *
     * @param fileName 예: "media_img/12345.gif"
     * @return 파일을 삭제했다면 true, 파일이 없었다면 false.
     */
    @Deprecated("")
    fun deleteFileInLocal(fileName : String): Boolean {
        val localPath = convertToLocalFilePath(fileName)
        val file = File(localPath)
        return if ( file.exists() ) {
            file.delete()
        } else {
            false
        }
    }

    /**
     * long 형 파일 사이즈를 int 로 casting 하는 헬퍼 메소드.
     *
     * @param size long 파일 사이즈
     * @return 변환된 int 형 파일 사이즈
     */
    @Deprecated("")
    fun safeLongToInt(size : Long) : Int {
        require(size >= Int.MIN_VALUE && size <= Int.MAX_VALUE) {
            "$size cannot be cast to int without changing its value."
        }
        return size.toInt()
    }

    /**
     * 파일이 local file system 상에 있는지 체크하는 헬퍼 메소드.
     *
     * @param filePath 경로. 예) "a/b.gif"
     * @return 파일이 local file system 상에 존재하면 true, 없으면 false.
     */
    @Deprecated("")
    fun checkFileExistInLocal(filePath : String) : Boolean {
        val fullPath = convertToLocalFilePath(filePath)
        val file = File(fullPath)
        return file.exists()
    }

    /**
     * 파일이 external file system 상에 있는지 체크하는 헬퍼 메소드.
     *
     * @param prefix 경로 prefix. 예) 'a'
     * @param filePath 파일 이름. 예) 'b.gif'
     * @return 파일이 external file system 상에 존재하면 true, 없으면 false.
     */
    @Deprecated("")
    fun checkFileExistInExternal(prefix : String, filePath: String) : Boolean {
        val fullPath = convertToExternalFilePath(prefix, filePath)
        val fileInstance = File(fullPath)
        return fileInstance.exists()
    }

    /**
     * 파일 사이즈를 얻는 헬퍼 메소드. 파일이 external file system 상에 없으면, 0을 반환.
     */
    @Deprecated("")
    fun getFileSizeInExternal(prefix : String, filePath : String) : Int {
        val fullPath = convertToExternalFilePath(prefix, filePath)
        val fileInstance = File(fullPath)
        return if ( fileInstance.exists() ) {
            val size = fileInstance.length()
            safeLongToInt(size)
        } else {
            0
        }
    }

    /**
     * 파일 사이즈를 얻는 헬퍼 메소드. 파일이 local file system 상에 없으면, 0을 반환.
     *
     * @param filePath 경로
     * @return local file 경로상에 파일이 존재하면 파일 사이즈, 존재하지 않는 파일이면 0을 반환.
     */
    @Deprecated("")
    fun getFileSizeInLocal(filePath : String) : Int {
        val fullPath = convertToLocalFilePath(filePath)
        val fileInstance = File(fullPath)
        return if ( fileInstance.exists() ) {
            val size = fileInstance.length()
            safeLongToInt(size)
        } else {
            0
        }
    }

    /**
     * 바이트 데이터를 local file system 상에 저장하는 헬퍼 메소드.
     *
     * @param buffer 바이트 데이터
     * @param fileName 파일
     * @return 파일 저장에 성공하면 true, 실패하면 false.
     */
    @Deprecated("")
    fun writeFileToLocal(buffer : ByteArray, fileName : String) : Boolean {
        val fullPath = convertToLocalFilePath(fileName)
        val file = File(fullPath)
        return SSFileHelper.writeBytesToFile(file, buffer)
    }

    /**
     * 안드로이드 app/src/main/res/raw 디렉토리 안에 존재하는 텍스트 파일을 읽는 헬퍼 메소드. 존재하지 않는 파일이면 빈 문자열 반환.
     *
     * @param resId app/src/main/res/raw 디렉토리 안의 리소스 id
     * @return 파일 내용을 utf-8 인코딩을 하여 반환한 텍스트. 해당 파일이 없으면 빈 문자열 반환.
     */
    @Deprecated("")
    fun readTextFileFromRawResource(resId : Int) : String {
        val contents = SSFileHelper.readBytesFromRaw(resId)
        return if ( contents != null ) {
            String(contents)
        } else {
            ""
        }
    }

    /**
     * 텍스트를 local file system 상에 쓰는 헬퍼 메소드.
     *
     * @param txt 텍스트
     * @param fileName 파일
     * @return 성공하면 true, 실패하면 false
     */
    @Deprecated("")
    fun writeTextFileToLocal(txt : String, fileName : String) : Boolean {
        val textBytes = txt.toByteArray()
        return writeFileToLocal(textBytes, fileName)
    }

    /**
     * 안드로이드 external storage 가 사용가능한 상태인지 체크하는 헬퍼 메소드.
     */
    @Deprecated("")
    fun checkExternalStorageAvailable(): Boolean {
        val state = Environment.getExternalStorageState()
        var available: Boolean
        if (Environment.MEDIA_MOUNTED == state) {
            // 읽기/쓰기 둘다 가능.
            available = true
        } else {
            // 제한된 access 가능. 예) Read only
            available = false
        }

        return available
    }

    /**
     * local file 경로에 가능한 디스크 용량을 체크하는 헬퍼 메소드.
     */
    @Deprecated("")
    fun getStorageSizeFromLocal(): Long {
        val sdir = app.getFilesDir()
        val statFs = StatFs(sdir.getAbsolutePath())

        return statFs.availableBytes
    }

    /**
     * external file 경로에 가능한 디스크 용량을 체크하는 헬퍼 메소드.
     */
    @Deprecated("")
    fun getStorageSizeFromExternal(): Long {
        val statFs = StatFs(app.getExternalFilesDir(null)?.absolutePath)

        return statFs.availableBytes
    }

    /**
     * local file system 에 존재하는 파일을 지정한 인코딩으로 읽는 헬퍼 메소드.
     *
     * @param fileName 읽을 대상 파일 path 와 name. 예: "path/file.gif"
     * @param en 인코딩 방법. 예: "UTF-8", "EUC-KR", etc.
     * @return 읽은 텍스트. 오류시 빈 문자열 반환.
     */
    @Deprecated("")
    fun readTextFileFromLocalWithEncoding(fileName: String, encoding: String): String {
        var ret = ""

        val textBytes = readFileFromLocal(fileName)

        if (textBytes != null && textBytes.isNotEmpty()) {
            try {
                val cs = Charset.forName(encoding)
                ret = String(textBytes, cs)
            } catch (e: Exception) {
                Log.e("ssfilehelper", "", e)
            }

        }

        return ret
    }

    /**
     * local file system 에 저장된 파일을 읽어서 byte[] 로 반환하는 헬퍼 메소드.
     *
     * @param fileName 저장된 파일 이름.
     * @return 읽은 데이터를 반환. 파일이 없거나 사이즈가 0 바이트이거나 읽기에 실패한 경우 null을 반환.
     */
    @Deprecated("")
    fun readFileFromLocal(fileName: String): ByteArray? {
        var bytes: ByteArray? = null
        val size = getFileSizeInLocal(fileName)
        if (size <= 0) {
            return null
        }

        var inStream: FileInputStream? = null
        try {
            bytes = ByteArray(size)
            inStream = FileInputStream(convertToLocalFilePath(fileName))
            inStream.read(bytes)
        } catch (e: Exception) {
            // A failed read returns null, not the zero-filled buffer.
            bytes = null
        } finally {
            if (inStream != null) {
                try {
                    inStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        return bytes
    }

    /**
     * local file system 에 존재하는 파일을 UTF-8 로 읽는 헬퍼 메소드.
     *
     * @param fileName 읽을 대상 파일 path 와 name. 예: "path/file.gif"
     * @return 읽은 텍스트. 오류시 빈 문자열 반환.
     */
    @Deprecated("")
    fun readTextFileFromLocal(fileName: String): String {
        return readTextFileFromLocalWithEncoding(fileName, "UTF-8")
    }

    // Note: Deprecated.
    @Deprecated("")
    fun getMD5InExternal(prefix: String, filePath: String): String {
        val fullPath = convertToExternalFilePath(prefix, filePath)
        val file = File(fullPath)
        return SSFileHelper.getMD5(file)
    }

    // Note: Deprecated.
    @Deprecated("")
    fun getMD5InLocal(filePath: String): String {
        val fullPath = convertToLocalFilePath(filePath)
        val file = File(fullPath)
        return SSFileHelper.getMD5(file)
    }
}
