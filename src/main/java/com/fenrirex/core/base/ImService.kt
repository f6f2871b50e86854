/*
 * Manages one RongIM connection and reports its state. connect saves the token to preferences and
 * memory, then reconnect opens a session with this object as the SDK callback. slientConnect
 * reuses a saved non-empty token. Each outcome updates the connected and connecting flags, posts
 * an ImConnectEvent on RxBus2, and is passed on once to the caller's callback. disconnect logs out
 * and blanks the saved token, so later slientConnect calls do nothing.
 */
package com.fenrirex.core.base

import com.dylan.common.application.Application
import com.dylan.common.rx.RxBus2
import com.fenrirex.core.events.ImConnectEvent
import com.dorrirel.dynkotlins.extensions.logis
import com.dorrirel.dynkotlins.extensions.readPref
import com.dorrirel.dynkotlins.extensions.savePref
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient

class ImService : RongIMClient.ConnectCallback() {

    var connected: Boolean = false

    var lastError: String? = null

    private var token: String? = null
    private var callback: RongIMClient.ConnectCallback? = null

    private var connecting: Boolean = false

    fun connect(token: String, callback: RongIMClient.ConnectCallback? = null) {
        logis("setup rong cloud with token")
        // Clearing both flags lets reconnect's guard pass even if an earlier attempt is still
        // pending or has already succeeded.
        connected = false
        connecting = false
        this.token = token
        this.callback = callback
        Application.context().savePref("imToken", token)
        reconnect()
    }

    fun slientConnect(): ImService {
        Application.context().readPref("imToken")?.let {
            if (it.isNotEmpty()) {
                logis("slient connect to rong cloud with saved token")
                this.token = it
                reconnect()
            }
        }
        return this
    }

    fun reconnect() {
        // This guard allows at most one attempt at a time. It does nothing when there is no token
        // or the client is already connected.
        if (token != null && !connected && !connecting) {
            connected = false
            connecting = true
            try {
                // Any existing session is logged out first. A failure here is only printed, so the
                // connect call below still runs.
                RongIM.getInstance()?.logout()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            RongIM.connect(token, this)
            logis("connect to rong cloud with token")
        }
    }

    fun disconnect() {
        try {
            RongIM.getInstance()?.logout()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        Application.context().savePref("imToken", "")
        logis("clean rong cloud token")
    }

    override fun onSuccess(userId: String?) {
        logis("connect to rong cloud success")
        connected = true
        RxBus2.getDefault().post(ImConnectEvent(true, true))
        connecting = false
        // Registered after success so connected follows later status changes. Any status other
        // than CONNECTED posts a resumable failure event.
        RongIMClient.setConnectionStatusListener {
            connected = it == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
            if (!connected) RxBus2.getDefault().post(ImConnectEvent(false, true, it.message))
        }
        callback?.onSuccess(userId)
        // Cleared so each caller's callback receives at most one result.
        callback = null
    }

    override fun onTokenIncorrect() {
        logis("connect to rong cloud failed because incorrect token")
        lastError = "服务器返回无效Token"
        // A rejected token is posted with resumable false, unlike the other failure paths.
        RxBus2.getDefault().post(ImConnectEvent(false, false, lastError))
        connecting = false
        callback?.onTokenIncorrect()
        callback = null
    }

    override fun onError(errorCode: RongIMClient.ErrorCode?) {
        logis("connect to rong cloud failed with $errorCode")
        // The fixed message is used when errorCode or its message is null.
        lastError = errorCode?.message ?: "连接IM服务器失败"
        RxBus2.getDefault().post(ImConnectEvent(false, true, lastError))
        connecting = false
        callback?.onError(errorCode)
        callback = null
    }
}
