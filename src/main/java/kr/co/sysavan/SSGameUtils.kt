/*
 * Static helpers for time strings in yyyyMMddHHmmss form, network state, app and device info,
 * support e-mail, web pages and process exit. setApplication and setActivity fill the shared app
 * and act fields that later calls read, and those calls fall back to defaults or do nothing while
 * the fields are null. Network queries use SSPatcher's singleton, and the e-mail device info joins
 * that state with SSWebLog app info and SSGameContentProxy free space.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.SSUDID
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.ssutils.SSUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SSGameUtils {
	var app: Application? = null
	var act: Activity? = null

	//app(context) 설정
	@JvmStatic
	fun setApplication(application: Application) {
		app = application
		SSUtils.setApp(application)
	}

	//act(context) 설정
	@JvmStatic
	fun setActivity(activity: Activity) {
		act = activity
	}

	//기본 시간대의 UTC 기준 offset(초)
	@JvmStatic
	fun getTimeZoneOffsetInSec(): Int {
		val zone = TimeZone.getDefault()
		// rawOffset leaves out daylight saving, so UTC+9 gives 32400 whatever the season.
		return zone.rawOffset / 1000
	}

	//Local 시간을 기준으로 형식화 된 현재 시간
	@JvmStatic
	fun getLocalTimeWithDelta(dSecond: Int): String {
		// The 1000L makes the multiplication Long so large deltas don't overflow Int; -3600 gives
		// one hour earlier.
		val milliSeconds = System.currentTimeMillis() + dSecond * 1000L
		val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
		return simpleDateFormat.format(Date(milliSeconds))
	}

	@JvmStatic
	fun getTimeWithDelta(origin: String, dSecond: Int): String {

		val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
		try {
			val date = dateFormat.parse(origin)
			// "20160213143000" with 600 gives "20160213144000"; an unparsable origin returns "".
			val newMilliSeconds = date.time + dSecond * 1000L
			return dateFormat.format(Date(newMilliSeconds))
		} catch (e: ParseException) {
		}

		return ""
	}

	//1970년이후 흐르는 sec시간을 받아 날짜문자열로 변환하는 함수
	@JvmStatic
	fun convertTimeFrom1970Time(sec: Double): String {
		// Fractions below a millisecond are truncated by toLong.
		val milliSeconds = (sec * 1000).toLong()
		val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
		return simpleDateFormat.format(Date(milliSeconds))
	}

	//두 시간 스트링으로부터 지나간 시간을 계산. "20160213143000" "20160213144000" 을 받으면 600sec를 리턴한다.
	@JvmStatic
	fun getElapsedTimeInSec(prev: String, curr: String): Int {
		val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
		try {
			val date1 = dateFormat.parse(prev).time
			val date2 = dateFormat.parse(curr).time
			// Negative when curr is earlier; a parse failure returns 0, the same as equal times.
			return ((date2 - date1) / 1000).toInt()
		} catch (e: ParseException) {
		}

		return 0
	}

	//1970년이후 흐르는 시간
	@JvmStatic
	fun timeFrom1970(): Double {
		// The Long division drops the sub-second part before conversion, so the result is always a
		// whole number.
		return (System.currentTimeMillis() / 1000).toDouble()
	}

	@JvmStatic
	fun getNetworkState(): Int {
		val mode = SSPatcher.inst().getNetworkMode()
		// Airplane counts only while no network is available; otherwise it falls through and can
		// be reported as Wifi below.
		if (mode === SSPatcher.NetworkMode.Airplane && SSPatcher.inst().isNetworkAvailable() == false) {
			return SSGameNetworkState.SSGameNetworkStateAirplane.ordinal
		}

		if (mode === SSPatcher.NetworkMode.ThreeG) {
			return SSGameNetworkState.SSGameNetworkState3G.ordinal
		}

		if (mode === SSPatcher.NetworkMode.Wifi) {
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal
		}

		// Any other mode with a network available is reported as Wifi.
		if (SSPatcher.inst().isNetworkAvailable() == true) {
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal
		}

		// Results are enum ordinals: None 0, Airplane 1, Wifi 2, 3G 3.
		return SSGameNetworkState.SSGameNetworkStateNone.ordinal
	}

	@JvmStatic
	fun terminateApp() {
		act?.apply {
			moveTaskToBack(true)
			finish()
		}

		// The process is killed even when act is null.
		android.os.Process.killProcess(android.os.Process.myPid())
	}

	//app versionName 가져오기
	@JvmStatic
	fun getAppVersion(): String {
		try {
			val app = app
			if (app != null) {
				val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
				return packageInfo.versionName
			}
		} catch (e: Exception) {
		}

		// Returned when app is unset or the package lookup throws.
		return "0.0"
	}

	//고객센터용으로 email을 보내는 기능.
	@JvmStatic
	fun sendCSEmail(to: String, subject: String, body: String, withDeviceInfo: Boolean): Boolean {
		var to = to
		var subject = subject
		var body = body

		var ret = true

		// Empty address and subject are replaced with defaults.
		if (to.length == 0) {
			to = "support@mail.example"
		}

		if (subject.length == 0) {
			subject = appNameForEmail()
		}

		if (withDeviceInfo) {
			if (body.length == 0) {
				body = String.format("\n--------\n%s", deviceInfoForEmail())
			} else {
				body = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail())
			}
		}

		try {
			val email = Intent(Intent.ACTION_SEND)
			email.type = "message/rfc822"
			email.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
			email.putExtra(Intent.EXTRA_SUBJECT, subject)
			email.putExtra(Intent.EXTRA_TEXT, body)
			// ret turns false only if building or starting the intent throws; with act null
			// nothing starts and true is returned.
			act?.startActivity(email)
		} catch (e: Exception) {
			ret = false
		}

		return ret
	}

	@JvmStatic
	fun deviceInfoForEmail(): String {
		var network = ""

		val mode = SSPatcher.inst().getNetworkMode()
		// Other modes leave network as an empty string.
		if (mode === SSPatcher.NetworkMode.Airplane ||
				mode === SSPatcher.NetworkMode.None) {
			network = "NoNetwork"
		} else if (mode === SSPatcher.NetworkMode.ThreeG) {
			network = "3G/LTE"
		} else if (mode === SSPatcher.NetworkMode.Wifi) {
			network = "WiFi"
		}

		var info = SSWebLog.inst().appInfo
		val freeSpace = SSGameContentProxy.getFreeSpace()

		// Locale.US keeps the %d digits unlocalized.
		return String.format(
				Locale.US,
				"AppName: %s\n"+
						"Version: %s\n"+
						"Store: %s\n"+
						"Device: %s\n"+
						"OS: %s\n"+
						"OS Version: %s\n"+
						"Country: %s\n"+
						"NetworkState: %s\n"+
						"AvailableStorage: %d",
				appNameForEmail(),
				info.ver,
				"googlemarket",
				info.device,
				info.os,
				info.osVer,
				info.countryCode,
				network,
				freeSpace)
	}

	@JvmStatic
	fun appNameForEmail(): String {
		try {
			val app = app
			if (app != null) {
				return app.getString(app.applicationInfo.labelRes)
			}
		} catch (e: Exception) {
		}

		// Returned when app is unset or the label lookup throws.
		return "Example C/S"
	}

	@JvmStatic
	fun getDevice(): String {
		return Build.DEVICE
	}

	@JvmStatic
	fun getOSVersion(): String {
		return Build.VERSION.RELEASE
	}

	@JvmStatic
	fun getUniqueDeviceId(): String {
		val app = app
		if (app != null) {
			return SSUDID.getSSUDID(app.applicationContext)
		}

		return ""
	}

	@JvmStatic
	fun openWebPage(url: String?) {
		val i = Intent(Intent.ACTION_VIEW)
		i.data = Uri.parse(url)
		act?.startActivity(i)
	}

	@JvmStatic
	fun getIsTVMode(): Boolean {
		return SSUtils.isAndroidTVMode() == true
	}

	@JvmStatic
	fun getCountryCode(): String {
		val locale = Locale.getDefault()
		return locale.country
	}

	/**
	 * getNetworkState returns these ordinals, so reordering entries changes the numbers callers
	 * receive.
	 */
	enum class SSGameNetworkState {
		SSGameNetworkStateNone,		//네트웍 불가
		SSGameNetworkStateAirplane,	//비행기 모드(네트웍 불가능)
		SSGameNetworkStateWifi,		//wifi 모드(Live)
		SSGameNetworkState3G		//cellular 모드(Live)
	}
}
