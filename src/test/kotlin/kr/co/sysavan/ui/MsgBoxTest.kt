/*
 * Checks the native message and input boxes. show() resets SSGameMsgBox, adds the given buttons in
 * order, opens a box with a sequence id, idles and returns the latest AlertDialog. answer() waits
 * for the result callback on the GLThread. Each result pairs the sequence id with the pressed
 * button's index, or with 99 when the box is cancelled; input boxes append the typed text.
 */
package kr.co.sysavan.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGameMsgBox
import kr.co.sysavan.ssgamelib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MsgBoxTest {
    @Before
    fun start() {
        NativeRecorder.clear()
        Start.launch()
    }

    private fun show(title: String, seqId: Int, vararg buttons: String, input: Boolean = false): AlertDialog {
        SSGameMsgBox.reset()
        buttons.forEach { SSGameMsgBox.addBtn(it) }
        if (input) SSGameMsgBox.showMsgInputBox(title, "msg", seqId, 1) else SSGameMsgBox.showMsgBox(title, "msg", seqId, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(name: String): List<Any?> = NativeRecorder.await(name, 5_000)!!.also { assertEquals("GLThread", it.thread) }.args

    @Test
    fun messageBoxAnswerReachesNativeSide() {
        val dlg = show("hello", 7, "OK")
        assertEquals("hello", shadowOf(dlg).title)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf<Any>(7, 0), answer("onSSGameMsgBoxResult"))
    }

    @Test
    fun inputBoxSendsTheTextOrEmptyOnCancel() {
        // With OK and Cancel, the second button sits on BUTTON_NEGATIVE, and its index 1 comes
        // back with the typed text.
        var dlg = show("name?", 3, "OK", "Cancel", input = true)
        dlg.findViewById<EditText>(R.id.editTextDialogUserInput).setText("kim")
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf<Any>(3, 1, "kim"), answer("onSSGameMsgInputBoxResult"))

        NativeRecorder.clear()
        dlg = show("name again?", 4, "OK", input = true)
        // Cancelling sends index 99 and an empty string in place of the text.
        dlg.cancel()
        assertEquals(listOf<Any>(4, 99, ""), answer("onSSGameMsgInputBoxResult"))
    }

    @Test
    fun buttonCountGivesDialogButtonsAndIndexes() {
        // Three buttons map A, B and C to positive, neutral and negative, so pressing negative
        // reports index 2.
        val three = show("three", 1, "A", "B", "C")
        assertEquals("B", three.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        three.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf<Any>(1, 2), answer("onSSGameMsgBoxResult"))

        NativeRecorder.clear()
        // With four buttons, none of the three dialog buttons is shown, and cancelling still
        // reports 99.
        val none = show("four", 2, "A", "B", "C", "D")
        for (b in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)) {
            assertEquals(View.GONE, none.getButton(b).visibility)
        }
        none.cancel()
        assertEquals(listOf<Any>(2, 99), answer("onSSGameMsgBoxResult"))
    }

    @Test
    fun repeatOfTheOpenBoxIsIgnoredUntilAnswered() {
        // While the first box is open, a second show with the same title in different case returns
        // the same dialog, and its sequence id 2 never gets a result. Once the first box is
        // answered, the same title opens a new dialog.
        val first = show("Same", 1, "OK")
        assertSame(first, show("SAME", 2, "OK"))
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf<Any>(1, 0), answer("onSSGameMsgBoxResult"))
        val again = show("Same", 3, "OK")
        assertNotSame(first, again)
        assertFalse(NativeRecorder.calls("onSSGameMsgBoxResult").any { it.args[0] == 2 })
    }
}
