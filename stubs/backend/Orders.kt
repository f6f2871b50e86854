// Stand-in for the app's backend (requests and orders): publish or invite, the leaser's answer, choosing a leaser,
// paying, the invite code and arrival, grading, cancelling, re-matching, the order list and detail, and the system
// messages written when an order changes.
package stubs.backend

class Order(val id: Long, var requestId: Long, val customer: Customer, val type: String, var brokerId: Long?,
            val activity: Activity, val hours: Int, val price: Double, val gender: String?, val activityTime: Long,
            val minAge: Int?, val maxAge: Int?, val longitude: Double, val latitude: Double, val address: String?, val remark: String?) {
    val createtime = Backend.now()
    var endtime = createtime + Orders.EXPIRY
    var status = "matching"
    /** The leasers who applied to a published request: responseId to leaser id. */
    val responses = LinkedHashMap<Long, Long>()
    var couponId: Long? = null
    var payPrice: Double? = null
    var code: String? = null
    var arrived: Long? = null
    var grade: List<Int>? = null
    var cancelReason: String? = null
}

class Orders {
    companion object {
        /** How long a request waits for its leaser. */
        const val EXPIRY = 15 * 60 * 1000L
    }

    private class Message(val id: Long, val customerId: Long, val type: String, val content: String) {
        val createtime = Backend.now()
        var enRead = false
    }

    private val orders = mutableListOf<Order>()
    private val messages = mutableListOf<Message>()

    private fun message(order: Order, type: String, content: String) {
        messages.add(Message(Backend.nextId(), order.customer.id, type, "【${order.activity.name}】$content"))
    }

    /** The changes that time makes: a request not matched in time is cancelled, a meeting whose hours have passed finishes. */
    private fun tick(order: Order): Order {
        val now = Backend.now()
        if ((order.status == "matching") && now > order.endtime) {
            order.status = "cancel"
            order.cancelReason = "超时未匹配"
            message(order, "assistant", "邀约因超时未匹配已取消。")
        }
        if (order.status == "meeting" && now >= order.arrived!! + order.hours * 3600_000L) {
            order.status = "finish"
            message(order, "assistant", "邀约已完成，请给时间经纪人评价。")
        }
        return order
    }

    fun byId(customer: Customer, id: Long?) = orders.find { it.id == id && it.customer == customer }?.let(::tick) ?: fail("订单不存在")
    private fun byRequest(customer: Customer, id: Long?) = orders.find { it.requestId == id && it.customer == customer }?.let(::tick) ?: fail("订单不存在")
    private fun byRequest(id: Long?) = orders.find { it.requestId == id }?.let(::tick) ?: fail("邀约不存在")

    fun grades(leaserId: Long) = orders.filter { it.brokerId == leaserId }.mapNotNull { it.grade?.get(2) }

    private fun json(order: Order, c: Call): Map<String, Any?> {
        val leaser = order.brokerId?.let { Backend.leasers.byId(it) }
        val payPrice = order.payPrice ?: if (order.status == "waitpay") pay(order, Backend.wallet.bestCoupon(order.customer)) else order.price
        return mapOf("id" to order.id, "nickname" to (leaser?.nickname ?: ""), "avatar" to leaser?.let { Backend.leasers.avatar(it) },
                "gender" to (leaser?.gender ?: order.gender), "requestId" to order.requestId, "brokerId" to order.brokerId,
                "customerId" to order.customer.id, "address" to order.address, "remark" to order.remark, "activityName" to order.activity.name,
                "activityTime" to order.activityTime, "createtime" to order.createtime, "activityEndtime" to order.activityTime + order.hours * 3600_000L,
                "kilometer" to leaser?.let { Backend.leasers.distance(c, it) }, "status" to order.status, "endtime" to order.endtime,
                "enEvaluate" to (order.grade != null), "type" to order.type, "price" to order.price, "payPrice" to payPrice,
                "latitude" to order.latitude, "longitude" to order.longitude)
    }

    /** What is paid for the order with the coupon. */
    private fun pay(order: Order, couponId: Long?) = maxOf(order.price - Backend.wallet.couponValue(couponId), 0.0)

