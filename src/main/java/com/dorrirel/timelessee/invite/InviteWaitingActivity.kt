/*
 * Shows a waiting screen after an invitation is sent, and polls the order detail until the order
 * is accepted, cancelled or expires. onCreate reads the requestId extra, wires the buttons and
 * builds the wave animation. onResume starts that animation and a Timer that calls flush every 10
 * seconds, and onPause stops both. The first successful flush stores orderDetail, reveals the chat
 * button and starts a once-per-second countdown toward expireTime. A waitpay status hands off to
 * OrderDetailActivity, while cancelling, a failed fetch or the countdown passing zero close the
 * screen.
 */
package com.dorrirel.timelessee.invite

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Animations
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.annimation.AnimationListener
import com.google.gson.Gson
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.model.ApiResult
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.order.OrderDetailActivity

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_invite_waiting.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

class InviteWaitingActivity : BaseActivity() {

    /**
     * Request id taken from the intent; 0 means the extra was missing, and onCreate then finishes
     * the activity.
     */
    var inviteId: Long = 0L
    /**
     * Null until the first successful flush. Only that first result is stored and triggers show();
     * later polls don't replace it.
     */
    private var orderDetail: OrderDetail? = null
    /**
     * Epoch milliseconds at which the countdown ends, set in show().
     */
    private var expireTime: Long = 0L
    private var timer: Timer? = null
    /**
     * Holds only the countdown subscription, and is cleared in onDestroy so the interval stops
     * ticking once the activity is gone.
     */
    private val expireDisposable = CompositeDisposable()
    private var waveAnmatorSet: AnimatorSet? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_waiting)
        setTitle("邀约成功", true, "取消")
        inviteId = intent.getLongExtra("requestId", 0L)
        if (inviteId == 0L) finish() else {
            ui()
            wave()
        }
    }

    public override fun onResume() {
        super.onResume()
        waveView.setShowWave(true)
        waveAnmatorSet?.start()
        // A cancelled Timer can't be scheduled again, so each resume creates a new one. The first
        // fetch runs after 100 ms and then every 10 s, on the Timer's own thread.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                flush()
            }
        }, 100, 10000)
    }

    public override fun onPause() {
        // Stops polling and the wave while the screen is in the background; onResume restarts
        // both.
        timer?.cancel()
        waveAnmatorSet?.end()
        super.onPause()
    }

    public override fun onDestroy() {
        expireDisposable.clear()
        super.onDestroy()
    }

    /**
     * Title bar right action: asks for confirmation, then cancels the invitation on the server.
     */
    public override fun doRight() {
        showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                contentView.set_text(R.id.title, "取消邀约");
                contentView.set_text(R.id.message, "你确认要取消邀约么？");
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    // The progress dialog is dismissed on both the success path and the error
                    // path.
                    val waiting = Dialogs.showWait(this@InviteWaitingActivity)
                    // On success it posts OrderChanged for inviteId before closing; on failure the
                    // screen stays open and shows the error.
                    LesseeApi.api.cancel(inviteId, "取消邀约").nextOnMain { result: ApiResult<String> ->
                        RxBus2.getDefault().post(OrderChanged(inviteId))
                        waiting.dismiss()
                        finish()
                    }.error { error: Throwable ->
                        waiting.dismiss()
                        toastex(error)
                    }
                }
            }
        })
    }

    /**
     * Pay starts hidden and chat invisible, so chat keeps its layout space until the order data
     * arrives.
     */
    private fun ui() {
        pay.visibility = View.GONE
        chat.visibility = View.INVISIBLE
        chat.onClick {
            val detail = orderDetail
            if (detail != null) {
                // Opens a private chat whose target id is the brokerId prefixed with b_. A tap
                // does nothing before orderDetail has loaded.
                RongIM.getInstance().startConversation(this, Conversation.ConversationType.PRIVATE, "b_" + detail.brokerId, detail.nickname)
            }
        }
        pay.onClick {
            // Passes the order as JSON, with request code 101, which afterPay handles.
            start(Intent(this@InviteWaitingActivity, PayActivity::class.java).putExtra("requestId", inviteId).putExtra("orderDetail", Gson().toJson(orderDetail)), this@InviteWaitingActivity, 101)
            finish()
        }
        protocol.onClick { start(Intent(this@InviteWaitingActivity, ProtocolActivity::class.java).putExtra("title", "取消规则").putExtra("rawId", R.raw.lessee_cancel), this@InviteWaitingActivity) }
    }

    /**
     * Called only from the first flush result. It fades in chat and starts the countdown.
     */
    private fun show() {
        val detail = orderDetail
        if (detail != null) {
            chat.visibility = View.VISIBLE
            Animations.AlphaAnimation(chat, 0f, 1f).duration(300).start()
            // Without an end time the invitation expires 15 minutes from now
            expireTime = if (detail.endtime != null) {
                detail.endtime!!.time
            } else {
                System.currentTimeMillis() + 15 * 60 * 1000
            }
            // Ensures that only one interval ticks, even if show() runs again.
            expireDisposable.clear()
            expireDisposable.add(Observable.interval(1, TimeUnit.SECONDS).nextOnMain {
                // Whole seconds left, truncated toward zero: 125500 ms gives 125, shown as 02:05.
                // Because -500 ms also gives 0, the timeout fires only once a full second has
                // passed the deadline.
                val expire: Long = (expireTime - System.currentTimeMillis()) / 1000
                if (expire < 0 ) {
                    RxBus2.getDefault().post(OrderChanged(inviteId))
                    toastex("邀请因超时取消！")
                    finish()
                } else {
                    val minute = expire / 60
                    val second = expire % 60
                    payExpire.text = String.format("%02d:%02d", minute, second)
                    // The text turns red once under a minute remains. Nothing sets it back,
                    // because the remaining time only falls.
                    if (expire < 60) {
                        payExpire.textColor = Color.RED
                    }
                }
            })
        }
    }

    /**
     * Handles the result of the PayActivity started with request code 101 by opening the order
     * detail.
     */
    @ActivityResult(requestCode = 101)
    private fun afterPay() {
        start(Intent(this, OrderDetailActivity::class.java).putExtra("requestId", inviteId), this)
        finish()
    }

    /**
     * Runs on each Timer tick. When the location is null, the call sends 0.0 for both coordinates.
     */
    private fun flush() {
        val location = Application.application.location
        LesseeApi.api.orderDetail(location?.longitude ?: 0.0, location?.latitude ?: 0.0, inviteId).nextOnMain { detail ->
            if (orderDetail == null) {
                orderDetail = detail
                show()
            }
            // Once the order awaits payment, the waiting screen hands off to OrderDetailActivity
            // for the same request.
            if (detail.status == OrderStatus.waitpay) {
                showPay()
                start(Intent(this, OrderDetailActivity::class.java).putExtra("requestId", detail.requestId), this)
                finish()
            }
        }.error { error: Throwable ->
            toastex(error)
            // Any fetch error closes the screen, so a single failed poll ends the waiting.
            finish()
        }
    }

    private fun showPay() {
        // The guard makes the swap happen once. Pay fades in, chat fades out and is made invisible
        // when its fade ends, and the wave is stopped.
        if (pay.visibility != View.VISIBLE) {
            pay.visibility = View.VISIBLE
            Animations.AlphaAnimation(chat, 1f, 0f).duration(300)
            .animationListener(object : AnimationListener.AnimationEndListener {
                override fun onAnimationEnd(animation: Animation) {
                    chat.visibility = View.INVISIBLE
                }
            }).start()
            Animations.AlphaAnimation(pay, 0f, 1f).duration(300).start()
            statusTips.text = "时间经纪人已接单"
            waveAnmatorSet?.end()
        }
    }

    /**
     * Builds the wave set but doesn't start it; onResume starts it.
     */
    private fun wave() {
        waveView.setWaveColor(0xFFDBA7FF.toInt(), 0xFFA05EFB.toInt())
        val waveSetters: MutableList<Animator> = ArrayList()
        // The horizontal shift loops every second at constant speed.
        val waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f)
        waveShiftAnim.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim.duration = 1000
        waveShiftAnim.interpolator = LinearInterpolator()
        waveSetters.add(waveShiftAnim)
        // The water level rises once, from empty to half, over 10 s and slows near the end.
        val waterLevelAnim = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", 0f, 0.5f)
        waterLevelAnim.duration = 10000
        waterLevelAnim.interpolator = DecelerateInterpolator()
        waveSetters.add(waterLevelAnim)
        // The amplitude swings from almost flat to 0.05 and back, 5 s each way, without end.
        val amplitudeAnim = ObjectAnimator.ofFloat(waveView, "amplitudeRatio", 0.0001f, 0.05f)
        amplitudeAnim.repeatCount = ValueAnimator.INFINITE
        amplitudeAnim.repeatMode = ValueAnimator.REVERSE
        amplitudeAnim.duration = 5000
        amplitudeAnim.interpolator = LinearInterpolator()
        waveSetters.add(amplitudeAnim)
        waveAnmatorSet = AnimatorSet()
        waveAnmatorSet?.playTogether(waveSetters)
    }
}
