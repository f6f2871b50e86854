/*
 * Keeps a published request on a waiting screen until a leaser is chosen, the user cancels or
 * re-publishes it, or its deadline passes. onCreate reads requestId and builds the view, list and
 * wave animation. data() then loads the order, and show() fills the card and starts a one-second
 * countdown to expireTime. While the screen is resumed, a Timer calls flush() every five seconds,
 * and the first non-empty applicant list swaps the waiting panel for the leaser panel. Picking a
 * row stores choicedLeaser and enables the pay panel, and every action that changes the request
 * posts OrderChanged on RxBus2.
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
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Animations
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.annimation.AnimationListener
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.dylan.uiparts.textview.SmartTextView
import com.dylan.uiparts.views.WaveView
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.model.AppliedLeaser
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.dynkotlins.extensions.*
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.order.OrderListActivity
import com.dorrirel.timelessee.leaser.DetailActivity
import com.zhy.android.percent.support.PercentLinearLayout

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

// 匹配中
class RequestWaitingActivity : BaseActivity() {

    /**
     * Id of the request being waited on; zero means none was passed and the activity closes.
     * afresh() replaces it with the id the server returns, so later polls and confirmations use
     * the new request.
     */
    private var requestId = 0L
    /**
     * Built once by wave(), started in onResume and ended in onPause.
     */
    private var waveAnmatorSet: AnimatorSet? = null
    /**
     * Filled first from the optional JSON extra, then from the server response; show() reads
     * whichever arrived last.
     */
    private var orderDetail: OrderDetail? = null
    /**
     * Deadline in epoch milliseconds, taken from the order's endtime or, when that is null, 15
     * minutes after show() ran.
     */
    private var expireTime: Long = 0
    /**
     * Holds only the countdown subscription; show() clears it before adding a new one, and
     * onDestroy clears it to stop the ticking.
     */
    private var expireDisposable = CompositeDisposable()
    /**
     * A new Timer is made on each onResume, since a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    private var timer: Timer? = null
    lateinit var leaserAdapter: RecyclerAdapter<AppliedLeaser>
    /**
     * Leaser picked in the list. Row binding compares its brokerId to draw the checkbox, and the
     * pay panel confirms it. Null until a row is tapped.
     */
    var choicedLeaser: AppliedLeaser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_request_waiting)
        setTitle("匹配中", true, "取消发布")
        requestId = intent.getLongExtra("requestId", 0)
        // Without a request id there is nothing to poll, so the screen closes before any view
        // setup.
        if (requestId == 0L) finish()
        else {
            ui()
            recycler()
            wave()
            data()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<WaveView>(R.id.waveView).setShowWave(true)
        waveAnmatorSet?.start()
        timer = Timer()
        // The first poll comes after one second, then every five seconds; run() executes on the
        // Timer's own background thread, not the main thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                flush()
            }
        }, 1000, 5 * 1000)
    }

    override fun onPause() {
        // Cancelling stops polling while the screen is hidden; this Timer is discarded and
        // onResume builds another.
        timer?.cancel()
        waveAnmatorSet?.end()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the countdown so it cannot call finish() or touch views after destruction.
        expireDisposable.clear()
        super.onDestroy()
    }

    /**
     * After the ok button, cancels the request with a reason string, posts OrderChanged so
     * listeners can refresh that order, and closes. On error the wait dialog closes and the error
     * is toasted, leaving the screen open.
     */
    override fun doRight() {
        showDialog(R.layout.dialog_confirm, object: OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                contentView.set_text(R.id.title, "取消发布")
                contentView.set_text(R.id.content, "你确认要取消邀约么？")
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener{
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val waiting = Dialogs.showWait(this@RequestWaitingActivity)
                    LesseeApi.api.cancel(requestId, "取消邀约").nextOnMain {
                        RxBus2.getDefault().post(OrderChanged(requestId))
                        waiting.dismiss()
                        finish()
                    }.error {
                        waiting.dismiss()
                        it.toastex()
                    }
                }
            }
        })
    }

    /**
     * Fetches the applicants for the current requestId; coordinates are null when no location is
     * known. The panel swap happens once, only when the list is non-empty and leaserPanel is still
     * GONE, so later polls just replace the adapter items.
     */
    private fun flush() {
        val location = Application.application.location
        InviteApi.api.applied(requestId, location?.longitude, location?.latitude).nextOnMain {
            if ((it?.size ?: 0) > 0 && findViewById<LinearLayout>(R.id.leaserPanel).visibility == View.GONE) {
                findViewById<LinearLayout>(R.id.leaserPanel).visibility = View.VISIBLE
                // Fades the waiting panel out over 300 ms and removes it only when the fade ends,
                // so both panels overlap during the fade.
                Animations.AlphaAnimation(findViewById<PercentLinearLayout>(R.id.waitingPanel), 1f, 0f).duration(300)
                        .animationListener(object : AnimationListener.AnimationEndListener {
                            override fun onAnimationEnd(animation: Animation?) {
                                findViewById<PercentLinearLayout>(R.id.waitingPanel).visibility = View.GONE
                            }
                        }).start()
            }
            // Replaces the list on every poll. The selection still shows because rows match
            // choicedLeaser by brokerId, not by object identity.
            leaserAdapter.items = it
        }
    }

    /**
     * An order passed as JSON in the intent lets the card show at once; unreadable JSON yields
     * null and is skipped. The server copy is always requested afterwards and overwrites it, so
     * show() can run twice. If that request fails, the screen closes even when the intent copy was
     * shown.
     */
    private fun data() {
        if (intent.hasExtra("orderDetail")) {
            orderDetail = try {
                Gson().fromJson(intent.getStringExtra("orderDetail"), OrderDetail::class.java)
            } catch (e: Exception) {
                null
            }
            if (orderDetail != null) show()
        }
        val location = Application.application.location
        // A missing location is sent as 0.0 here, while flush() sends nulls.
        LesseeApi.api.orderDetail(location?.longitude ?: 0.0, location?.latitude ?: 0.0, requestId).nextOnMain {
            orderDetail = it
            show()
        }.error {
            it.toastex()
            finish()
        }
    }

    /**
     * Loads the user's own avatar, fills the order card from orderDetail, restarts the countdown,
     * and ends by dismissing the loadable's loading state.
     */
    private fun show() {
        LesseeApi.api.info().nextOnMain {
            if (it?.avatar.isNullOrBlank().not()) {
                Picasso.with(this).load(it?.avatar).placeholder(R.drawable.default_avatar).transform(CropCircleTransformation()).into(findViewById<ImageView>(R.id.avatar))
            }
        }
        orderDetail?.let {
            // Example: with no endtime and show() running at time T, expireTime is T + 900000 ms,
            // a 15:00 countdown. Because show() may run twice, this fallback is recomputed on the
            // second call.
            expireTime = it.endtime?.time ?: System.currentTimeMillis() + 15 * 60 * 1000
            findViewById<TextView>(R.id.activity).text = it.activityName
            findViewById<TextView>(R.id.`when`).text = OrderListActivity.formatTime(it.createtime)
            findViewById<TextView>(R.id.time).text = it.activityTime.kdateTime("EEEE HH:mm")
            findViewById<TextView>(R.id.gender).text = "性别：${it.gender?.desc ?: "不限"}"
            findViewById<TextView>(R.id.address).text = "地址：${it.address}"
            // Clearing first keeps a single ticking subscription when show() runs again.
            expireDisposable.clear()
            expireDisposable.add(Observable.interval(1, TimeUnit.SECONDS).nextOnMain {
                // Example: 125400 ms left gives 125 s, shown as 02:05. Integer division truncates
                // toward zero, so up to 999 ms past the deadline still gives 0 and shows 00:00.
                // The screen finishes on the next tick, when the value reaches -1.
                val expire = (expireTime - System.currentTimeMillis()) / 1000
                if (expire < 0) {
                    RxBus2.getDefault().post(OrderChanged(requestId))
                    toastex("邀请因超时取消！")
                    finish()
                } else {
                    val minute = expire / 60
                    val second = expire % 60
                    findViewById<TextView>(R.id.payExpire).text = String.format("%02d:%02d", minute, second)
                    // Under one minute the text turns red. Nothing resets the color, and the
                    // countdown only decreases.
                    if (expire < 60) {
                        findViewById<TextView>(R.id.payExpire).textColor = Color.RED
                    }
                }
            })
        }
        loadable?.dismissLoading()

    }

    private fun ui() {
        // The leaser panel starts hidden because flush() checks for GONE to decide whether to swap
        // panels.
        findViewById<LinearLayout>(R.id.leaserPanel).visibility = View.GONE
        findViewById<SmartTextView>(R.id.resend).onClick { resend() }
        findViewById<SmartTextView>(R.id.afresh).onClick { afresh() }

        // Confirms choicedLeaser with its brokerId, orderId and responseId; a click with no leaser
        // chosen does nothing. On success it posts OrderChanged, opens PayActivity for this
        // requestId and closes.
        findViewById<LinearLayout>(R.id.payPanel).onClick {
            choicedLeaser?.let {
                val waiting = Dialogs.showWait(this)
                InviteApi.api.confirm(it.brokerId, it.orderId, it.responseId).nextOnMain {
                    RxBus2.getDefault().post(OrderChanged(requestId))
                    Intent(this, PayActivity::class.java).putExtra("requestId", requestId).start(this)
                    waiting.dismiss()
                    finish()
                }.error {
                    it.toastex()
                    waiting.dismiss()
                }
            }
        }
        // This runs after onClick because registering a click listener makes a view clickable
        // again. Reversing the order would leave the pay panel enabled before a leaser is picked.
        findViewById<LinearLayout>(R.id.payPanel).isClickable = false
        findViewById<TextView>(R.id.payTips).textColor = resources.getColor(R.color.textNormal)
    }

    /**
     * Cancels the current request with a re-publish reason, opens RequestActivity so a new one can
     * be made, and closes this screen; errors leave it open.
     */
    private fun resend() {
        showDialog(R.layout.dialog_confirm, object: OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                contentView.set_text(R.id.title, "重新发布")
                contentView.set_text(R.id.content, "你确认要重新发布邀约么？")
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val waiting = Dialogs.showWait(this@RequestWaitingActivity)
                    LesseeApi.api.cancel(requestId, "重新发布邀约").nextOnMain {
                        RxBus2.getDefault().post(OrderChanged(requestId))
                        waiting.dismiss()
                        this@RequestWaitingActivity.activity(RequestActivity::class.java)
                        finish()
                    }.error {
                        waiting.dismiss()
                        it.toastex()
                    }
                }
            }
        })
    }

    /**
     * Asks the server to rematch; the response is the new request id. OrderChanged is posted with
     * the old id before requestId is replaced. The list, selection and pay panel are then reset,
     * and the waiting panel fades back in over 300 ms. The leaser panel is hidden only when the
     * fade ends, so flush() can swap the panels again for the new request.
     */
    private fun afresh() {
        showDialog(R.layout.dialog_confirm, object: OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                contentView.set_text(R.id.title, "重新匹配")
                contentView.set_text(R.id.content, "你确认要重新匹配么？")
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val waiting = Dialogs.showWait(this@RequestWaitingActivity)
                    InviteApi.api.afresh(requestId).nextOnMain {
                        RxBus2.getDefault().post(OrderChanged(requestId))
                        requestId = it
                        waiting.dismiss()
                        leaserAdapter.items = null
                        // The choice belonged to the cancelled request.
                        choicedLeaser = null
                        findViewById<LinearLayout>(R.id.payPanel).isClickable = false
                        findViewById<TextView>(R.id.payTips).textColor = resources.getColor(R.color.textNormal)
                        findViewById<PercentLinearLayout>(R.id.waitingPanel).visibility = View.VISIBLE
                        Animations.AlphaAnimation(findViewById<PercentLinearLayout>(R.id.waitingPanel), 0f, 1f).duration(300)
                                .animationListener(object : AnimationListener.AnimationEndListener {
                                    override fun onAnimationEnd(animation: Animation?) {
                                        findViewById<LinearLayout>(R.id.leaserPanel).visibility = View.GONE
                                    }
                                }).start()
                    }.error {
                        waiting.dismiss()
                        it.toastex()
                    }
                }
            }
        })
    }

    private fun recycler() {
        leaserAdapter = RecyclerAdapter<AppliedLeaser>(R.layout.listitem_leaser_item, null, { view, _, item ->
            view.set_text(R.id.name, item.nickname)
            // Any gender other than male or female, including null, gets the secret icon.
            view.set_image(R.id.gender, when (item.gender) {
                Gender.male -> R.drawable.gender_male
                Gender.female -> R.drawable.gender_female
                else -> R.drawable.gender_secret
            })
            view.set_text(R.id.message, item.remark)
            // The remark line is shown only when the remark has visible text.
            view.set_visible(item.remark.isNullOrBlank().not(), R.id.message)

            val userid = item.brokerId
            // A row is checked when a leaser is chosen and its brokerId equals this row's; with no
            // choice every row is unchecked.
            val isChoiced = with(choicedLeaser) {
                return@with if (this == null) false
                else return@with userid == this?.brokerId
            }
            view.set_image(R.id.checked, if (isChoiced) R.drawable.checkbox_checked else R.drawable.checkbox_normal)
            Picasso.with(this).load(item.avatar).placeholder(R.drawable.default_avatar).transform(CropCircleTransformation()).into(view.findViewById<ImageView>(R.id.avatar))
            // Tapping a row selects it, rebinds every row so only the new choice is checked, and
            // enables the pay panel with white tip text.
            view.onClick {
                choicedLeaser = item
                leaserAdapter.notifyDataSetChanged()
                findViewById<LinearLayout>(R.id.payPanel).isClickable = true
                findViewById<TextView>(R.id.payTips).textColor = resources.getColor(R.color.white)
            }
            // The avatar has its own click listener, so tapping it opens the leaser's detail page
            // instead of selecting the row.
            view.findViewById<View>(R.id.avatar)?.onClick {
                Intent(this, DetailActivity::class.java).putExtra("leaserId", item.brokerId).start(this)
            }
        })
        findViewById<RecyclerView>(R.id.leaser).apply {
            adapter = leaserAdapter
            layoutManager = LinearLayoutManager(this@RequestWaitingActivity)
            addItemDecoration(RecyclerViewDivider().setColor(0xffaaaaaa.toInt()).setSize(1))
        }
    }

    /**
     * Three animators play together on the WaveView: a one-second linear shift repeated forever, a
     * single ten-second decelerating rise of the water level from 0 to half, and an amplitude
     * swinging from 0.0001 to 0.05 and back over five seconds each way. Nothing starts here;
     * onResume starts the set.
     */
    private fun wave() {
        findViewById<WaveView>(R.id.waveView).setWaveColor(0xffdba7ff.toInt(), 0xffa05efb.toInt())
        val animators = mutableListOf<Animator>()
        // ObjectAnimator finds the WaveView setter by this property name, so a name with no
        // matching setter leaves that animation with no effect.
        val waveShiftAnim = ObjectAnimator.ofFloat(findViewById<WaveView>(R.id.waveView), "waveShiftRatio", 0f, 1f)
        waveShiftAnim.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim.duration = 1000
        waveShiftAnim.interpolator = LinearInterpolator()
        animators.add(waveShiftAnim)

        val waterLevelAnim = ObjectAnimator.ofFloat(findViewById<WaveView>(R.id.waveView), "waterLevelRatio", 0f, 0.5f)
        waterLevelAnim.duration = 10000
        waterLevelAnim.interpolator = DecelerateInterpolator()
        animators.add(waterLevelAnim)

        val amplitudeAnim = ObjectAnimator.ofFloat(findViewById<WaveView>(R.id.waveView), "amplitudeRatio", 0.0001f, 0.05f)
        amplitudeAnim.repeatCount = ValueAnimator.INFINITE
        amplitudeAnim.repeatMode = ValueAnimator.REVERSE
        amplitudeAnim.duration = 5000
        amplitudeAnim.interpolator = LinearInterpolator()
        animators.add(amplitudeAnim)

        waveAnmatorSet = AnimatorSet()
        waveAnmatorSet?.playTogether(animators)
    }
}
