/*
 * Retrofit declarations for captcha, payment, recharge, IM token, system message, activity and
 * photo endpoints on one host, each call returning an RxJava Observable that sends the request
 * when subscribed. Some responses are wrapped in ApiResult, while others, such as the unread count
 * and the activity list, are parsed straight into their type.
 */
package com.dorrirel.core.api

import com.dorrirel.core.enums.PayType
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.core.model.ApiResult
import com.dorrirel.core.model.CaptchaResult
import com.dorrirel.core.model.SystemMessage
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CommonApi {

    @GET("/api/broker/captcha/get")
    fun captcha(@Query("mobile") mobile: String? = null): Observable<CaptchaResult>

    /**
     * Only the password travels as a form field; order, coupon and pay way stay in the URL.
     * Retrofit drops null query or field values, so a null password sends an empty form.
     */
    @FormUrlEncoded
    @POST("/api/broker/pay/toPay")
    fun payToken(@Query("orderId") orderId: Long?, @Query("couponId") couponId: Long?, @Query("payWay") type: PayType? = null, @Field("safePassword") password: String? = null): Observable<ApiResult<String>>

    @GET("/api/broker/pay/recharge")
    fun recharge(@Query("amount") amount: Double, @Query("type") type: PayType?= null): Observable<ApiResult<String>>

    @GET("/api/im/nim/token")
    fun nimToken() : Observable<CaptchaResult>

    @GET("/api/broker/msg/list")
    fun systemMessage(@Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 20): Observable<ApiResult<List<SystemMessage>>>

    @GET("/api/broker/msg/unReadCount")
    fun systemMessageCount(): Observable<Int>

    @GET("/api/broker/msg/read")
    fun systemMessageRead(@Query("msgId") msgId: Long): Observable<ApiResult<String>>

    @GET("/api/broker/msg/delete")
    fun systemMessageDelete(@Query("msgId") msgId: Long): Observable<ApiResult<String>>

    @GET("/api/broker/activity/all")
    fun activities(): Observable<List<ActivityItem>>

    @GET("/api/broker/photo/delete")
    fun deletePhoto(@Query("id") id: Long): Observable<ApiResult<String>>



    companion object {
        val api : CommonApi by lazy {
            BaseApi.api("https://service.example/", CommonApi::class.java)
        }
    }
}
