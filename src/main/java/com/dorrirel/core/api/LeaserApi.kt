/*
 * Declares the Retrofit HTTP endpoints the app calls on one backend: login and registration,
 * profile editing, photos, activities, map and list searches, orders and wallet operations. Each
 * method maps to one path. Most methods return an RxJava Observable that sends the request when
 * subscribed, while a few return a Retrofit Call for blocking or callback use. All but three are
 * GETs whose arguments travel as query parameters. Callers share one instance through the
 * companion object's lazily created api property.
 */
package com.dorrirel.core.api

import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.Sexual
import com.dorrirel.core.enums.Zodiac
import com.dorrirel.core.model.AccountItem
import com.dorrirel.core.model.AccountResult
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.core.model.ApiResult
import com.dorrirel.core.model.FavorLeaser
import com.dorrirel.core.model.Leaser
import com.dorrirel.core.model.LeaserDetail
import com.dorrirel.core.model.LoginResult
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.core.model.PhotoItem
import com.dorrirel.core.model.UserInfo

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Observable return types work only if the Retrofit instance has an RxJava call adapter; Call
 * return types need none.
 */
interface LeaserApi {

    /**
     * Both parameters default to null, and Retrofit leaves null query values out of the URL, so
     * login() with no arguments sends neither mobile nor password.
     */
    @GET("/api/broker/broker/login")
    fun login(@Query("mobile") mobile: String? = null, @Query("password") password: String? = null): Observable<LoginResult>

    /**
     * Only non-null arguments become query parameters; gender is an enum and becomes a string via
     * the Retrofit string converter, which falls back to toString().
     */
    @GET("/api/broker/broker/register")
    fun register(
            @Query("mobile") mobile: String? = null,
            @Query("password") password: String? = null,
            @Query("captcha") captcha: String? = null,
            @Query("uuid") uuid: String? = null,
            @Query("nickname") nickname: String? = null,
            @Query("avatar") avatar: String? = null,
            @Query("gender") gender: Gender? = null,
            @Query("birthday") birthday: String? = null
    ): Observable<ApiResult<String>>

    /**
     * Same shape as register without the profile fields: mobile, new password, captcha and uuid go
     * out in one request.
     */
    @GET("/api/broker/broker/resetPassword")
    fun retrieve(@Query("mobile") mobile: String? = null,
                       @Query("password") password: String? = null,
                       @Query("captcha") captcha: String? = null,
                       @Query("uuid") uuid: String? = null): Observable<ApiResult<String>>

    /**
     * Nothing is sent until the caller runs execute(), which blocks, or enqueue() on the returned
     * Call.
     */
    @GET("/api/broker/broker/imToken")
    fun imToken(): Call<String>

    /**
     * online is a non-nullable Boolean, so onLine is always present as "true" or "false".
     */
    @GET("/api/broker/broker/updateOnline")
    fun online(@Query("onLine") online: Boolean): Observable<ApiResult<String>> //业务员在线
    @GET("/api/broker/broker/heartbeat")
    fun heartbeat(): Observable<ApiResult<String>> //上报心跳

    /**
     * Same path as isOnlineSync; this variant is asynchronous and emits the Boolean body directly,
     * not wrapped in ApiResult.
     */
    @GET("/api/broker/broker/getOnline")
    fun isOnline(): Observable<Boolean> //是否在线
    @GET("/api/broker/broker/getOnline")
    fun isOnlineSync(): Call<Boolean> //是否在线

