/*
 * Provides a form for trying out a coupon request. onCreate fills the fields from the
 * "sscoupon_settings" preferences, with fixed defaults on first run. The test button saves the
 * form through commit(), then copies the fields into an SSCouponRequestConfig. It shows the URL
 * parameters that config produces in a dialog, and starts the coupon dialog with the same config
 * once the user confirms. The lateinit view and preference fields are assigned only in onCreate,
 * so commit() and the click handler depend on it having run first.
 */
package kr.co.sysavan.sscoupon

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import kr.co.sysavan.sspatcher.SSUDID

class TestSSCouponActivity : Activity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.sscoupon_test_activity)

        etURL = this.findViewById(R.id.et_url) as EditText
        etAppId = this.findViewById(R.id.et_app_id) as EditText
        etDeviceId = this.findViewById(R.id.et_device_id) as EditText
        etPartner = this.findViewById(R.id.et_partner) as EditText
        etCouponCode = this.findViewById(R.id.et_coupon_code) as EditText
        spinAuto = this.findViewById(R.id.spin_view) as Spinner
        cbOverViewMode = this.findViewById(R.id.cb_overviewmode) as CheckBox
        cbOverWriteUserAgent = this.findViewById(R.id.cb_overwriteuseragent) as CheckBox

        preferences = this.getSharedPreferences("sscoupon_settings", Context.MODE_PRIVATE)
        etURL.setText(preferences.getString("url", "https://coupon.example/webview/v1/"))
        etAppId.setText(preferences.getString("app_id", "YOUR_APP_ID"))
        etDeviceId.setText(preferences.getString("device_id", SSUDID.getSSUDID(this)))
        etPartner.setText(preferences.getString("partner", "samplepartner"))
        etCouponCode.setText(preferences.getString("coupon_code", "A234B223C322D111"))
        // The spinner is restored by position, matching the selectedItemPosition that commit()
        // stores, while the request itself sends the selected item's text.
        spinAuto.setSelection(preferences.getInt("auto", 0))
        cbOverViewMode.isChecked = preferences.getBoolean("overviewmode", false)
        cbOverWriteUserAgent.isChecked = preferences.getBoolean("overwriteuseragent", false)


        findViewById<View>(R.id.btn_test).setOnClickListener {
            // Saving first means the values shown and sent here are also the ones restored on the
            // next launch.
            commit()

            val config = SSCouponRequestConfig()
            // When the activity was started with a data URI, that URI is handed to the config
            // before the form fields are set.
            intent?.data?.let {
                config.put(it)
            }
            config.setUrl(etURL.text.toString())
                    .setAppId(etAppId.text.toString())
                    .setDeviceId(etDeviceId.text.toString())
                    .setPublisher(etPartner.text.toString())

            val code = etCouponCode.text.toString()
            // An empty code field leaves the coupon_code key out entirely instead of sending an
            // empty value.
            if (code.length > 0) {
                config.put("coupon_code", code)
            }

            config.put("auto", spinAuto.selectedItem.toString())
            // Checkbox states are sent as the literal strings "true" or "false".
            config.put("overview", if (cbOverViewMode.isChecked) "true" else "false")
            config.put("overwriteuseragent", if (cbOverWriteUserAgent.isChecked) "true" else "false")

            val url = config.makeURLParameters(this)

            // Nothing is started unless "DO!" is pressed; dismissing the dialog only leaves the
            // settings saved.
            AlertDialog.Builder(this)
                    .setMessage(url)
                    .setPositiveButton("DO!", { dialogInterface, i ->
                            SSCouponManager.startSSCouponDialog(this, config)
                        }).show()

        }
    }

    lateinit var preferences: SharedPreferences

    lateinit var etURL: EditText
    lateinit var etAppId: EditText
    lateinit var etDeviceId: EditText
    lateinit var etPartner: EditText
    lateinit var etCouponCode: EditText
    lateinit var spinAuto: Spinner
    lateinit var cbOverViewMode: CheckBox
    lateinit var cbOverWriteUserAgent: CheckBox

    /**
     * Uses the same keys that onCreate reads back; apply() writes asynchronously, so the method
     * returns before the data reaches storage.
     */
    fun commit() {
        val editor = preferences.edit()
        editor.putString("url", etURL.text.toString())
        editor.putString("app_id", etAppId.text.toString())
        editor.putString("device_id", etDeviceId.text.toString())
        editor.putString("partner", etPartner.text.toString())
        editor.putString("coupon_code", etCouponCode.text.toString())
        editor.putInt("auto", spinAuto.selectedItemPosition)
        editor.putBoolean("overviewmode", cbOverViewMode.isChecked)
        editor.putBoolean("overwriteuseragent", cbOverWriteUserAgent.isChecked)
        editor.apply()
    }
}
