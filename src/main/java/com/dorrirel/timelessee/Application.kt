/*
 * Sets up the app process at launch: vendor push through Rong, JPush, JShare, logcat capture,
 * Bugly, and a Rong chat listener that opens a leaser's detail screen from a portrait tap. After
 * that it keeps the JPush registration ID in step with the server. setRegistrationID and
 * onUserTokenChanged share the registrationID field, and both end in setupPush, but only while the
 * inherited userToken is non-blank, so an ID is never uploaded for a logged-out user.
 */
package com.dorrirel.timelessee

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View

import cn.jiguang.share.android.api.JShareInterface
import cn.jpush.android.api.JPushInterface

import com.dylan.common.data.StrUtil
import com.dylan.common.utils.LogcatHelper
import com.dylan.common.utils.Utility
import com.tencent.bugly.Bugly
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.dynkotlins.extensions.loges
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.leaser.DetailActivity

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.push.RongPushClient
import io.rong.push.common.RongException

class Application : com.dorrirel.core.Application() {

    companion object {
        lateinit var application: Application
            private set
    }

    override fun onCreate() {
        // Each vendor registration has its own try block, so a failure in the first does not skip
        // the second.
        try {
            RongPushClient.registerHWPush(this)
        } catch (e: RongException) {
            e.printStackTrace()
        }
        try {
            RongPushClient.registerMiPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
        } catch (e: RongException) {
            e.printStackTrace()
        }
        super.onCreate()
        // The companion reference is set only after super.onCreate returns, so code run inside the
        // base onCreate must not read it, as the lateinit would throw.
        application = this
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
        JShareInterface.setDebugMode(true)
        JShareInterface.init(this)
        // Undoes any earlier stopPush issued by onUserTokenChanged on logout.
        JPushInterface.resumePush(this)
        LogcatHelper.getInstance(this)
                .start("customer-")
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
        RongIM.setConversationBehaviorListener(object : RongIM.ConversationBehaviorListener{
            override fun onUserPortraitLongClick(context: Context?, type: Conversation.ConversationType?, user: UserInfo?): Boolean {
                return false
            }

            override fun onUserPortraitClick(context: Context?, type: Conversation.ConversationType?, user: UserInfo?): Boolean {
                // Only IDs starting with "b_" are handled: "b_42" becomes 42L under "leaserId". A
                // non-numeric rest gives a null extra. Returning true consumes the tap; everyone
                // else gets the default handling.
                if (user != null && context != null && user.userId.startsWith("b_")) {
                    Intent(context, DetailActivity::class.java).putExtra("leaserId", user.userId.replace("b_", "").toLongOrNull()).start(context)
                    return true
                }
                return false
            }

            override fun onMessageLinkClick(context: Context?, link: String?): Boolean {
                return false
            }

            override fun onMessageClick(context: Context?, view: View?, message: Message?): Boolean {
                return false
            }

            override fun onMessageLongClick(context: Context?, view: View?, message: Message?): Boolean {
                return false
            }
        })
    }

    private var registrationID: String? = null
    fun setRegistrationID(id: String) {
        Log.i("timelessee", "JPush RegistrationID = $id")
        // Blank IDs are ignored, keeping any earlier value.
        if (StrUtil.isBlank(id)) return
        // Repeating the same ID does nothing. A new ID is saved under "pushId" whether or not a
        // user is logged in, but is sent to the server only with a token.
        if (registrationID == null || registrationID != id) {
            registrationID = id
            if (!userToken.isNullOrBlank()) {
                setupPush()
            }
            Utility.savePreference(this, arrayOf("pushId"), arrayOf(id))
        }
    }

    override fun onUserTokenChanged() {
        userToken.let {
            // A null or blank token means logout, so push is stopped rather than an ID uploaded.
            if (it == null || it.isBlank()) {
                JPushInterface.stopPush(this)
            } else {
                setupPush()
            }
        }
    }

    private fun setupPush() {
        JPushInterface.resumePush(this)
        // If no ID has been delivered yet, this falls back to the one JPush already holds. An
        // upload is made only when some ID is known.
        if (registrationID == null) {
            registrationID = JPushInterface.getRegistrationID(this)
        }
        if (registrationID != null) {
            LesseeApi.api.updatePushId(registrationID!!).nextOnMain {
                loges("Update push id ok: ${registrationID}")
            }
        }
    }
}