    /**
     * deviceType defaults to "android" but deviceId has no default, so callers pass it explicitly;
     * if it is null, only deviceType is sent.
     */
    @GET("/api/broker/broker/updateDevice")
    fun updatePushId(@Query("deviceId") deviceId: String?, @Query("deviceType") deviceType: String = "android"): Observable<ApiResult<String>>
    @GET("/api/broker/broker/info")
    fun info(): Observable<UserInfo>
    @GET("/api/broker/broker/direct/count")
    fun invintCount(): Observable<Int>
    /**
     * Every argument is optional and nulls are dropped, so a caller names only the fields to
     * change; for example, update(nickname = "A") sends just nickname=A.
     */
    @GET("/api/broker/broker/update")
    fun update(
            @Query("nickname") nickname: String? = null,
            @Query("idCard") idCard: String? = null,
            @Query("realName") realName: String? = null,
            @Query("avatar") avatar: String? = null,
            @Query("cover") cover: String? = null,
            @Query("gender") gender: Gender? = null,
            @Query("privince") privince: String? = null,
            @Query("city") city: String? = null,
            @Query("district") district: String? = null,
            @Query("birthday") birthday: String? = null,
            @Query("address") address: String? = null,
            @Query("sexual") sexual: Sexual? = null,
            @Query("zodiac") zodiac: Zodiac? = null,
            @Query("career") career: String? = null,
            @Query("stature") stature: Int? = null,
            @Query("weight") weight: Int? = null,
            @Query("intro") intro: String? = null,
            @Query("aliAccount") aliAccount: String? = null,
            @Query("wxAccount") wxAccount: String? = null,
            @Query("longitude") longitude: Double? = null,
            @Query("latitude") latitude: Double? = null
    ): Observable<ApiResult<String>>


    /**
     * With the defaults, myPhotos() asks for pageIndex 0 with a pageSize of 20.
     */
    @GET("/api/broker/broker/photo")
    fun myPhotos(@Query("pageIndex") pageIndex: Int = 0, @Query("pageSize") pageSize: Int = 20): Observable<ApiResult<List<PhotoItem>>>
    @GET("/api/broker/broker/photo/customer")
    fun lesseePhotos(@Query("customerId") customerId: Long, @Query("pageIndex") pageIndex: Int = 0, @Query("pageSize") pageSize: Int = 20): Observable<ApiResult<List<PhotoItem>>>
    /**
     * The caller builds the RequestBody, including its content type, and Retrofit sends it
     * unchanged as the POST body.
     */
    @POST("/api/broker/broker/photo/add")
    fun addPhoto(@Body body: RequestBody): Observable<ApiResult<String>> //发布宝模照片

    @POST("/api/broker/broker/activity/add")
    fun setActivities(@Body body: RequestBody): Observable<ApiResult<String>>
    /**
     * Unpaged: the whole list arrives in one response.
     */
    @GET("/api/broker/broker/myActivities")
    fun activities(): Observable<List<ActivityItem>>

    /**
     * Kotlin names differ from wire names: pid goes out as idCard, pidFront as idCardFront and
     * pidBack as idCardOther.
     */
    @GET("/api/broker/broker/approve")
    fun verify(
            @Query("realName") name: String?,
            @Query("idCard") pid: String?,
            @Query("idCardFront") pidFront: String?,
            @Query("idCardOther") pidBack: String?
    ): Observable<ApiResult<String>> //上传用户身份审核信息

    /**
     * pageIndex has no default here, so every caller states the page it wants.
     */
    @GET("/api/broker/broker/myFans")
    fun fans(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 20): Observable<ApiResult<List<FavorLeaser>>>

    /**
     * When both coordinates are null, the request carries only brokerId.
     */
    @GET("/api/broker/broker/detail")
    fun detail(@Query("brokerId") id: Long, @Query("longitude") longitude: Double? = null, @Query("latitude") latitude: Double? = null): Observable<LeaserDetail>
    /**
     * Shares path and parameters with detail but returns a Call for synchronous execution.
     */
    @GET("/api/broker/broker/detail")
    fun detailSync(@Query("brokerId") id: Long, @Query("longitude") longitude: Double? = null, @Query("latitude") latitude: Double? = null): Call<LeaserDetail>

    /**
     * minLongitude to maxLongitude and minLatitude to maxLatitude bound a rectangle; any null
     * filter is left out, and the unwrapped list is not paged.
     */
    @GET("/api/broker/broker/map")
    fun inMap(
            @Query("activityId") id: Long? = null,
            @Query("gender") gender: Gender? = null,
            @Query("minAge") minAge: Int? = null,
            @Query("maxAge") maxAge: Int? = null,
            @Query("minPrice") minPrice: Int? = null,
            @Query("maxPrice") maxPrice: Int? = null,
            @Query("province") province: String? = null,
            @Query("city") city: String? = null,
            @Query("district") district: String? = null,
            @Query("minLongitude") minLongitude: Double? = null,
            @Query("maxLongitude") maxLongitude: Double? = null,
            @Query("minLatitude") minLatitude: Double? = null,
            @Query("maxLatitude") maxLatitude: Double? = null
    ): Observable<List<Leaser>>

