/*
 * Declares the customer-side HTTP endpoints as a Retrofit interface, so callers call plain Kotlin
 * methods and get back RxJava Observables or Retrofit Calls for the matching request. Annotations
 * map each argument to a URL query parameter, a form field or a raw request body. The shared
 * instance in the companion is built once from a base URL and this interface. Most list endpoints
 * page with pageIndex and pageSize, and pageSize defaults to 20. Retrofit drops nullable query
 * arguments left null from the URL, so one method can send any subset of optional fields.
 */
package com.dorrirel.core.api

import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.Sexual
import com.dorrirel.core.enums.Zodiac
import com.dorrirel.core.model.AccountItem
import com.dorrirel.core.model.AccountResult
import com.dorrirel.core.model.ApiResult
import com.dorrirel.core.model.CouponItem
import com.dorrirel.core.model.FavorLeaser
import com.dorrirel.core.model.LeaserDetail
import com.dorrirel.core.model.LoginResult
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.core.model.PhotoItem
import com.dorrirel.core.model.UserInfo
import com.dorrirel.core.model.WalletResultDto

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LesseeApi {
    companion object {
        /**
         * Built on first access and then reused. Kotlin's default lazy delegate is synchronized,
         * so concurrent first callers get the same instance. Every path below starts with a slash,
         * so Retrofit resolves it against the host root, and any path segment added to this base
         * URL would be ignored.
         */
        val api: LesseeApi by lazy { BaseApi.api("https://api.service.example/", LesseeApi::class.java) }
    }

    /**
     * The caller builds the whole RequestBody, including its media type, and Retrofit sends it as
     * given.
     */
    @POST("/api/broker/customer/photo/add")
    fun addPhoto(@Body body: RequestBody): Observable<ApiResult<String>>

    /**
     * The response is typed as a plain String rather than wrapped in ApiResult like most endpoints
     * here.
     */
    @GET("/api/broker/customer/award")
    fun award(): Observable<String>

    /**
     * Both arguments default to null, and null query parameters are omitted, so cancel() with no
     * arguments sends the request with no query string at all.
     */
    @GET("/api/broker/customer/cancel")
    fun cancel(
            @Query("requestId")
            requestId: Long? = null,
            @Query("cancelReason")
            reason: String? = null
    ): Observable<ApiResult<String>>

    @POST("/api/broker/customer/complain")
    fun complain(@Body body: RequestBody): Observable<ApiResult<String>>

    /**
     * With the defaults this asks for the first page of 20, because page numbering in these
     * defaults starts at 0.
     */
    @GET("/api/broker/customer/coupon")
    fun coupons(
            @Query("pageIndex")
            pageIndex: Int = 0,
            @Query("pageSize")
            pageSize: Int = 20
    ): Observable<ApiResult<List<CouponItem>>>

    @GET("/api/broker/customer/detail")
    fun detail(@Query("id") id: Long): Observable<LeaserDetail>

    /**
     * Hits the same endpoint as detail, but a Call can be run with execute() on the current thread
     * or with enqueue(), without subscribing to an Observable.
     */
    @GET("/api/broker/customer/detail")
    fun detailSync(@Query("id") id: Long): Call<LeaserDetail>

    /**
     * Sent as a GET with all three grades in the query string; a null orderId is left out of the
     * URL.
     */
    @GET("/api/broker/order/grade")
    fun evaluate(
            @Query("orderId")
            orderId: Long?,
            @Query("realnessGrade")
            realness: Int,
            @Query("ontimeGrade")
            ontime: Int,
            @Query("syntheticalGrade")
            synthetical: Int
    ): Observable<ApiResult<String>>

    /**
     * Unlike coupons, pageIndex has no default, so every caller must pick the page.
     */
    @GET("/api/broker/customer/MyEnshrine")
    fun favorities(
            @Query("pageIndex")
            pageIndex: Int,
            @Query("pageSize")
            pageSize: Int = 20
    ): Observable<ApiResult<List<FavorLeaser>>>

    /**
     * focus is sent as the text true or false under enEnshrine, so this one endpoint both adds and
     * removes the broker.
     */
    @GET("/api/broker/customer/enshrine")
    fun focus(
            @Query("brokerId")
            brokerId: Long,
            @Query("enEnshrine")
            focus: Boolean
    ): Observable<ApiResult<String>>

    /**
     * Returns a Call rather than an Observable, so the caller decides whether it runs
     * synchronously or is enqueued.
     */
    @GET("/api/broker/customer/imToken")
    fun imToken(): Call<String>


    @GET("/api/broker/customer/info")
    fun info(): Observable<UserInfo>

    /**
     * Blocking-capable twin of info, for code that needs the user before it can continue.
     */
    @GET("/api/broker/customer/info")
    fun infoSync(): Call<UserInfo>

    /**
     * brokerId is required; the paging defaults match myPhotos.
     */
    @GET("/api/broker/customer/photo/broker")
    fun leaserPhotos(
            @Query("brokerId")
            brokerId: Long,
            @Query("pageIndex")
            pageIndex: Int = 0,
            @Query("pageSize")
            pageSize: Int = 20
    ): Observable<ApiResult<List<PhotoItem>>>

    /**
     * mobile goes into the URL query while password goes into the form-encoded body.
     * FormUrlEncoded requires at least one Field parameter, and password supplies it.
     */
    @FormUrlEncoded
    @POST("/api/broker/customer/login")
    fun login(
            @Query("mobile")
            mobile: String? = null,
            @Field("password")
            password: String? = null
    ): Observable<LoginResult>

    @GET("/api/broker/customer/coupon/max")
    fun maxCoupon(): Observable<CouponItem>

    @GET("/api/broker/customer/photo")
    fun myPhotos(
            @Query("pageIndex")
            pageIndex: Int = 0,
            @Query("pageSize")
            pageSize: Int = 20
    ): Observable<ApiResult<List<PhotoItem>>>

    /**
     * Null coordinates are omitted from the query, so the request can still go out without a
     * location.
     */
    @GET("/api/broker/order/customer/detail")
    fun orderDetail(
            @Query("longitude")
            longitude: Double?,
            @Query("latitude")
            latitude: Double?,
            @Query("requestId")
            requestId: Long? = null
    ): Observable<OrderDetail>

    @GET("/api/broker/order/customer/list")
    fun orderList(
            @Query("longitude")
            longitude: Double?,
            @Query("latitude")
            latitude: Double?,
            @Query("pageIndex")
            pageIndex: Int,
            @Query("pageSize")
            pageSize: Int = 20
    ): Observable<ApiResult<List<OrderDetail>>>

    /**
     * Both values travel only in the form body; nothing is added to the URL.
     */
    @FormUrlEncoded
    @POST("/api/broker/customer/updatePassword")
    fun password(
            @Field("oldPassword")
            oldPwd: String? = null,
            @Field("password")
            password: String? = null
    ): Observable<ApiResult<String>>

    /**
     * Only password and confirmPassword go in the form body. Every other argument, including the
     * enum gender, is a query parameter, and Retrofit converts it to text, by default with
     * toString.
     */
    @FormUrlEncoded
    @POST("/api/broker/customer/register")
    fun register(
            @Query("mobile")
            mobile: String? = null,
            @Field("password")
            password: String? = null,
            @Field("confirmPassword")
            confirmPassword: String? = null,
            @Query("captcha")
            captcha: String? = null,
            @Query("uuid")
            uuid: String? = null,
            @Query("nickname")
            nickname: String? = null,
            @Query("avatar")
            avatar: String? = null,
            @Query("gender")
            gender: Gender? = null,
            @Query("birthday")
            birthday: String? = null
    ): Observable<ApiResult<String>>

    /**
     * Same split as register: password goes in the body, while mobile, captcha and uuid go in the
     * query.
     */
    @FormUrlEncoded
    @POST("/api/broker/customer/resetPassword")
    fun retrieve(
            @Query("mobile")
            mobile: String? = null,
            @Field("password")
            password: String? = null,
            @Query("captcha")
            captcha: String? = null,
            @Query("uuid")
            uuid: String? = null
    ): Observable<ApiResult<String>>

    /**
     * The argument named password is posted under the form field safePassword. The phone number
     * and verification values go in the query.
     */
    @FormUrlEncoded
    @POST("/api/broker/customer/setSafePassword")
    fun setSafePassword(
            @Query("mobile")
            mobile: String? = null,
            @Field("safePassword")
            password: String? = null,
            @Query("captcha")
            captcha: String? = null,
            @Query("uuid")
            uuid: String? = null
    ): Observable<ApiResult<String>>

    /**
     * Every argument is optional and null ones are omitted. For example, update(nickname = "x")
     * sends only nickname and leaves every other field out, so with twenty parameters, named
     * arguments are the practical way to call it.
     */
    @GET("/api/broker/customer/update")
    fun update(
            @Query("nickname")
            nickname: String? = null,
            @Query("idCard")
            idCard: String? = null,
            @Query("realName")
            realName: String? = null,
            @Query("avatar")
            avatar: String? = null,
            @Query("cover")
            cover: String? = null,
            @Query("gender")
            gender: Gender? = null,
            @Query("privince")
            privince: String? = null,
            @Query("city")
            city: String? = null,
            @Query("district")
            district: String? = null,
            @Query("birthday")
            birthday: String? = null,
            @Query("address")
            address: String? = null,
            @Query("sexual")
            sexual: Sexual? = null,
            @Query("zodiac")
            zodiac: Zodiac? = null,
            @Query("career")
            career: String? = null,
            @Query("stature")
            stature: Int? = null,
            @Query("weight")
            weight: Int? = null,
            @Query("intro")
            intro: String? = null,
            @Query("deviveId")
            deviceId: String? = null,
            @Query("aliAccount")
            aliAccount: String? = null,
            @Query("wxAccount")
            wxAccount: String? = null
    ): Observable<ApiResult<String>>

    /**
     * deviceType defaults to android, so callers normally pass only the push device id.
     */
    @GET("/api/broker/customer/updateDevice")
    fun updatePushId(
            @Query("deviceId")
            deviceId: String?,
            @Query("deviceType")
            deviceType: String = "android"
    ): Observable<ApiResult<String>>

    @GET("/api/broker/customer/wallet")
    fun wallet(): Observable<WalletResultDto>

    /**
     * pageIndex must be supplied, while pageSize defaults to 20, as in orderList.
     */
    @GET("/api/broker/customer/wallet/detail")
    fun walletDetail(
            @Query("pageIndex")
            pageIndex: Int,
            @Query("pageSize")
            pageSize: Int = 20
    ): Observable<ApiResult<List<AccountItem>>>

    @GET("/api/broker/customer/account")
    fun account(): Observable<AccountResult>

    /**
     * price and payWay travel in the query and safePassword in the form body. A null price is left
     * out of the URL.
     */
    @FormUrlEncoded
    @POST("/api/broker/customer/cash")
    fun withdraw(
            @Query("price")
            price: Double?,
            @Query("payWay")
            payWay: String,
            @Field("safePassword")
            safePassword: String?
    ): Observable<ApiResult<String>>
}
