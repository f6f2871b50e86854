package com.dorrirel.timelessee.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dylan.common.rx.RxBus2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dorrirel.core.bus.WechatPayResult

/**
 * WeChat opens this screen with the result of a payment. The result is posted on the bus as
 * WechatPayResult, which the pay and recharge screens wait for, and the screen closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pay requests build their API with the appid the server sends, so none is fixed here.
        api = WXAPIFactory.createWXAPI(this, null)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            RxBus2.getDefault().post(WechatPayResult(resp.errCode, resp.errStr, resp.transaction, resp.openId))
        }
        finish()
    }
}
