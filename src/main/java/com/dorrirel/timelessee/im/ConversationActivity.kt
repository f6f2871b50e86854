/*
 * Hosts a private chat screen whose peer id and title come from query parameters of the launching
 * intent's data URI. While the screen is resumed, it clears that peer's notifications and
 * publishes the peer id as the application's current IM target. Pausing resets the target to null.
 * The title bar's right button looks up the peer's blacklist status and then opens a bottom sheet
 * for toggling the blacklist or clearing the chat history. Each action runs through the RongIM SDK
 * behind a wait dialog.
 */
package com.dorrirel.timelessee.im

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.Application
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.createDialog
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import io.rong.eventbus.EventBus
import io.rong.imkit.RongIM
import io.rong.imkit.model.Event
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class ConversationActivity  : BaseActivity() {
    /**
     * This is null when the URI has no targetId parameter, and it is passed unchanged to every SDK
     * call below.
     */
    var targetId: String? = null
    private var targetName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_conversation)
        // Falls back to a default title when the URI has no title parameter.
        targetName = intent.data.getQueryParameter("title") ?: "聊天"
        targetId = intent.data.getQueryParameter("targetId")
        setTitle(targetName ?: "聊天", true, null, R.drawable.titlebar_more)
    }

    override fun onResume() {
        // Removes pending notifications for this peer, then marks it as the active conversation
        // until onPause clears the mark.
        Application.application.clearImNotification(targetId)
        Application.application.currentImTargetId = targetId
        super.onResume()
    }

    override fun onPause() {
        Application.application.currentImTargetId = null
        super.onPause()
    }

    /**
     * The blacklist status is fetched before the sheet opens so the action button can be labelled
     * add or remove.
     */
    override fun doRight() {
        val dialog = Dialogs.showWait(this)
        RongIM.getInstance().getBlacklistStatus(targetId, object : RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
            override fun onSuccess(status: RongIMClient.BlacklistStatus?) {
                // A null status counts as not blacklisted, so the sheet then offers to add the
                // peer.
                val blacklist = status ?: RongIMClient.BlacklistStatus.NOT_IN_BLACK_LIST
                val isBlackList = blacklist == RongIMClient.BlacklistStatus.IN_BLACK_LIST
                dialog.dismiss()
                createBottomDialog(this@ConversationActivity, R.layout.dialog_im_blacklist, object : OnSettingDialogListener {
                    override fun onSettingDialog(dialog: Dialog, contentView: View) {
                        if (isBlackList) contentView.set_text(R.id.action, "移除黑名单")
                        else contentView.set_text(R.id.action, "加入黑名单")
                    }
                }, intArrayOf(R.id.action, R.id.clear, R.id.cancel), object: OnDialogItemClickedListener {
                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                        // Cancel matches no branch, so it only closes the sheet; every button
                        // dismisses the sheet after its action starts.
                        when (clickedView.id) {
                            R.id.action -> doBlacklist(isBlackList)
                            R.id.clear -> clearMessage()
                        }
                        dialog.dismiss()
                    }
                }).show()
            }

            // If the status lookup fails, no sheet appears and the user sees only an error toast.
            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                toastex(this@ConversationActivity, "加载数据错误！")
                dialog.dismiss()
            }
        })
    }

    fun doBlacklist(isBlackList: Boolean) {
        // Removing the peer from the blacklist runs at once, while adding the peer needs
        // confirmation first.
        if (isBlackList) setBlack(false)
        else createDialog(this, R.layout.dialog_confirm, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                contentView.set_text(R.id.message, "您确定要将${targetName}加入黑名单么？")
                contentView.set_text(R.id.title, "加入黑名单")
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object: OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                // Either button closes the confirm dialog; only OK proceeds to the SDK call.
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    setBlack(true)
                }
            }
        }).show()
    }

    fun clearMessage() {
        createDialog(this, R.layout.dialog_confirm, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                contentView.set_text(R.id.message, "您确定要清除与${targetName}的所有聊天记录吗？")
                contentView.set_text(R.id.title, "清除聊天记录")
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object: OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    // This wait dialog shadows the confirm dialog's parameter, and both result
                    // callbacks dismiss it.
                    val dialog = Dialogs.showWait(this@ConversationActivity)
                    RongIMClient.getInstance().clearMessages(Conversation.ConversationType.PRIVATE, targetId, object : RongIMClient.ResultCallback<Boolean>() {
                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            toastex(this@ConversationActivity, "清除聊天记录失败！")
                            dialog.dismiss()
                        }

                        override fun onSuccess(result: Boolean?) {
                            // Posts a MessagesClearEvent on the RongIM event bus so that
                            // subscribers to that event learn this private conversation was
                            // cleared.
                            EventBus.getDefault().post(Event.MessagesClearEvent(Conversation.ConversationType.PRIVATE, targetId))
                            toastex(this@ConversationActivity, "清除聊天记录成功！")
                            dialog.dismiss()
                        }
                    })
                }
            }
        }).show()
    }

    /**
     * Adds the peer to the blacklist when set is true and removes it otherwise. Success is silent:
     * only the wait dialog closes, and only a failure shows a toast.
     */
    private fun setBlack(set: Boolean) {
        val dialog = Dialogs.showWait(this)
        if (set) {
            RongIM.getInstance().addToBlacklist(targetId, object : RongIMClient.OperationCallback() {
                override fun onSuccess() {
                    dialog.dismiss()
                }
                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    toastex(this@ConversationActivity, "添加黑名单失败")
                    dialog.dismiss()
                }
            })
        } else {
            RongIM.getInstance().removeFromBlacklist(targetId, object : RongIMClient.OperationCallback() {
                override fun onSuccess() {
                    dialog.dismiss()
                }
                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    toastex(this@ConversationActivity, "移除黑名单失败")
                    dialog.dismiss()
                }
            })
        }
    }
}