    private fun add(c: Call): Long {
        val customer = Backend.accounts.customer(c)
        val leaser = c.long("brokerId")?.let { Backend.leasers.byId(it) }
        val hours = c.int("hour")?.takeIf { it > 0 } ?: fail("请选择时长")
        val price = c.double("price")?.takeIf { it > 0 } ?: fail("价格无效")
        val time = millis(c.q("activityTime") ?: fail("请选择时间"), "yyyy-MM-dd HH:mm")!!
        val order = Order(Backend.nextId(), Backend.nextId(), customer, if (leaser == null) "publish" else "direct", leaser?.id,
                Backend.leasers.activity(c.long("activityId")), hours, price, c.q("gender"), time, c.int("minAge"), c.int("maxAge"),
                c.double("longitude") ?: fail("请选择地点"), c.double("latitude") ?: fail("请选择地点"), c.q("address"), c.q("remark"))
        orders.add(order)
        return order.requestId
    }

    private fun receive(c: Call): Any? {
        val leaser = Backend.leasers.leaser(c)
        val order = byRequest(c.long("requestId"))
        if (order.status != "matching") fail("邀约已结束")
        if (order.type == "direct") {
            if (order.brokerId != leaser.id) fail("不是邀请你的邀约")
            order.status = "waitpay"
            message(order, "broker", "时间经纪人${leaser.nickname}接受了您的邀约，请尽快付款。")
        } else if (leaser.id !in order.responses.values) {
            if ((order.gender ?: leaser.gender) != leaser.gender) fail("性别不符合要求")
            if (Backend.leasers.age(leaser) !in (order.minAge ?: 0)..(order.maxAge ?: 200)) fail("年龄不符合要求")
            order.responses[Backend.nextId()] = leaser.id
            message(order, "broker", "时间经纪人${leaser.nickname}应征了您的邀约。")
        }
        return null
    }

    private fun refuse(c: Call): Any? {
        val leaser = Backend.leasers.leaser(c)
        val order = byRequest(c.long("requestId"))
        if (order.status != "matching") fail("邀约已结束")
        if (order.type == "direct") {
            if (order.brokerId != leaser.id) fail("不是邀请你的邀约")
            order.status = "cancel"
            order.cancelReason = "时间经纪人拒绝了邀约"
            message(order, "broker", "时间经纪人${leaser.nickname}拒绝了您的邀约。")
        } else if (order.responses.values.remove(leaser.id)) {
            message(order, "broker", "时间经纪人${leaser.nickname}取消了应征。")
        }
        return null
    }

    private fun applied(c: Call): List<Map<String, Any?>> {
        val order = byRequest(Backend.accounts.customer(c), c.long("requestId"))
        if (order.status != "matching") return emptyList()
        return order.responses.map { (responseId, leaserId) ->
            val leaser = Backend.leasers.byId(leaserId)
            mapOf("orderId" to order.id, "brokerId" to leaser.id, "responseId" to responseId, "nickname" to leaser.nickname,
                    "avatar" to Backend.leasers.avatar(leaser), "kilometer" to Backend.leasers.distance(c, leaser), "gender" to leaser.gender)
        }
    }

    private fun confirm(c: Call): Any? {
        val order = byId(Backend.accounts.customer(c), c.long("orderId"))
        if (order.status != "matching") fail("订单当前无法确认")
        val leaserId = order.responses[c.long("responseId")]
        if (leaserId == null || leaserId != c.long("brokerId")) fail("该时间经纪人未应征")
        order.brokerId = leaserId
        order.status = "waitpay"
        message(order, "assistant", "您已选择时间经纪人${Backend.leasers.byId(leaserId).nickname}，请尽快付款。")
        return null
    }

    private fun toPay(c: Call): String? {
        val customer = Backend.accounts.customer(c)
        val order = byId(customer, c.long("orderId"))
        if (order.status != "waitpay") fail("订单当前无法支付")
        val couponId = c.long("couponId")?.also { if (!Backend.wallet.usable(customer, it)) fail("优惠券不可用") }
                ?: Backend.wallet.bestCoupon(customer)
        val amount = pay(order, couponId)
        val payWay = c.q("payWay")
        if (payWay == "wallet") {
            Backend.wallet.checkSafePassword(customer, c.q("safePassword"))
            if (Backend.wallet.balance(customer) < amount) fail("余额不足")
            Backend.wallet.useCoupon(couponId)
            Backend.wallet.book(customer, "expense", amount, "邀约付款（钱包）", -amount)
            paid(order, couponId, amount)
            return null
        }
        return Backend.wallet.trade(payWay, amount, "邀约付款") {
            Backend.wallet.book(customer, "expense", amount, if (payWay == "alipay") "邀约付款（支付宝）" else "邀约付款（微信）", 0.0)
            if (tick(order).status == "waitpay") {
                paid(order, couponId?.takeIf { Backend.wallet.usable(customer, it) }?.also { Backend.wallet.useCoupon(it) }, amount)
            } else {
                Backend.wallet.book(customer, "refund", amount, "邀约已取消，退款", amount)
            }
        }
    }

