/*
 * Referral-reward screen that builds a QR code for a reward link and shares that link to WeChat,
 * QQ or WeChat Moments through JShare. ui chains the steps on an IO thread: award supplies the
 * link stored in url, info supplies the avatar, the avatar or the launcher icon becomes the center
 * logo, and the encoded QR bitmap is kept in bitmap and displayed. share reads url and bitmap,
 * which are filled only once this chain has run. Any error in the chain shows a toast and closes
 * the screen.
 */
package com.dorrirel.timelessee.self

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.ShareParams
import cn.jiguang.share.qqmodel.QQ
import cn.jiguang.share.wechat.Wechat
import cn.jiguang.share.wechat.WechatMoments
import com.dylan.common.sketch.Drawables
import com.dylan.common.sketch.Resources
import com.dylan.uiparts.textview.SmartTextView
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.dip2px
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.order.CouponListActivity
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.onClick

class ShareActivity : BaseActivity() {

    /**
     * QR code image from the load chain, null until the chain succeeds, and sent as the share
     * image.
     */
    private var bitmap: Bitmap? = null
    /**
     * Reward link from award(), encoded into the QR code and used as the shared URL.
     */
    private var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_self_share)
        setTitle("优惠奖励", true, "我的优惠券")
        ui()
    }

    override fun doRight() {
        activity(CouponListActivity::class.java)
    }

    private fun ui() {
        findViewById<TextView>(R.id.wechat).onClick { share(Wechat.Name) }
        findViewById<TextView>(R.id.qq).onClick { share(QQ.Name) }
        // The face2face button shares to WeChat Moments.
        findViewById<TextView>(R.id.face2face).onClick { share(WechatMoments.Name) }
        findViewById<SmartTextView>(R.id.protocol).onClick { Intent(this, ProtocolActivity::class.java).putExtra("title", "活动规则").putExtra("rawId", R.raw.share_message).start(this) }
        // The flatMaps run in sequence, so url is set from award before the QR step reads it.
        LesseeApi.api.award().flatMap {
            url = it
            LesseeApi.api.info()
        }.flatMap {
            var bmp:Bitmap? = null
            if (it.avatar.isNullOrBlank()) {
                bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            } else {
                // Picasso's get() loads synchronously, which works here because the chain is
                // subscribed on Schedulers.io().
                bmp = Picasso.with(this).load(it.avatar).placeholder(R.mipmap.ic_launcher).get()
            }
            Observable.just(bmp)
        }.flatMap {
            // Encodes url as a QR code 512 dp square in light_blue, with the logo in the center; a
            // null avatar bitmap passes a null logo.
            Observable.just(QRCodeEncoder.syncEncodeQRCode(url, dip2px(512f), Resources.getColor(this, R.color.light_blue), logo(it)))
        }.subscribeOn(Schedulers.io()).nextOnMain {
            bitmap = it
            findViewById<AppCompatImageView>(R.id.qrImage).setImageBitmap(it)
            // Hides the loading indicator once the QR code is shown.
            loadable?.dismissLoading()
        }.error {
            toastex(it)
            finish()
        }
    }

    // Avatar scaled down and placed on a white rounded background for the QR code center
    private fun logo(bitmap: Bitmap?):Bitmap? {
        if (bitmap == null) {
            return null
        } else {
            // Resizes the avatar to 64 dp square and lays it on a white backing that is 10 dp
            // wider and taller, with 5 dp rounded corners.
            val logo = Drawables.resize(bitmap, dip2px(64f), dip2px(64f))
            val back = Drawables.roundCornerBitmap(Drawables.createBlankBitmap(logo.width+dip2px(10f), logo.height+dip2px(10f), android.graphics.Color.WHITE), dip2px(5f))
            return Drawables.overlay(back, logo, 0, 0)
        }
    }

    private fun share(platform: String) {
        // If the target app is not installed, a toast asks the user to install it and nothing is
        // shared.
        if (JShareInterface.isClientValid(platform)) {
            val shareParams = ShareParams()
            shareParams.setTitle("时间经纪")
            shareParams.setText("时间经纪，共享时间，全方位的混合型个人共享经济平台")
            shareParams.setShareType(3)
            shareParams.setUrl(url)
            shareParams.setImageData(bitmap)
            // The listener is null, so the result of the share is not observed.
            JShareInterface.share(platform, shareParams, null)
        } else {
            toastex("您还没有安装客户端呢~")
        }
    }
}
