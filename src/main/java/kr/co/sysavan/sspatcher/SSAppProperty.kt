package kr.co.sysavan.sspatcher

import android.content.Context
import java.util.Locale

object SSAppProperty {
  private const val TAG = "sspatcher_ssappprop"
  private const val APP_PROP_PREF_NAME = "sspatcher_app_property"

  const val APP_PROPERTY_PAID_KEY = "paid_user"
  const val APP_PROPERTY_PAID_VALUE_FREE_USER = "free"
  const val APP_PROPERTY_PAID_VALUE_PAID_USER = "paid"

  const val APP_PROPERTY_SSIAP_PURCHASED_ITEM_IDS_KEY = "purchased_item_ids"

  interface SSAppPropertyOnChangeListener {
    /**
     * 앱 프로퍼티의 값이 바뀌었는지 알려주는 콜백 메소드
     *
     * @param context
     * @param key app property의 키값
     * @param newValue 새로운 app property 값 (null은 리턴될 수 없음)
     * @param oldValue 기존 app property 값 (null은 리턴될 수 없음)
     */
    fun onChangedSSAppPropertyValue(context: Context, key: String, newValue: String, oldValue: String)
  }

  /**
   * A HashSet holds each listener once, even if it is added twice.
   */
  private val listeners = HashSet<SSAppPropertyOnChangeListener>()

  @Synchronized fun addSSAppPropertyOnChangeListener(listener: SSAppPropertyOnChangeListener) {
    listeners.add(listener)
  }

  @Synchronized fun removeSSAppPropertyOnChangeListener(listener: SSAppPropertyOnChangeListener) {
    listeners.remove(listener)
  }

  /**
   * 별도 try-catch를 처리하지 않음. 알아서 해야 함.
   */
  @Synchronized private fun notifyChanged(context: Context, key: String, newValue: String, oldValue: String) {
    // Listeners run while the object lock is held. An exception from a listener reaches the
    // caller, after the value has already been stored.
    listeners.forEach {
      // Skipped when both are the same String object. Otherwise an empty new value (a removal) is
      // always reported, even if the old value was also empty.
      if (newValue !== oldValue) {
        // 빈 값(삭제)은 항상 알리고, 그 외에는 값이 달라졌을 때만 알린다.
        if (newValue.isEmpty() || newValue != oldValue) {
          it.onChangedSSAppPropertyValue(context, key, newValue, oldValue)
        }
      }
    }
  }

  @Synchronized fun clearAppProperty(context: Context) {
    val pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE)

    pref.all.forEach {
      try {
        // Entries that are not Strings throw on this cast and are skipped by the catch.
        val oldValue = it.value as String?
        if (oldValue != null) {
          // Listeners are told before the clear, with "" as the new value.
          notifyChanged(context, it.key, "", oldValue)
        }
      } catch (e: Exception) {
      }
    }

    val editor = pref.edit()
    editor.clear()
    editor.apply()
  }

  /**
   * 앱의 프로퍼티(사용자 정의 키,값)를 설정한다.
   *
   * @param key 정의한 키 (소문자로 변환된다.)
   * @param value 해당 키에 대한 값, null은 입력할 수 없다.
   */
  @JvmStatic @Synchronized
  fun setAppProperty(context: Context, key: String, value: String) {
    // Locale.US keeps the lowercased key the same on every device locale, so set and get always
    // find the same entry.
    val lowKey = key.lowercase(Locale.US)

    val pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE)

    // A missing key reads as "", so listeners see "" as the old value on the first set.
    val oldValue = pref.getString(lowKey, "") ?: ""

    val editor = pref.edit()
    editor.putString(lowKey, value)
    editor.apply()

    notifyChanged(context, lowKey, value, oldValue)

    SSLog.d(TAG, String.format("setAppProperty: %s=", lowKey) + value)
  }

  /**
   * 해당 키에 대한 값을 얻는다. 값이 없으면 빈 문자열이 반환된다.
   */
  @Synchronized fun getAppProperty(context: Context, key: String): String {
    val lowKey = key.lowercase(Locale.US)
    val pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE)
    return pref.getString(lowKey, "") ?: ""
  }

  /**
   * 해당 키에 대한 값을 얻고, 값이 없을 경우에는 defaultValue를 이용한다.
   */
  @JvmStatic @Synchronized fun getAppProperty(context: Context, key: String, defaultValue: String): String {
    val lowKey = key.lowercase(Locale.US)
    val pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE)
    return pref.getString(lowKey, defaultValue) ?: ""
  }

  @JvmStatic fun isPaidUser(c: Context): Boolean {
    // Case is ignored. A missing key reads as "", which counts as not paid.
    return APP_PROPERTY_PAID_VALUE_PAID_USER.equals(SSAppProperty.getAppProperty(c, SSAppProperty.APP_PROPERTY_PAID_KEY) ?: APP_PROPERTY_PAID_VALUE_FREE_USER, ignoreCase = true)
  }

}
