package kr.co.sysavan.ssmovieplayer

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView

val SONG = ByteArray(3000) { (it * 7).toByte() }
val SHOT = "jpeg-bytes".toByteArray()

/** Writes an NPK package as the stand-in reads it: a zip, song.mp4 stored, s.jpg deflated. */
fun writeNpk(file: File): File {
    file.parentFile.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("song.mp4").apply {
            method = ZipEntry.STORED
            size = SONG.size.toLong()
            crc = CRC32().apply { update(SONG) }.value
        })
        zip.write(SONG)
        zip.putNextEntry(ZipEntry("s.jpg"))
        zip.write(SHOT)
    }
    return file
}

/** Every clip lasts 5 s; MediaPlayer fetches nothing. */
fun movieMediaInfo() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
}

/** Idles the main looper until cond holds (or fails after 10 s). */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(cond())
}

/** A holder with a valid surface (Robolectric's view holder has no surface of its own). */
fun validHolder(): SurfaceHolder = object : ShadowSurfaceView.FakeSurfaceHolder() {
    override fun getSurface() = Surface(SurfaceTexture(false))
}

/** The video surface comes up. */
fun SSMoviePlayerHelper.surfaceReady() {
    waitFor { player!!.mediaPlayer != null }
    player!!.surfaceCreated(validHolder())
    waitFor { player!!.isPrepared }
}