    private fun paid(order: Order, couponId: Long?, amount: Double) {
        order.couponId = couponId
        order.payPrice = amount
        order.code = (1..6).map { (0..9).random() }.joinToString("")
        order.status = "waitmeet"
        message(order, "assistant", "已付款%.2f元，请按时赴约，时间经纪人到达后出示邀约码。".format(amount))
    }

    private fun code(c: Call): String {
        val order = byId(Backend.accounts.customer(c), c.long("orderId"))
        if (order.status != "waitmeet") fail("当前没有可用的邀约码")
        return order.code!!
    }

    private fun arrive(c: Call): Any? {
        val leaser = Backend.leasers.leaser(c)
        val order = orders.find { it.id == c.long("orderId") && it.brokerId == leaser.id }?.let(::tick) ?: fail("订单不存在")
        if (order.status != "waitmeet") fail("订单当前无法开始")
        if (order.code != c.q("code")) fail("邀约码错误")
        order.status = "meeting"
        order.arrived = Backend.now()
        message(order, "broker", "时间经纪人${leaser.nickname}已到达，邀约开始计时。")
        return null
    }

    private fun grade(c: Call): Any? {
        val order = byId(Backend.accounts.customer(c), c.long("orderId"))
        if (order.status != "finish") fail("订单完成后才能评价")
        if (order.grade != null) fail("已经评价过了")
        val grade = listOf("realnessGrade", "ontimeGrade", "syntheticalGrade").map { c.int(it)?.takeIf { g -> g in 1..5 } ?: fail("请为每一项评分") }
        order.grade = grade
        return null
    }

    private fun cancel(c: Call): Any? {
        val customer = Backend.accounts.customer(c)
        val order = byRequest(customer, c.long("requestId"))
        val reason = c.q("cancelReason")?.trim() ?: fail("请选择或者输入取消原因")
        if (order.status !in listOf("matching", "waitpay", "waitmeet")) fail("订单当前无法取消")
        if (order.status == "waitmeet") Backend.wallet.book(customer, "refund", order.payPrice!!, "邀约取消退款", order.payPrice!!)
        order.status = "cancel"
        order.cancelReason = reason
        message(order, "assistant", "邀约已取消：$reason")
        return null
    }

    private fun afresh(c: Call): Long {
        val order = byRequest(Backend.accounts.customer(c), c.long("requestId"))
        if (order.status != "matching" || order.type != "publish") fail("订单当前无法重新匹配")
        order.requestId = Backend.nextId()
        order.responses.clear()
        order.endtime = Backend.now() + EXPIRY
        return order.requestId
    }

    private fun messages(c: Call): List<Message> {
        val customer = Backend.accounts.customer(c)
        orders.filter { it.customer == customer }.forEach { tick(it) }
        return messages.filter { it.customerId == customer.id }.reversed()
    }

    private fun message(c: Call) = messages(c).find { it.id == c.long("msgId") } ?: fail("消息不存在")

    val routes: Map<String, (Call) -> Any?> = mapOf(
            "api/broker/request/add" to ::add,
            "api/broker/response/receive" to ::receive,
            "api/broker/response/refuse" to ::refuse,
            "api/broker/response/matching" to ::applied,
            "api/broker/order/confirm" to ::confirm,
            "api/broker/pay/toPay" to ::toPay,
            "api/broker/customer/code" to ::code,
            "api/broker/broker/arrive" to ::arrive,
            "api/broker/order/grade" to ::grade,
            "api/broker/customer/cancel" to ::cancel,
            "api/broker/request/afreshMactch" to ::afresh,
            "api/broker/order/customer/list" to { c ->
                val customer = Backend.accounts.customer(c)
                c.page(orders.filter { it.customer == customer }.reversed().map { json(tick(it), c) })
            },
            "api/broker/order/customer/detail" to { c -> json(byRequest(Backend.accounts.customer(c), c.long("requestId")), c) },
            "api/broker/msg/list" to { c ->
                c.page(messages(c).map { mapOf("id" to it.id, "enRead" to it.enRead, "type" to it.type, "createtime" to it.createtime, "content" to it.content) })
            },
            "api/broker/msg/read" to { c -> message(c).enRead = true; null },
            "api/broker/msg/delete" to { c -> messages.remove(message(c)); null },
            "api/broker/msg/unReadCount" to { c -> messages(c).count { !it.enRead } }
    )
}
