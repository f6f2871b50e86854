// Stand-in for the app's backend (leasers): seeded from leasers.json beside this file; the activity categories, the map
// and list searches, a leaser's detail and photos, and the leasers' own tokens.
package stubs.backend

import com.google.gson.Gson
import java.util.Calendar

class Activity(val id: Long, val name: String, val description: String?, val price: Double, val colour: String)

class OfferedActivity(val id: Long, val price: Double)

class Leaser(val id: Long, val nickname: String, val gender: String, val birthday: String, val career: String?,
             val province: String?, val city: String?, val district: String?, val zodiac: String?, val sexual: String?,
             val stature: Int?, val weight: Int?, val intro: String?, val latitude: Double, val longitude: Double,
             val score: Double, val colour: String, val photos: List<String>, val activities: List<OfferedActivity>,
             val token: String, val imToken: String)

class Leasers(seedJson: String) {
    private class Seed(val activities: List<Activity>, val leasers: List<Leaser>)

    private val seed = Gson().fromJson(seedJson, Seed::class.java)

    fun byId(id: Long?) = seed.leasers.find { it.id == id } ?: fail("时间经纪人不存在")
    fun byToken(token: String?) = seed.leasers.find { it.token == token }
    fun byImToken(token: String?) = seed.leasers.find { it.imToken == token }
    fun activity(id: Long?) = seed.activities.find { it.id == id } ?: fail("活动不存在")

    /** The leaser that the `token` header names (the leaser's side: accept, reject, arrive). */
    fun leaser(c: Call) = byToken(c.token) ?: fail("登录已失效，请重新登录", -5)

    fun avatar(leaser: Leaser) = Backend.seedUrl(leaser.colour)

    private fun categories() = seed.activities.map {
        mapOf("id" to it.id, "name" to it.name, "icon" to Backend.seedUrl(it.colour), "description" to it.description, "price" to it.price)
    }

    private fun activities(leaser: Leaser) = leaser.activities.map { offered ->
        activity(offered.id).let { mapOf("id" to it.id, "name" to it.name, "icon" to Backend.seedUrl(it.colour), "description" to it.description, "price" to offered.price) }
    }

    fun age(leaser: Leaser): Int {
        val born = Calendar.getInstance().apply { timeInMillis = millis(leaser.birthday)!! }
        val now = Calendar.getInstance()
        return now.get(Calendar.YEAR) - born.get(Calendar.YEAR) - if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) 1 else 0
    }

    /** The score out of 10: the seeded score averaged with twice each overall grade (1 to 5 stars) of the leaser's orders. */
    fun score(leaser: Leaser): Float {
        val grades = listOf(leaser.score) + Backend.orders.grades(leaser.id).map { it * 2.0 }
        return Math.round(grades.average() * 10) / 10f
    }

    /** The filter of the map and the list: activity (0 is all), gender, age, price (of the activity, or of any) and area. */
    private fun matches(c: Call, leaser: Leaser): Boolean {
        val activityId = c.long("activityId")?.takeIf { it != 0L }
        val offered = leaser.activities.filter { activityId == null || it.id == activityId }
        val age = age(leaser)
        return offered.isNotEmpty()
                && (c.q("gender") ?: leaser.gender) == leaser.gender
                && age >= (c.int("minAge") ?: 0) && age <= (c.int("maxAge") ?: Int.MAX_VALUE)
                && offered.any { it.price >= (c.int("minPrice") ?: 0) && it.price <= (c.int("maxPrice") ?: Int.MAX_VALUE) }
                && (c.q("province") ?: leaser.province) == leaser.province
                && (c.q("city") ?: leaser.city) == leaser.city
                && (c.q("district") ?: leaser.district) == leaser.district
    }

    private fun item(leaser: Leaser, kilometer: Float?) = mapOf("id" to leaser.id, "nickname" to leaser.nickname, "avatar" to avatar(leaser),
            "activities" to activities(leaser), "kilometer" to kilometer, "gender" to leaser.gender,
            "longitude" to leaser.longitude, "latitude" to leaser.latitude)

    /** Kilometres from the position in the query (longitude, latitude) to the leaser, or null without one. */
    fun distance(c: Call, leaser: Leaser): Float? {
        val lat = c.double("latitude") ?: return null
        val lon = c.double("longitude") ?: return null
        return if (lat == 0.0 && lon == 0.0) null else kilometres(lat, lon, leaser.latitude, leaser.longitude)
    }

    private fun map(c: Call) = seed.leasers.filter {
        matches(c, it) && it.latitude >= (c.double("minLatitude") ?: -90.0) && it.latitude <= (c.double("maxLatitude") ?: 90.0)
                && it.longitude >= (c.double("minLongitude") ?: -180.0) && it.longitude <= (c.double("maxLongitude") ?: 180.0)
    }.map { item(it, null) }

    private fun kilometer(c: Call): Paged {
        val nickname = c.q("nickname")
        val found = seed.leasers.filter { matches(c, it) && (nickname == null || it.nickname.contains(nickname, true)) }
                .map { it to distance(c, it) }.sortedBy { it.second ?: Float.MAX_VALUE }
        return c.page(found.map { item(it.first, it.second) })
    }

    private fun detail(c: Call): Map<String, Any?> {
        val leaser = byId(c.long("brokerId"))
        val customer = Backend.accounts.customerOrNull(c)
        return mapOf("id" to leaser.id, "nickname" to leaser.nickname, "avatar" to avatar(leaser), "birthday" to millis(leaser.birthday),
                "career" to leaser.career, "province" to leaser.province, "city" to leaser.city, "district" to leaser.district,
                "zodiac" to leaser.zodiac, "weight" to leaser.weight, "stature" to leaser.stature, "sexual" to leaser.sexual,
                "fans" to Backend.accounts.all.count { leaser.id in it.favourites }, "score" to score(leaser),
                "activities" to activities(leaser), "kilometer" to distance(c, leaser), "gender" to leaser.gender,
                "longitude" to leaser.longitude, "latitude" to leaser.latitude, "intro" to leaser.intro,
                "enEnshrine" to (customer?.favourites?.contains(leaser.id) ?: false))
    }

    private fun photos(c: Call): Paged {
        val leaser = byId(c.long("brokerId"))
        return c.page(leaser.photos.mapIndexed { i, colour -> mapOf("id" to leaser.id * 100 + i, "path" to Backend.seedUrl(colour)) })
    }

    val routes: Map<String, (Call) -> Any?> = mapOf(
            "api/broker/activity/all" to { _ -> categories() },
            "api/broker/broker/map" to ::map,
            "api/broker/broker/kilometer" to ::kilometer,
            "api/broker/broker/detail" to ::detail,
            "api/broker/customer/photo/broker" to ::photos
    )
}
