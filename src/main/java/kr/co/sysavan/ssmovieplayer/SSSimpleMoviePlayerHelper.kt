/*
 * Adds a playlist to SSMoviePlayerHelper. Items are queued with addToPlayList, an index tracks the
 * current one, and play, next and prev load entries from the list at position 0 through the base
 * loadMovie. The helper is its own listener: it shows a decoded screenshot as a still in the
 * attached ImageView until playback passes position 0, and it passes video sizes to the attached
 * SSMoviePlayerVideoView. Playlist changes and navigation are synchronized on the helper.
 * serialize stores the items as JSON strings plus the index in a Bundle, and deserialize rebuilds
 * them and reloads the current entry.
 */
package kr.co.sysavan.ssmovieplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import kr.co.sysavan.ssmovieplayer.SSMoviePlayer.PlayerInfo
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper.PlayItem
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper.SSMoviePlayerHelperListener
import org.json.JSONObject

/**
 * Simplified version of {@link SSMoviePlayerHelper}. <br/>
 * You don't need to handle codes like <i>loadMovie</i>.
 * Instead, you must use <i>addToPlayList</i> and <i>clearPlayList</i> functions.
 *
 * @see SSMoviePlayerHelper
 */
class SSSimpleMoviePlayerHelper(context: Context) :
    SSMoviePlayerHelper(context),
    SSMoviePlayerHelperListener {
    companion object {
        const val TAG = "sssimplemovieplayerhelper"

        const val BUNDLEKEY_PLAYLIST = "ssmovieplayerhelperfornpk_playlist"
        const val BUNDLEKEY_CURRENT_PLAYLISTITEM_INDEX =
            "bundlekey_current_playlistitem_index"
    }

    /**
     * Restores state after the primary constructor has initialized the fields and made the helper
     * its own listener; a null Bundle leaves an empty playlist.
     */
    constructor(context: Context, savedInstanceState: Bundle?) : this(
        context
    ) {
        deserialize(savedInstanceState)
    }

    /**
     * Items in play order; only the synchronized methods below change it.
     */
    private val playList = ArrayList<PlayItem>()

    /**
     * Index into playList of the current entry. It stays 0 on an empty list and changes only
     * through next, prev, clearPlayList and deserialize.
     */
    var currentPlayListItemIndex = 0
        @Synchronized get
        private set

    @Synchronized
    fun addToPlayList(item: PlayItem) {
        playList.add(item)
    }

    @Synchronized
    fun addToPlayList(items: MutableList<PlayItem>?) {
        // A null list fails with NullPointerException at !!, before anything is added.
        playList.addAll(items!!)
    }

    @Synchronized
    fun clearPlayList() {
        // Resets the index but leaves the item already loaded in the base helper as it is.
        playList.clear()
        currentPlayListItemIndex = 0
    }

    private var imageView: ImageView? = null
    /**
     * Bitmap decoded from the last screenshot; this class owns it and recycles it when it is
     * replaced or cleared.
     */
    private var firstFrameBitmap: Bitmap? = null

    @Deprecated("")
    @Synchronized
    fun setUseHalib(useHalib: Boolean) {
        // no op
    }

    /**
     * To show the first frame image. <br/>
     *
     * @see [setFirstFrameImage]
     */
    fun setImageView(imgView: ImageView?) {
        imageView = imgView
    }

    private var moviePlayerVideoView: SSMoviePlayerVideoView? = null
    fun setSSMoviePlayerVideoView(sv: SSMoviePlayerVideoView) {
        moviePlayerVideoView = sv
        // Takes the view's surface for video output and its image view for the first-frame still.
        setSurfaceView(sv.getSurfaceView())
        setImageView(sv.getImageView())
    }

    fun getSSMoviePlayerVideoView(): SSMoviePlayerVideoView? {
        return moviePlayerVideoView
    }

    @Synchronized
    override fun play() {
        // With nothing loaded yet, the current entry is loaded at position 0 before playing. With
        // an item loaded, this goes straight to the base play().
        if (currentPlayItem == null && currentPlayListItemIndex < playList.size) {
            val item = playList[currentPlayListItemIndex]
            super.loadMovie(item, 0)
        }
        super.play()
    }

    @Synchronized
    operator fun next(): Boolean {
        // Example: with 3 items and index 1, the index becomes 2 and that item loads from 0. At
        // index 2 nothing changes and false is returned, so the list does not wrap.
        if (currentPlayListItemIndex + 1 < playList.size) {
            val item = playList[++currentPlayListItemIndex]
            // super.loadMovie skips this class's membership check, which an entry read from
            // playList passes anyway.
            super.loadMovie(item, 0)
            return true
        }
        return false
    }

    @Synchronized
    fun prev(): Boolean {
        // At index 0 this returns false without loading anything, so it does not wrap to the end
        // either.
        if (currentPlayListItemIndex > 0 && playList.size > 0) {
            val item = playList[--currentPlayListItemIndex]
            super.loadMovie(item, 0)
            return true
        }
        return false
    }

    /**
     * Pass null to just remove the still. The image view is cleared before the old bitmap is
     * recycled, so it never draws a recycled bitmap. Decoding happens only when an image view is
     * attached, and any Throwable, including running out of memory, is logged and leaves no image
     * shown.
     */
    fun setFirstFrameImage(b: ByteArray?) {
        imageView?.setImageBitmap(null)
        if (firstFrameBitmap != null) {
            if (!firstFrameBitmap!!.isRecycled) {
                firstFrameBitmap!!.recycle()
            }
            firstFrameBitmap = null
        }

        if (imageView != null && b != null) {
            try {
                firstFrameBitmap = BitmapFactory.decodeByteArray(b, 0, b.size)
                imageView!!.setImageBitmap(firstFrameBitmap)
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        }
    }

    /**
     * Once the base helper is released, the views are detached and the still bitmap is recycled.
     */
    override fun release() {
        super.release()

        setSurfaceView(null)
        setImageView(null)
        moviePlayerVideoView = null

        setFirstFrameImage(null)
    }

    override fun serialize(outState: Bundle) {
        super.serialize(outState)

        // Each item becomes one JSON string; an item whose serialize throws is logged and left
        // out.
        val jsons = ArrayList<String>()
        for (playItem in playList) {
            try {
                val json = JSONObject()
                playItem.serialize(json)
                jsons.add(json.toString())
            } catch (ex: Exception) {
                Log.e(TAG, "", ex)
            }
        }
        // An empty list writes no key, so deserialize finds null and leaves the list empty; the
        // index is written either way.
        if (jsons.size > 0) {
            outState.putStringArrayList(BUNDLEKEY_PLAYLIST, jsons)
        }

        outState.putInt(BUNDLEKEY_CURRENT_PLAYLISTITEM_INDEX, currentPlayListItemIndex)
    }

    override fun deserialize(savedInstanceState: Bundle?) {
        super.deserialize(savedInstanceState)

        // Clearing first means a second call replaces the list instead of appending to it.
        clearPlayList()
        if (savedInstanceState != null) {
            val jsons: MutableList<String>? =
                savedInstanceState.getStringArrayList(BUNDLEKEY_PLAYLIST)
            if (jsons != null) {
                for (j in jsons) {
                    try {
                        addToPlayList(PlayItem(JSONObject(j)))
                    } catch (ex: Exception) {
                        Log.e(TAG, "", ex)
                    }
                }
            }
            currentPlayListItemIndex =
                savedInstanceState.getInt(BUNDLEKEY_CURRENT_PLAYLISTITEM_INDEX, 0)

            // the saved playlist may be missing or shorter than the saved index
            if (currentPlayListItemIndex < playList.size) {
                val item = playList[currentPlayListItemIndex]
                // The restored entry loads at currentPlayingPosition, read after the base
                // deserialize has run, rather than at 0 as next and prev do.
                super.loadMovie(item, currentPlayingPosition)
            }
        }
    }

    @Synchronized
    override fun loadMovie(playItem: PlayItem, startPos: Int) {
        var foundItem = false
        // Membership uses ==, so it goes through the items' equals.
        for (i in playList.indices) {
            if (playList[i] == playItem) {
                foundItem = true
                break
            }
        }

        // check throws IllegalStateException for an item not in the list, so callers of this
        // method can load only queued items.
        check(foundItem) { "It's not in playlist" }

        super.loadMovie(playItem, startPos)
    }

    //
    // SSMoviePlayerHelperListener
    //
    override fun onScreenShotReceived(
        ssmph: SSMoviePlayerHelper,
        item: PlayItem,
        fileData: ByteArray,
    ) {
        setFirstFrameImage(fileData)
    }

    override fun onPrepareComplete(
        ssmph: SSMoviePlayerHelper,
        item: PlayItem,
        info: PlayerInfo,
        fromFirst: Boolean,
    ) {
    }

    override fun onPlayingInfo(
        ssmph: SSMoviePlayerHelper,
        item: PlayItem,
        info: PlayerInfo,
    ) {
        // The first-frame still is dropped once real frames are playing.
        if (info.isPlaying && info.currentPositionMills > 0) {
            setFirstFrameImage(null)
        }
    }

    override fun onPlayingComplete(
        ssmph: SSMoviePlayerHelper,
        item: PlayItem,
        info: PlayerInfo,
    ) {
    }

    override fun onPlayingError(
        ssmph: SSMoviePlayerHelper,
        item: PlayItem,
        info: PlayerInfo,
        what: Int,
        extra: Int,
    ) {
    }

    override fun onVideoSizeInfo(
        ssmph: SSMoviePlayerHelper,
        item: PlayItem,
        width: Int,
        height: Int,
    ) {
        moviePlayerVideoView?.setVideoSize(width, height)
    }

    /**
     * Runs after the fields above are initialized and makes this helper its own listener, so the
     * callbacks above handle events while it stays the listener.
     */
    init {
        listener = this
    }
}
