/*
 * Provides a test screen for editing board connection settings, saving them in private shared
 * preferences, and building an SSBoardRequestConfig from them. onCreate loads the saved values
 * into the form, or defaults when none are stored. The test button first saves the current form
 * through commit. It then merges any deep-link data from the launching intent into a new config
 * and applies the form values to that config. The resulting URL parameters appear in a dialog, and
 * confirming it passes the same config to SSBoardManager.startSSBoardDialog.
 */
package kr.co.sysavan.ssboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import kr.co.sysavan.sspatcher.SSUDID

class TestSSBoardActivity : Activity() {

    lateinit var etUrl: EditText
    lateinit var etAppId: EditText
    lateinit var etPlayerKey: EditText
    lateinit var etBoardset: EditText
    lateinit var etBoard: EditText
    lateinit var etBoardTitle: EditText
    lateinit var cbOverViewMode: CheckBox
    lateinit var cbOverWriteUserAgent: CheckBox

    private lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ssboard_test_activity)

        etUrl = findViewById(R.id.et_url)
        etAppId = findViewById(R.id.et_app_id)
        etPlayerKey = findViewById(R.id.et_player_key)
        etBoardset = findViewById(R.id.et_board_set)
        etBoard = findViewById(R.id.et_board)
        etBoardTitle = findViewById(R.id.et_board_title)
        cbOverViewMode = findViewById(R.id.cb_overviewmode)
        cbOverWriteUserAgent = findViewById(R.id.cb_overwriteuseragent)

        // The click handler calls commit, which uses this field, so it must be assigned before the
        // listener can fire.
        preferences = getSharedPreferences("ssboard_settings", Context.MODE_PRIVATE)
        etUrl.setText(preferences.getString("url", "https://forum.example/"))
        etAppId.setText(preferences.getString("app_id", "YOUR_APP_ID"))
        // The device's SSUDID is used only when no player key has been saved yet.
        etPlayerKey.setText(preferences.getString("player_key", SSUDID.getSSUDID(this)))
        etBoardset.setText(preferences.getString("board_set", "jellyking"))
        etBoard.setText(preferences.getString("board", "hellgate2"))
        etBoardTitle.setText(preferences.getString("board_title", "HELLGATE-2"))
        cbOverViewMode.isChecked = preferences.getBoolean("overviewmode", false)
        cbOverWriteUserAgent.isChecked = preferences.getBoolean("overwriteuseragent", false)


        findViewById<View>(R.id.btn_test).setOnClickListener {
            // The form is saved before the dialog opens, so the values persist even if the dialog
            // is dismissed.
            commit()
            val config = SSBoardRequestConfig()
            // 딥링크로 넘어온 경우
            val intent = intent
            if (intent != null && intent.data != null) {
                val data = intent.data
                // Deep-link data is put into the config before the form values are applied.
                config.put(data!!)
            }

            config.setUrl(etUrl.text.toString().trimEnd('/'))
                .setBoardsetUid(etBoardset.text.toString())
                .setBoardUid(etBoard.text.toString())
                .setAppId(etAppId.text.toString())
                .setPlayerKey(etPlayerKey.text.toString())
                .setBoardTitle(etBoardTitle.text.toString())
            // Both checkboxes are stored as the strings "true" or "false". The negated condition
            // on the next line still maps checked to "true".
            config.put("overview", if (cbOverViewMode.isChecked) "true" else "false")
            config.put("overwriteuseragent", if (!cbOverWriteUserAgent.isChecked) "false" else "true")
            // The URL is only shown in the dialog, while the config itself is what the positive
            // button hands on.
            val url = config.makeURLParameters(this)
            val dialog = AlertDialog.Builder(this@TestSSBoardActivity).setMessage(url)
                .setPositiveButton("DO!") { dialog, which ->
                    SSBoardManager.startSSBoardDialog(this@TestSSBoardActivity, config)
                }
            dialog.show()
        }
    }

    /**
     * Writes each field under the key that onCreate reads. apply saves asynchronously.
     */
    internal fun commit() {
        val editor = preferences.edit()
        editor.putString("url", etUrl.text.toString())
        editor.putString("app_id", etAppId.text.toString())
        editor.putString("player_key", etPlayerKey.text.toString())
        editor.putString("board_set", etBoardset.text.toString())
        editor.putString("board", etBoard.text.toString())
        editor.putString("board_title", etBoardTitle.text.toString())
        editor.putBoolean("overviewmode", cbOverViewMode.isChecked)
        editor.putBoolean("overwriteuseragent", cbOverWriteUserAgent.isChecked)
        editor.apply()
    }
}
