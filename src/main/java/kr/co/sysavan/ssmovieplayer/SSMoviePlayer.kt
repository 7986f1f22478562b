/*
 * Wraps one MediaPlayer at a time, drawing its video onto a SurfaceView and reporting its state to
 * a single listener. Each prepare call drops the previous player, builds a new one, sets its data
 * source, and calls prepareAsync only once a valid surface exists; surfaceCreated retries when the
 * surface appears later. Calls to play, pause and seekTo made before preparation finishes are
 * queued and replayed in order on the main thread right after onPrepareComplete. While playing, a
 * Timer posts position updates every 500 ms through the shared main-looper handler. Callbacks from
 * a player that has since been replaced are mostly ignored by comparing identity with mediaPlayer.
 */
package kr.co.sysavan.ssmovieplayer

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.media.MediaPlayer.OnVideoSizeChangedListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SSMoviePlayer :
    SurfaceHolder.Callback,
    OnPreparedListener,
    OnCompletionListener,
    OnBufferingUpdateListener,
    OnErrorListener,
    OnVideoSizeChangedListener,
    OnInfoListener,
    OnSeekCompleteListener {

	companion object {
        private const val TAG = "SSMoviePlayer"

		/**
		 * Lives in the companion, so all instances share it, and each construction replaces it
		 * with a new handler on the main looper; every deferred step in this class runs on the
		 * main thread through it.
		 */
		lateinit var handler: Handler
	}

	init {
		handler = Handler(Looper.getMainLooper())
	}

	/**
	 * Snapshot handed to listeners; playHashId is the hashCode of the player it was built for, the
	 * same number prepare returns, so a listener can tell which request an event belongs to.
	 */
	class PlayerInfo {
		@JvmField
		var currentPositionMills = 0
		@JvmField
		var isPlaying = false
		@JvmField
		var totalDurationMills = 0
		@JvmField
		var playHashId = 0
	}

	interface OnSSMoviePlayerListener {
		fun onPrepareComplete(
            ssmp: SSMoviePlayer, info: PlayerInfo
        )

		/** 비디오 재생이 끝났을 때 호출된다.  */
		fun onPlayingComplete(
            ssmp: SSMoviePlayer, info: PlayerInfo
        )

		/** MediaPlayer 에서 재생 정보를 업데이트 할 때 호출된다. */
		fun onPlayingInfo(ssmp: SSMoviePlayer, info: PlayerInfo)

		/** MediaPlayer 에서 에러가 발생했을 때 호출된다.  */
		fun onErrorMediaPlayer(
            ssmp: SSMoviePlayer,
            info: PlayerInfo,
            what: Int,
            extra: Int,
        )

		/** 비디오 가로크기, 세로 크기를 사용자에게 전달하기 위해 호출된다.
		 * 보통 여기서 뷰의 사이즈를 비디오 사이즈에 맞게 조절한다. */
		 fun onVideoSizeChanged(
            ssmp: SSMoviePlayer,
            info: PlayerInfo,
            width: Int,
            height: Int,
        )
	}

	private var surfaceView: SurfaceView? = null

	@Volatile
    var isPrepared = false
		private set

	/**
	 * Set just before prepareAsync so each player is prepared at most once, even when both prepare
	 * and a posted surfaceCreated reach prepareInternal.
	 */
	@Volatile
    private var isCalledPrepare = false

	@Volatile
    private var isSurfaceCreated = false

	@Volatile
    var mediaPlayer: MediaPlayer? = null
		private set

	private var onSSMoviePlayerListener: OnSSMoviePlayerListener? = null

	/**
	 * Commands issued before preparation; cleared by removeMediaPlayer so they never carry over to
	 * the next source.
	 */
	private val runListOnPrepareComplete: ArrayList<Runnable> = ArrayList()

	private var timer: Timer? = Timer()

    var playerInfo: PlayerInfo? = null
        private set

	/**
	 * Set by onInfo when the current player reports rendering start; read by the four-second check
	 * in play.
	 */
	@Volatile
    private var isReceivedRenderStartInfo = false

	@Throws(Throwable::class)
	protected fun finalize() {
		removeMediaPlayer()
	}

	/**
	 * Computes isSurfaceCreated at once, because surfaceCreated does not fire again for a surface
	 * that already exists when the callback is added.
	 */
	fun setSurfaceView(sv: SurfaceView?) {
		if (surfaceView != null) {
			surfaceView!!.holder.removeCallback(this)
		}
		surfaceView = sv
		if (sv != null) {
			val holder = sv.holder
			holder.addCallback(this)
			isSurfaceCreated = holder.surface != null && holder.surface.isValid
		}
	}

	fun setOnSSMoviePlayerListener(listener: OnSSMoviePlayerListener) {
		onSSMoviePlayerListener = listener
	}

	fun reset() {
		removeMediaPlayer()
	}

	fun seekTo(mills: Int) {
		if (isPrepared) {
			val mp = mediaPlayer
			if (mp != null) {
				try {
					mp.seekTo(mills)
				} catch (e: Exception) {
					Log.e(TAG, "", e)
				}
			}
		} else {
			runListOnPrepareComplete.add(Runnable { seekTo(mills) })
		}
	}

	/**
	 * The timer is stopped only if the player was actually playing, but listeners get a fresh
	 * snapshot either way.
	 */
	fun pause() {
		if (isPrepared) {
			val mp = mediaPlayer
			if (mp != null) {
				if (mp.isPlaying) {
					try {
						mp.pause()
					} catch (e: Exception) {
						Log.e(TAG, "", e)
					}
					if (timer != null) {
						timer!!.cancel()
					}
					timer = null
				}
			}
			notifyPlayingInfo()
		} else {
			runListOnPrepareComplete.add(Runnable { pause() })
		}
	}

	/**
	 * Any previous timer is cancelled before a new one starts, so at most one 500 ms update loop
	 * runs per instance.
	 */
	fun play() {
		if (isPrepared) {
			val mp = mediaPlayer
			if (mp != null) {
				if (!mp.isPlaying) {
					try {
						mp.start()
					} catch (e: Exception) {
						Log.e(TAG, "", e)
					}
				}
			}
			notifyPlayingInfo()
			if (timer != null) {
				timer!!.cancel()
			}
			timer = Timer()
			if (timer != null) {
				timer!!.schedule(object : TimerTask() {
					override fun run() {
						// TimerTask runs on the Timer's own thread, so the update is posted to the
						// main thread before it touches listeners.
						handler.post { notifyPlayingInfo() }
					}
				}, 500, 500)
			}

			// 4초 뒤에도 렌더링이 시작되지 않았으면 해당 영상을 건너뛴다.
			val startedPlayer = mediaPlayer
			// Runs only if the same player is still current and playing. Example: at 4000 ms,
			// position 300 with no render-start info leads to pause and a completion report so the
			// listener moves on; position 900, or any position after render start, leaves playback
			// alone.
			handler.postDelayed({
				if ((startedPlayer != null && startedPlayer === mediaPlayer) && startedPlayer.isPlaying) {
					if ((startedPlayer.currentPosition < 700) && !isReceivedRenderStartInfo) {
						Log.e(TAG, "MediaPlayer Bug!!! Skip Movie")
						try {
							pause()
							onCompletion(startedPlayer)
						} catch (e: Exception) {
							Log.e(TAG, "", e)
						}
					}
				}
			}, 4000)
		} else {
			runListOnPrepareComplete.add(Runnable { play() })
		}
	}

	/**
	 * Only the isPlaying read is wrapped in try, so position and duration are copied before any
	 * failure there.
	 */
	private fun refreshPlayerInfo() {
		val mp = mediaPlayer
		if (mp != null && playerInfo != null) {
			playerInfo!!.currentPositionMills = mp.currentPosition
			playerInfo!!.totalDurationMills = mp.duration
			try {
				playerInfo!!.isPlaying = mp.isPlaying
			} catch (e: Exception) {
				Log.e(TAG, "", e)
			}
		}
	}

	internal fun notifyPlayingInfo() {
		refreshPlayerInfo()
		if (playerInfo != null) {
			if (onSSMoviePlayerListener != null) {
				onSSMoviePlayerListener!!.onPlayingInfo(this, playerInfo!!)
			}
		}
	}

	/**
	 * Resets every flag and the command queue as well as the player, so the next prepare starts
	 * from a clean state.
	 */
	private fun removeMediaPlayer() {
		if (timer != null) {
			timer!!.cancel()
		}
		timer = null
		val mp = mediaPlayer
		if (mp != null) {
			Log.i(
				TAG,
				String.format(Locale.US, "removeMediaPlayer() hash: %d", mediaPlayer.hashCode())
			)
			mp.setVolume(0f, 0f)
			mp.stop()
			mp.release()
			mp.setOnBufferingUpdateListener(null)
			mp.setOnCompletionListener(null)
			mp.setOnErrorListener(null)
			mp.setOnInfoListener(null)
			mp.setOnPreparedListener(null)
			mp.setOnSeekCompleteListener(null)
			mp.setOnVideoSizeChangedListener(null)
		}
		mediaPlayer = null
		playerInfo = null
		runListOnPrepareComplete.clear()
		isCalledPrepare = false
		isPrepared = false
		isReceivedRenderStartInfo = false
	}

	/**
	 * The request id is the new player's hashCode; this instance is registered for all seven
	 * player callbacks.
	 */
	private fun createMediaPlayer(): Int {
		removeMediaPlayer()
		mediaPlayer = MediaPlayer()
		playerInfo =
			PlayerInfo().apply {
				playHashId = mediaPlayer.hashCode()
			}
		Log.i(
			TAG, String.format(
				Locale.US, "createMediaPlayer hash : %d", mediaPlayer.hashCode()
			)
		)
		mediaPlayer?.apply {
			setOnBufferingUpdateListener(this@SSMoviePlayer)
			setOnCompletionListener(this@SSMoviePlayer)
			setOnErrorListener(this@SSMoviePlayer)
			setOnInfoListener(this@SSMoviePlayer)
			setOnPreparedListener(this@SSMoviePlayer)
			setOnSeekCompleteListener(this@SSMoviePlayer)
			setOnVideoSizeChangedListener(this@SSMoviePlayer)
		}
		return playerInfo?.playHashId ?: -1
	}

	/**
	 * Needs a valid surface, a SurfaceView and no earlier prepareAsync on this player; otherwise
	 * it does nothing and surfaceCreated calls it again later.
	 */
	private fun prepareInternal() {
		if (isSurfaceCreated && !isCalledPrepare) {
			if (surfaceView != null) {
				mediaPlayer?.apply {
					isCalledPrepare = true
					setDisplay(surfaceView!!.holder)
					prepareAsync()
				}
			}
		}
	}

	/**
	 * 리소스의 영상을 데이터로 설정하고 준비를 요청한다. 준비가 끝나면 onPrepareComplete() 로 알린다.
	 *
	 * @param context
	 * @param moviePathId
	 * @return 요청 아이디, 실패하면 0
	 */
	fun prepare(context: Context, moviePathId: Int): Int {
		var requestId = createMediaPlayer()
        try {
			// The descriptor is closed right after setDataSource, once the player has been given
			// its offset and length.
			val afd = context.resources.openRawResourceFd(moviePathId)
			mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
			afd.close()
            prepareInternal()
        } catch (e: Exception) {
            e.printStackTrace()
            requestId = 0
        }
		return requestId
	}

	/**
	 * 파일 디스크립터를 데이터로 설정하고 준비를 요청한다. 준비가 끝나면 onPrepareComplete() 로 알린다.
	 *
	 * @param assetFd
	 * @return 요청 아이디, 실패하면 0
	 */
    fun prepare(assetFd: AssetFileDescriptor): Int {
		// The caller's descriptor is not closed here; the caller keeps ownership of it.
		var requestId = createMediaPlayer()
        try {
			mediaPlayer?.setDataSource(assetFd.fileDescriptor, assetFd.startOffset, assetFd.length)
            prepareInternal()
        } catch (e: Exception) {
            e.printStackTrace()
            requestId = 0
        }
		return requestId
	}

	/**
	 * 경로의 영상을 데이터로 설정하고 준비를 요청한다. 준비가 끝나면 onPrepareComplete() 로 알린다.
	 *
	 * @param requestPath
	 * @return 요청 아이디, 실패하면 0
	 */
	fun prepare(requestPath: String?): Int {
		var requestId = createMediaPlayer()
        try {
			mediaPlayer?.setDataSource(requestPath)
            prepareInternal()
        } catch (e: Exception) {
            e.printStackTrace()
            requestId = 0
        }
		return requestId
	}

	override fun surfaceCreated(holder: SurfaceHolder) {
		Log.i(TAG, "surfaceCreated()")
		if (holder.surface == null) {
			Log.e(TAG, "surfaceCreated() - holder.getSurface() returned null.")
			return
		}
		val invalidSurface = !holder.surface.isValid
		Log.i(TAG, "surfaceCreated() - invalidSurface = $invalidSurface")
		if (invalidSurface) {
			return
		}
		isSurfaceCreated = true
		// A player prepared on an earlier surface is shown on this new one.
		if (isCalledPrepare) mediaPlayer?.setDisplay(holder)
		// Posted rather than called directly, so preparation starts on the main thread after this
		// callback returns.
		handler.post { prepareInternal() }
	}

	override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
		Log.i(TAG, String.format(Locale.US, "surfaceChanged(%d,%d,%d)", format, width, height))
	}

	/**
	 * Only the flag is cleared; the player is kept, and a later surfaceCreated attaches it to the
	 * new surface.
	 */
	override fun surfaceDestroyed(holder: SurfaceHolder) {
		Log.i(TAG, "surfaceDestoryed()")
		isSurfaceCreated = false
	}

	/**
	 * Identity is checked again inside the post because a new prepare may have replaced the player
	 * before the posted block runs.
	 */
	override fun onPrepared(mp: MediaPlayer) {
		Log.i(TAG, String.format("onPrepared()"))
		if (mp === mediaPlayer) {
			// 메인 스레드에서 처리한다.
			handler.post {
				if (mp === mediaPlayer) {
					// Check MediaPlayer Validation
					isPrepared = true
					refreshPlayerInfo()
					if (playerInfo != null) {
						if (onSSMoviePlayerListener != null) {
							onSSMoviePlayerListener!!.onPrepareComplete(
								this@SSMoviePlayer,
								playerInfo!!
							)
						}
					}
					// The queue is copied and cleared before running, so commands that call reset
					// or add entries while running don't disturb the loop.
					val runs = ArrayList(runListOnPrepareComplete)
					runListOnPrepareComplete.clear()
					for (r in runs) {
						r.run()
					}
				}
			}
		}
	}

	/**
	 * Reached from the player itself or from the four-second check in play; an empty PlayerInfo
	 * stands in when none exists.
	 */
	override fun onCompletion(mp: MediaPlayer) {
		Log.i(TAG, String.format(Locale.US, "onCompletion() hash: %d", mp.hashCode()))
		if (mp === mediaPlayer) {
			refreshPlayerInfo()
			if (onSSMoviePlayerListener != null) {
				onSSMoviePlayerListener!!.onPlayingComplete(
					this@SSMoviePlayer, playerInfo ?: PlayerInfo()
				)
			}
		}
	}

	override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
		// Do Nothing
	}

	/**
	 * Checks only that some player exists, not which one, and calls the listener on the thread the
	 * callback arrives on.
	 */
	override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
		Log.d(TAG, String.format(Locale.US, "onVideoSizeChanged(%d,%d)", width, height))
		if (mediaPlayer != null) {
			if (onSSMoviePlayerListener != null) {
				onSSMoviePlayerListener!!.onVideoSizeChanged(
					this@SSMoviePlayer, playerInfo ?: PlayerInfo(), width, height
				)
			}
		}
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not follow it with
	 * onCompletion; what == -38 is swallowed without notifying the listener.
	 */
	override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
		Log.e(TAG, String.format(Locale.US, "onError(%d,%d)", what, extra))
		if (mp === mediaPlayer) {
			// -38 에러는 에러로 처리하지 않는다.
			if (what == -38) {
				return true
			}
			handler.post {
				if (onSSMoviePlayerListener != null) {
					onSSMoviePlayerListener!!.onErrorMediaPlayer(
						this@SSMoviePlayer, playerInfo ?: PlayerInfo(), what, extra
					)
				}
			}
		}
		return true
	}

	/**
	 * Not identity-checked; any seek completion triggers a snapshot update on the main thread.
	 */
	override fun onSeekComplete(mp: MediaPlayer) {
		Log.i(TAG, "onSeekComplete " + mp.hashCode() + " " + mp.currentPosition)

		handler.post { notifyPlayingInfo() }
	}

	override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
		Log.i(TAG, String.format(Locale.US, "onInfo(%d,%d)", what, extra))

		// LG 기기에서 (1, 9210) 정보가 오면 재생을 멈추고 에러로 알린다.
		if (Build.MODEL.startsWith("LG")) {
			if (what == MediaPlayer.MEDIA_INFO_UNKNOWN && extra == 9210) {
				handler.post {
					pause()
					if (onSSMoviePlayerListener != null) {
						onSSMoviePlayerListener!!.onErrorMediaPlayer(
							this@SSMoviePlayer, playerInfo ?: PlayerInfo(), 1, 9210
						)
					}
				}
			}
		}
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			if (mp === mediaPlayer) {
				isReceivedRenderStartInfo = true
			}
		}
		// Returning false leaves the info unhandled as far as MediaPlayer is concerned.
		return false
	}
}