    /**
     * Unlike inMap, this takes one point and a nickname and pages results, by default page 0 of
     * 20.
     */
    @GET("/api/broker/broker/kilometer")
    fun inList(
            @Query("activityId") id: Long? = null,
            @Query("nickname") nickname: String? = null,
            @Query("gender") gender: Gender? = null,
            @Query("minAge") minAge: Int? = null,
            @Query("maxAge") maxAge: Int? = null,
            @Query("minPrice") minPrice: Int? = null,
            @Query("maxPrice") maxPrice: Int? = null,
            @Query("province") province: String? = null,
            @Query("city") city: String? = null,
            @Query("district") district: String? = null,
            @Query("longitude") longitude: Double? = null,
            @Query("latitude") latitude: Double? = null,
            @Query("pageIndex") pageIndex: Int = 0,
            @Query("pageSize") pageSize: Int = 20
    ): Observable<ApiResult<List<Leaser>>> //列表查询陪玩

    /**
     * The coordinates are nullable but have no defaults, so callers must pass them, even as null.
     */
    @GET("/api/broker/order/broker/list")
    fun orderList(
            @Query("longitude") longitude: Double?,
            @Query("latitude") latitude: Double?,
            @Query("pageIndex") pageIndex: Int,
            @Query("pageSize") pageSize: Int = 20
    ): Observable<ApiResult<List<OrderDetail>>>
    /**
     * If requestId is null, the parameter is omitted.
     */
    @GET("/api/broker/order/broker/detail")
    fun orderDetail(
            @Query("longitude") longitude: Double?,
            @Query("latitude") latitude: Double?,
            @Query("requestId") requestId: Long? = null
    ): Observable<OrderDetail> //根据id取订单详情

    @GET("/api/broker/broker/arrive")
    fun arrive(@Query("orderId") orderId: Long? = null, @Query("code") code: String? = null): Observable<ApiResult<String>>

    /**
     * The Kotlin name reason maps to the cancelReason query parameter.
     */
    @GET("/api/broker/broker/cancel")
    fun cancel(@Query("requestId") requestId: Long? = null, @Query("cancelReason") reason: String? = null): Observable<ApiResult<String>> //取消订单

    @GET("/api/broker/broker/award")
    fun award(): Observable<String> //提成详情

    @GET("/api/broker/broker/wallet")
    fun wallet(): Observable<Double> //我的钱包
    /**
     * Paged like fans: pageIndex is required and pageSize defaults to 20.
     */
    @GET("/api/broker/broker/wallet/detail")
    fun walletDetail(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 20): Observable<ApiResult<List<AccountItem>>> //我的钱包收支详情
    @GET("/api/broker/broker/account")
    fun account(): Observable<AccountResult> //我的钱包收支项目
    /**
     * oldPwd is sent as oldPassword and the new value as password.
     */
    @GET("/api/broker/broker/updatePassword")
    fun password(@Query("oldPassword") oldPwd: String? = null, @Query("password") password: String? = null): Observable<ApiResult<String>> //修改登录密码
    /**
     * The Kotlin password argument travels as safePassword, alongside mobile, captcha and uuid.
     */
    @GET("/api/broker/broker/setSafePassword")
    fun setSafePassword(@Query("mobile") mobile: String? = null, @Query("safePassword") password: String? = null, @Query("captcha") captcha: String? = null, @Query("uuid") uuid: String? = null): Observable<ApiResult<String>> //修改支付密码
    /**
     * payWay is the only non-nullable argument, so it is always sent; price and safePassword are
     * dropped when null.
     */
    @GET("/api/broker/broker/cash")
    fun withdraw(@Query("price") price: Double?, @Query("payWay") payWay: String, @Query("safePassword") safePassword: String?): Observable<ApiResult<String>> //申请提现

    @POST("/api/broker/broker/complain")
    fun complain(@Body body: RequestBody): Observable<ApiResult<String>>

    companion object {
        // lazy builds the instance on the first read of api and returns that same instance
        // afterwards; the default lazy mode is synchronized, so concurrent first reads still
        // create only one.
        val api: LeaserApi by lazy {
            // Every path above begins with a slash, which Retrofit resolves from the host root of
            // this base URL, not relative to any path segment.
            BaseApi.api("https://admin.service.example/", LeaserApi::class.java)
        }
    }
}
