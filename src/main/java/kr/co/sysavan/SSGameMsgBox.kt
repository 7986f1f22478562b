/*
 * Shows Android alert dialogs and text-input dialogs and reports the chosen button back through
 * the external (JNI) result functions. showMsgBox and showMsgInputBox drop a request whose title,
 * message and tag repeat the last one; otherwise they post a ShowMsgBox message to the handler.
 * The handler then runs showInternal, which builds the dialog from the labels gathered by addBtn.
 * Each button press or cancel posts a MsgBoxMessage to the same handler, and msgBoxMessageInternal
 * passes the result to the queue runner, which calls the external function and clears the
 * duplicate guard. setActivity must run before any dialog is shown, and setQueueMessage before any
 * result can be delivered.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.widget.EditText
import java.util.Locale
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssgamelib.R

object SSGameMsgBox {
    /**
     * Ordinals double as Message.what values and are mapped back with values()[what], so both
     * directions stay in step as long as only this object builds the messages.
     */
    enum class Msg {
        ShowMsgBox,
        MsgBoxMessage
    }

    interface SSGameMsgBoxQueueMessage : CommonGLQueueMessage

    /**
     * Context for every dialog; stays null until setActivity, and showInternal cannot build a
     * dialog without it.
     */
    private var act: Activity? = null
    /**
     * While this is null, msgBoxMessageInternal does nothing, so button results are silently
     * dropped and prevData is never cleared.
     */
    private var queueMessage: CommonGLQueueMessage? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that first initialises this
     * object, so that thread must have a Looper (normally the UI thread) for dialogs to be built
     * there.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A what outside the enum's range would throw an index exception here.
            when (Msg.values()[msg.what]) {
                Msg.ShowMsgBox -> {
                    showInternal(msg.data)
                }
                Msg.MsgBoxMessage -> {
                    msgBoxMessageInternal(msg.data)
                }
            }
        }
    }
    /**
     * Button labels shared by every show call; the list is not cleared after a dialog is built, so
     * labels carry over until reset is called.
     */
    private var arrBtns = ArrayList<String>()
    /**
     * Key of the last accepted request; reset to empty once a result is delivered, so an identical
     * request can be shown again afterwards.
     */
    private var prevData = ""

    /**
     * Receives the request's seqId and the button index: 0 to 2 by position, or 99 for cancel.
     */
    @JvmStatic
    external fun onSSGameMsgBoxResult(seqId: Int, idx: Int)

    @JvmStatic
    external fun onSSGameMsgInputBoxResult(seqId: Int, idx: Int, input: String?)

    @JvmStatic
    fun setActivity(act: Activity) {
        SSGameMsgBox.act = act
    }

    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        queueMessage = q
    }

    @JvmStatic
    fun reset() {
        arrBtns = ArrayList()
    }

    // This function should be called before call showMsgBox
    @JvmStatic
    fun addBtn(btn: String) {
        // The list size picks the layout in showInternal: only 1, 2 or 3 labels produce buttons.
        arrBtns.add(btn)
    }

    @JvmStatic
    fun msgBoxMessageInternal(b: Bundle) {
        if (queueMessage != null) {
            // The external callback runs from the queue runner rather than directly on the handler
            // thread.
            queueMessage?.run(object : Runnable {
                override fun run() {
                    // The type stored in the result bundle, not the current state, decides which
                    // external function is called; inputbox results always carry an input string,
                    // "" on cancel.
                    if (b.getString("type") == "inputbox") {
                        onSSGameMsgInputBoxResult(
                                b.getInt("seqid"),
                                b.getInt("idx"),
                                b.getString("input")
                        )
                    } else {
                        onSSGameMsgBoxResult(
                                b.getInt("seqid"),
                                b.getInt("idx")
                        )
                    }
                    // Cleared only when the queued runnable actually runs, so a matching request
                    // that arrives before then is still dropped.
                    prevData = ""
                }
            })
        }
    }

    @JvmStatic
    fun showInternal(b: Bundle) {
        val title = b.getString("title")
        val msg = b.getString("msg")
        val type = b.getString("type")
        val seqId = b.getInt("seqid")
        // Title and message come from the bundle built by showMsgBox or showMsgInputBox; act must
        // already be set.
        val builder = AlertDialog.Builder(act)
        builder.setTitle(title)
        builder.setMessage(msg)
        var edInputBox: EditText? = null
        if (type == "inputbox") {
            // The cast fails if act is null, so input boxes also depend on setActivity having run.
            val inflater = act?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.msginputbox, null)
            builder.setView(dialogView)
            edInputBox = dialogView.findViewById<EditText>(R.id.editTextDialogUserInput)
        }

        // Cancel event
        val finalEdInputBox = edInputBox
        // Cancel covers back press or touching outside; it reports idx 99 so it cannot collide
        // with a button index.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                val message = Message()
                message.what = Msg.MsgBoxMessage.ordinal
                val b = Bundle()
                b.putInt("idx", 99) // Cancel message
                b.putString("type", type)
                b.putInt("seqid", seqId)
                if (finalEdInputBox != null) {
                    // An empty string keeps the input argument non-null for the inputbox callback
                    // even on cancel.
                    b.putString("input", "")
                }
                message.data = b
                handler.sendMessage(message)
            }
        })
        // With 0 or more than 3 labels no button is added, and the dialog can only be closed by
        // cancelling.
        when (arrBtns.size) {
            1 -> {
                builder.setPositiveButton(arrBtns[0], object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        // One-button dialogs always report idx 0, whatever value i holds.
                        b.putInt("idx", 0) // Positive button
                        b.putInt("seqid", seqId)
                        if (finalEdInputBox != null) {
                            b.putString("input", finalEdInputBox.text.toString())
                        }
                        message.data = b
                        handler.sendMessage(message)
                    }
                })
            }
            2 -> {
                // Both listeners share one mapping on the which value: BUTTON_POSITIVE gives 0
                // (first label), BUTTON_NEGATIVE gives 1 (second label). If neither matched, idx
                // would be missing and getInt would read it as 0.
                builder.setPositiveButton(arrBtns[0], object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            b.putInt("idx", 0) // Positive button
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                            b.putInt("idx", 1) // Negative button
                        }
                        if (finalEdInputBox != null) {
                            b.putString("input", finalEdInputBox.text.toString())
                        }
                        b.putInt("seqid", seqId)
                        message.data = b
                        handler.sendMessage(message)
                    }
                })
                builder.setNegativeButton(arrBtns[1], object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            b.putInt("idx", 0) // Positive button
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                            b.putInt("idx", 1) // Negative button
                        }
                        if (finalEdInputBox != null) {
                            b.putString("input", finalEdInputBox.text.toString())
                        }
                        b.putInt("seqid", seqId)
                        message.data = b
                        handler.sendMessage(message)
                    }
                })
            }
            3 -> {
                // Index follows label order: positive uses arrBtns[0] and gives 0, neutral uses
                // arrBtns[1] and gives 1, negative uses arrBtns[2] and gives 2.
                builder.setPositiveButton(arrBtns[0], object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            b.putInt("idx", 0) // Positive button
                        } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                            b.putInt("idx", 1) // Neutral button
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                            b.putInt("idx", 2) // Negative button
                        }
                        b.putInt("seqid", seqId)
                        if (finalEdInputBox != null) {
                            b.putString("input", finalEdInputBox.text.toString())
                        }
                        message.data = b
                        handler.sendMessage(message)
                    }
                })
                builder.setNeutralButton(arrBtns[1], object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            b.putInt("idx", 0) // Positive button
                        } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                            b.putInt("idx", 1) // Neutral button
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                            b.putInt("idx", 2) // Negative button
                        }
                        b.putInt("seqid", seqId)
                        if (finalEdInputBox != null) {
                            b.putString("input", finalEdInputBox.text.toString())
                        }
                        message.data = b
                        handler.sendMessage(message)
                    }
                })
                builder.setNegativeButton(arrBtns[2], object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val message = Message()
                        message.what = Msg.MsgBoxMessage.ordinal
                        val b = Bundle()
                        b.putString("type", type)
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            b.putInt("idx", 0) // Positive button
                        } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                            b.putInt("idx", 1) // Neutral button
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                            b.putInt("idx", 2) // Negative button
                        }
                        b.putInt("seqid", seqId)
                        if (finalEdInputBox != null) {
                            b.putString("input", finalEdInputBox.text.toString())
                        }
                        message.data = b
                        handler.sendMessage(message)
                    }
                })
            }
        }
        // Runs on the handler's thread, so that thread must be able to show UI.
        builder.show()
    }

    @JvmStatic
    fun showMsgBox(title: String, msg: String, seqId: Int, tag: Int) {
        // 중복 메세지 방지
        val prev: String = prevData
        // The key is, for example, "Notice_Hi_3" for title "Notice", msg "Hi", tag 3; seqId is not
        // part of it, so requests that differ only in seqId count as duplicates.
        val data: String = java.lang.String.format(
                Locale.US,
                "%s_%s_%d",
                title, msg, tag
        )
        prevData = data
        // The match ignores case. A dropped request never shows a dialog, so no result callback
        // ever arrives for its seqId.
        if (data.equals(prev, ignoreCase = true)) {
            return
        }
        val message = Message()
        message.what = Msg.ShowMsgBox.ordinal
        val b = Bundle()
        b.putString("title", title)
        b.putString("msg", msg)
        b.putString("type", "msgbox")
        b.putInt("seqid", seqId)
        message.data = b
        handler.sendMessage(message)
    }

    @JvmStatic
    fun showMsgInputBox(title: String, msg: String, seqId: Int, tag: Int) {
        // 중복 메세지 방지
        val prev: String = prevData
        // The key leaves out the type, so a message box and an input box with the same title, msg
        // and tag block each other.
        val data: String = java.lang.String.format(
                Locale.US,
                "%s_%s_%d",
                title, msg, tag
        )
        prevData = data
        if (data.equals(prev, ignoreCase = true)) {
            return
        }
        val message = Message()
        // Uses the same what as showMsgBox; only the "inputbox" type makes showInternal add the
        // text field.
        message.what = Msg.ShowMsgBox.ordinal
        val b = Bundle()
        b.putString("title", title)
        b.putString("msg", msg)
        b.putString("type", "inputbox")
        b.putInt("seqid", seqId)
        message.data = b
        handler.sendMessage(message)
    }
}
