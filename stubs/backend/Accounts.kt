// Stand-in for the app's backend (customer accounts): captchas, register, login, info, update, passwords, device,
// IM token, the customer's photos, favourites (enshrine), complaints and the share link.
package stubs.backend

import java.util.Random
import java.util.UUID

class Customer(val id: Long, val mobile: String, var password: String) {
    var token = UUID.randomUUID().toString()
    val imToken = UUID.randomUUID().toString()
    var nickname: String? = null
    var avatar: String? = null
    var cover: String? = null
    var gender: String? = null
    var birthday: Long? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var address: String? = null
    var sexual: String? = null
    var zodiac: String? = null
    var career: String? = null
    var stature: Int? = null
    var weight: Int? = null
    var intro: String? = null
    var idCard: String? = null
    var realName: String? = null
    var deviceId: String? = null
    var deviceType: String? = null
    var aliAccount: String? = null
    var wxAccount: String? = null
    var safePassword: String? = null
    val favourites = LinkedHashSet<Long>()
    val photos = mutableListOf<Map<String, Any>>()

    fun info() = mapOf("id" to id, "nickname" to nickname, "avatar" to avatar, "career" to career, "province" to province,
            "city" to city, "district" to district, "gender" to gender, "birthday" to birthday, "zodiac" to zodiac, "intro" to intro,
            "stature" to stature, "weight" to weight, "safePassword" to (safePassword != null), "sexual" to sexual,
            "enApprove" to (realName != null && idCard != null), "idCard" to idCard, "realName" to realName)
}

class Accounts {
    private val customers = mutableListOf<Customer>()
    private val captchas = LinkedHashMap<String, Pair<String, String>>()
    private val complaints = mutableListOf<Map<String, Any?>>()
    private val random = Random()

    val all: List<Customer> get() = customers

    fun byImToken(token: String?) = customers.find { it.imToken == token }

    /** The customer that the `token` header names; a missing or unknown token is code -5 (the app logs out). */
    fun customer(c: Call) = c.token?.let { t -> customers.find { it.token == t } } ?: fail("登录已失效，请重新登录", -5)

    fun customerOrNull(c: Call) = if (c.token == null) null else customer(c)

    private fun checkCaptcha(c: Call, mobile: String) {
        val sent = captchas[c.q("uuid") ?: fail("请先获取验证码")]
        if (sent == null || sent.first != mobile || sent.second != c.q("captcha")) fail("验证码错误")
        captchas.remove(c.q("uuid"))
    }

    /** The code last sent to [mobile], as its text message brings it to the user (there is no SMS here). */
    fun sentCode(mobile: String) = captchas.values.lastOrNull { it.first == mobile }?.second

