// Stand-in for the app's backend (the customer's wallet): balance and detail lines, the bound accounts, withdrawals
// (cash), recharges, coupons, and the Alipay / WeChat Pay trades that stay unpaid until Backend.paid(tradeNo).
package stubs.backend

import com.google.gson.GsonBuilder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

class Wallet {
    private class Coupon(val id: Long, val customerId: Long, val price: Double, val endtime: Long, val reason: String) {
        var used = false
        val usable get() = !used && endtime > Backend.now()
        fun json() = mapOf("id" to id, "price" to price, "endtime" to endtime, "reason" to reason,
                "status" to if (used) "used" else if (usable) "unused" else "expired")
    }

    private val balances = HashMap<Long, Double>()
    private val lines = HashMap<Long, MutableList<Map<String, Any>>>()
    private val coupons = mutableListOf<Coupon>()
    private val trades = LinkedHashMap<String, () -> Unit>()

    fun balance(customer: Customer) = balances[customer.id] ?: 0.0

    /** Moves the balance by [delta] and writes the detail line (its price is the amount, the type gives the sign). */
    fun book(customer: Customer, type: String, amount: Double, name: String, delta: Double) {
        balances[customer.id] = balance(customer) + delta
        lines.getOrPut(customer.id) { mutableListOf() }.add(0, mapOf("id" to Backend.nextId(), "createtime" to Backend.now(),
                "price" to amount, "name" to name, "type" to type))
    }

    fun checkSafePassword(customer: Customer, password: String?) {
        if (customer.safePassword == null) fail("请先设置安全密码")
        if (customer.safePassword != password) fail("安全密码错误")
    }

    /** A new customer's coupon. */
    fun welcome(customer: Customer) {
        coupons.add(Coupon(Backend.nextId(), customer.id, 20.0, Backend.now() + 30L * 24 * 3600 * 1000, "新用户注册礼券"))
    }

    /** The usable coupon of the highest value, or null. */
    fun bestCoupon(customer: Customer) = coupons.filter { it.customerId == customer.id && it.usable }.maxByOrNull { it.price }?.id

    fun couponValue(id: Long?) = coupons.find { it.id == id }?.price ?: 0.0

    fun usable(customer: Customer, id: Long?) = coupons.any { it.id == id && it.customerId == customer.id && it.usable }

    fun useCoupon(id: Long?) {
        coupons.find { it.id == id }?.used = true
    }

    /** An Alipay or WeChat Pay trade: the answer is what the SDK takes (Alipay's order string, WeChat's pay parameters). */
    fun trade(payWay: String?, amount: Double, subject: String, onPaid: () -> Unit): String {
        val tradeNo = "T" + Backend.nextId()
        trades[tradeNo] = onPaid
        val timestamp = (Backend.now() / 1000).toString()
        return when (payWay) {
            "alipay" -> {
                // A real Alipay app-pay order string carries out_trade_no, total_amount and
                // subject inside a biz_content JSON and is signed with RSA (sign_type RSA2). This
                // stub sets them as plain parameters and appends an MD5 hex digest, with no
                // sign_type.
                val content = "app_id=standin&method=alipay.trade.app.pay&charset=utf-8&timestamp=$timestamp&out_trade_no=$tradeNo" +
                        "&total_amount=${"%.2f".format(amount)}&subject=${URLEncoder.encode(subject, "UTF-8")}"
                "$content&sign=${md5(content)}"
            }
            "wxpay" -> {
                val params = sortedMapOf("appid" to "wxstandin", "partnerid" to "standin", "prepayid" to tradeNo, "package" to "Sign=WXPay",
                        "noncestr" to UUID.randomUUID().toString().replace("-", ""), "timestamp" to timestamp)
                // WeChat Pay's app signature is the MD5 of the sorted key=value pairs followed by
                // &key= and the merchant's API key, uppercased. This stub hashes the sorted pairs
                // alone, with no key appended.
                params["sign"] = md5(params.entries.joinToString("&")).uppercase()
                GsonBuilder().disableHtmlEscaping().create().toJson(params)
            }
            else -> fail("请选择支付方式")
        }
    }

    fun settle(tradeNo: String) = trades.remove(tradeNo)?.invoke() != null

    fun pending() = trades.keys.toList()

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun cash(c: Call): Any? {
        val customer = Backend.accounts.customer(c)
        checkSafePassword(customer, c.q("safePassword"))
        val price = c.double("price") ?: fail("请输入提现金额")
        if (price <= 0) fail("提现金额无效")
        if (price > balance(customer)) fail("余额不足")
        val account = when (c.q("payWay")) {
            "alipay" -> customer.aliAccount ?: fail("请先绑定支付宝账号")
            "wxpay" -> customer.wxAccount ?: fail("请先绑定微信账号")
            else -> fail("请选择提现方式")
        }
        book(customer, "cash", price, "提现到$account", -price)
        return null
    }

    private fun recharge(c: Call): String {
        val customer = Backend.accounts.customer(c)
        val amount = c.double("amount") ?: fail("请输入充值金额")
        if (amount <= 0) fail("充值金额无效")
        val payWay = c.q("type")
        return trade(payWay, amount, "钱包充值") {
            book(customer, "recharge", amount, if (payWay == "alipay") "支付宝充值" else "微信充值", amount)
        }
    }

    val routes: Map<String, (Call) -> Any?> = mapOf(
            "api/broker/customer/wallet" to { c ->
                val customer = Backend.accounts.customer(c)
                mapOf("balance" to balance(customer), "coupon" to coupons.filter { it.customerId == customer.id && it.usable }.sumOf { it.price })
            },
            "api/broker/customer/wallet/detail" to { c -> c.page(lines[Backend.accounts.customer(c).id] ?: emptyList()) },
            "api/broker/customer/account" to { c -> Backend.accounts.customer(c).let { mapOf("wxAccount" to it.wxAccount, "aliAccount" to it.aliAccount) } },
            "api/broker/customer/cash" to ::cash,
            "api/broker/pay/recharge" to ::recharge,
            "api/broker/customer/coupon" to { c ->
                val customer = Backend.accounts.customer(c)
                c.page(coupons.filter { it.customerId == customer.id }.reversed().map { it.json() })
            },
            "api/broker/customer/coupon/max" to { c ->
                val id = bestCoupon(Backend.accounts.customer(c)) ?: fail("暂无可用的优惠券")
                coupons.first { it.id == id }.json()
            }
    )
}
