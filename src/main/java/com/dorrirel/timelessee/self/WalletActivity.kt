/*
 * Shows the wallet balance and coupon amount fetched from the lessee API, and links to recharge,
 * withdrawal, the withdrawal rules and the detail list. The figures load once on create and reload
 * whenever a BalanceChanged or PayActivity event arrives on the bus.
 */
package com.dorrirel.timelessee.self

import android.content.Intent
import android.os.Bundle
import android.text.Html
import com.dylan.common.rx.RxBus2
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.BalanceChanged
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.invite.PayActivity
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_self_wallet.*
import org.jetbrains.anko.onClick

class WalletActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_self_wallet)
        setTitle("我的钱包", true, "明细")
        ui()
        data()
        // Each event starts a fresh request through the same error path, so a failed reload also
        // closes the screen.
        disposable = RxBus2.getDefault().register(BalanceChanged::class.java, Consumer { data() })
        // A payment that ends (a recharge among them) posts a PayActivity.
        compositeDisposable = RxBus2.getDefault().register(PayActivity::class.java, Consumer { data() }, compositeDisposable)
    }

    /**
     * The title's right-side action opens the transaction detail list.
     */
    override fun doRight() {
        activity(WalletDetailActivity::class.java)
    }

    private fun ui() {
        recharge.onClick {
            activity(RechargeActivity::class.java)
        }
        withdraw.onClick {
            activity(WithdrawActivity::class.java)
        }
        protocol.onClick {
            Intent(this@WalletActivity, ProtocolActivity::class.java)
                    .putExtra("title", "提现规则").putExtra("rawId", R.raw.app_withdraw).start(this@WalletActivity)
        }
    }

    private fun data() {
        LesseeApi.api.wallet().nextOnMain {
            // Two decimals, so a balance of 12.5 shows as 12.50; the loading view is dismissed
            // only on success.
            balance.text = "%.2f".format(it.balance)
            coupon.text = Html.fromHtml("时间经纪专用代金券<font color=\"red\">${"%.2f".format(it.coupon)}</font>元")
            loadable?.dismissLoading()
        }.error {
            // On failure the error is toasted and the activity finishes rather than showing empty
            // figures.
            toastex(it)
            finish()
        }
    }
}