    private fun captcha(c: Call): Map<String, String> {
        val mobile = c.need("mobile")
        val uuid = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1000000))
        captchas[uuid] = mobile to code
        return mapOf("captcha" to code, "uuid" to uuid)
    }

    private fun register(c: Call): Any? {
        val mobile = c.need("mobile").trim()
        val password = c.need("password")
        if (c.q("confirmPassword") != null && c.q("confirmPassword") != password) fail("两次输入的密码不一致")
        if (customers.any { it.mobile == mobile }) fail("该手机号已注册")
        checkCaptcha(c, mobile)
        val customer = Customer(Backend.nextId(), mobile, password)
        customer.nickname = c.q("nickname")
        customer.avatar = c.q("avatar")
        customer.gender = c.q("gender")
        customer.birthday = millis(c.q("birthday"))
        customers.add(customer)
        Backend.wallet.welcome(customer)
        return null
    }

    private fun login(c: Call): Map<String, String> {
        val customer = customers.find { it.mobile == c.q("mobile")?.trim() && it.password == c.q("password") } ?: fail("手机号或密码错误")
        customer.token = UUID.randomUUID().toString()
        return mapOf("id" to customer.id.toString(), "token" to customer.token, "imToken" to customer.imToken)
    }

    private fun resetPassword(c: Call): Any? {
        val mobile = c.need("mobile").trim()
        val customer = customers.find { it.mobile == mobile } ?: fail("该手机号尚未注册")
        val password = c.need("password")
        checkCaptcha(c, mobile)
        customer.password = password
        return null
    }

    private fun updatePassword(c: Call): Any? {
        val customer = customer(c)
        if (customer.password != c.q("oldPassword")) fail("原密码错误")
        customer.password = c.need("password")
        return null
    }

    private fun setSafePassword(c: Call): Any? {
        val customer = customer(c)
        val mobile = c.need("mobile").trim()
        if (mobile != customer.mobile) fail("手机号与账号不符")
        val password = c.need("safePassword")
        if (!password.matches(Regex("\\d{6}"))) fail("安全密码须为6位数字")
        checkCaptcha(c, mobile)
        customer.safePassword = password
        return null
    }

    private fun update(c: Call): Any? {
        val customer = customer(c)
        customer.apply {
            c.q("nickname")?.let { nickname = it }
            c.q("idCard")?.let { idCard = it }
            c.q("realName")?.let { realName = it }
            c.q("avatar")?.let { avatar = it }
            c.q("cover")?.let { cover = it }
            c.q("gender")?.let { gender = it }
            c.q("privince")?.let { province = it }
            c.q("city")?.let { city = it }
            c.q("district")?.let { district = it }
            c.q("birthday")?.let { birthday = millis(it) }
            c.q("address")?.let { address = it }
            c.q("sexual")?.let { sexual = it }
            c.q("zodiac")?.let { zodiac = it }
            c.q("career")?.let { career = it }
            c.q("stature")?.let { stature = it.toIntOrNull() ?: fail("身高无效") }
            c.q("weight")?.let { weight = it.toIntOrNull() ?: fail("体重无效") }
            c.q("intro")?.let { intro = it }
            c.q("deviveId")?.let { deviceId = it }
            c.q("aliAccount")?.let { aliAccount = it }
            c.q("wxAccount")?.let { wxAccount = it }
        }
        return null
    }

    private fun updateDevice(c: Call): Any? {
        val customer = customer(c)
        customer.deviceId = c.need("deviceId")
        customer.deviceType = c.q("deviceType")
        return null
    }

    private fun addPhotos(c: Call): Any? {
        val customer = customer(c)
        val list = c.json().getAsJsonArray("phototList") ?: fail("请选择照片")
        list.map { it.asJsonObject }.forEach {
            customer.photos.add(0, mapOf("id" to Backend.nextId(), "path" to (it.get("path")?.asString ?: fail("照片地址无效"))))
        }
        return null
    }

    private fun deletePhoto(c: Call): Any? {
        val customer = customer(c)
        val id = c.long("id")
        if (!customer.photos.removeAll { it["id"] == id }) fail("照片不存在")
        return null
    }

    private fun enshrine(c: Call): Any? {
        val customer = customer(c)
        val leaser = Backend.leasers.byId(c.long("brokerId"))
        if (c.q("enEnshrine") == "true") customer.favourites.add(leaser.id) else customer.favourites.remove(leaser.id)
        return null
    }

    private fun myEnshrine(c: Call): Paged {
        val customer = customer(c)
        return c.page(customer.favourites.reversed().map { Backend.leasers.byId(it) }.map {
            mapOf("brokerId" to it.id, "brokerNickname" to it.nickname, "customerId" to customer.id,
                    "customerNickname" to (customer.nickname ?: ""), "avatar" to Backend.seedUrl(it.colour), "intro" to it.intro)
        })
    }

    private fun complain(c: Call): Any? {
        val customer = customer(c)
        val json = c.json()
        val content = json.get("content")?.asString?.trim()
        if (content.isNullOrEmpty()) fail("请输入投诉或者建议内容")
        val orderId = json.get("orderId")?.takeIf { !it.isJsonNull }?.asLong?.takeIf { it != 0L }
        if (orderId != null) Backend.orders.byId(customer, orderId)
        val type = json.get("type")?.asString?.takeIf { it == "broker" || it == "platform" } ?: fail("投诉类型无效")
        val photos = json.getAsJsonArray("photos")?.map { it.asJsonObject.get("path").asString } ?: emptyList()
        complaints.add(mapOf("customerId" to customer.id, "orderId" to orderId, "type" to type, "content" to content, "photos" to photos))
        return null
    }

    val routes: Map<String, (Call) -> Any?> = mapOf(
            "api/broker/captcha/get" to ::captcha,
            "api/broker/customer/register" to ::register,
            "api/broker/customer/login" to ::login,
            "api/broker/customer/resetPassword" to ::resetPassword,
            "api/broker/customer/updatePassword" to ::updatePassword,
            "api/broker/customer/setSafePassword" to ::setSafePassword,
            "api/broker/customer/info" to { c -> customer(c).info() },
            "api/broker/customer/detail" to { c ->
                customer(c)
                (customers.find { it.id == c.long("id") } ?: fail("用户不存在")).run { mapOf("id" to id, "nickname" to nickname, "avatar" to avatar, "gender" to gender) }
            },
            "api/broker/customer/update" to ::update,
            "api/broker/customer/updateDevice" to ::updateDevice,
            "api/broker/customer/imToken" to { c -> customer(c).imToken },
            "api/broker/customer/photo" to { c -> c.page(customer(c).photos) },
            "api/broker/customer/photo/add" to ::addPhotos,
            "api/broker/photo/delete" to ::deletePhoto,
            "api/broker/customer/enshrine" to ::enshrine,
            "api/broker/customer/MyEnshrine" to ::myEnshrine,
            "api/broker/customer/complain" to ::complain,
            "api/broker/customer/award" to { c -> "${Backend.baseUrl}share?inviter=${customer(c).id}" }
    )
}
