/*
 * Retrofit endpoints for invitations: listing and answering responses by order type and location,
 * creating or rematching a request, listing applicants, confirming an order and fetching its code.
 * Each call returns an RxJava Observable that runs when subscribed, and the client is created
 * once, lazily, on first access to api.
 */
package com.dorrirel.core.api

import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.OrderType
import com.dorrirel.core.model.ApiResult
import com.dorrirel.core.model.AppliedLeaser
import com.dorrirel.core.model.OrderDetail
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface InviteApi {

    @GET("/api/broker/response/list")
    fun list(@Query("type") type: OrderType, @Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?,
             @Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int = 20): Observable<ApiResult<List<OrderDetail>>>

    @GET("/api/broker/response/refuse")
    fun reject(@Query("requestId") requestId: Long?): Observable<ApiResult<String>>

    @GET("/api/broker/response/receive")
    fun accept(@Query("requestId") requestId: Long?): Observable<ApiResult<String>>

    /**
     * Every argument becomes a query parameter, even on this creating call. Retrofit leaves out
     * any that are null, so only filled-in values reach the server, and enums such as gender are
     * converted to strings.
     */
    @GET("/api/broker/request/add")
    fun request(@Query("brokerId") brokerId: Long? = null, @Query("activityId") activityId: Long?, @Query("hour") duration: Int?,
                @Query("price") price: Float?, @Query("gender") gender: Gender?, @Query("activityTime") time: String?,
                @Query("minAge") minAge: Int?, @Query("maxAge") maxAge: Int?, @Query("longitude") longitude: Double?,
                @Query("latitude") latitude: Double?, @Query("address") address: String?, @Query("remark") remark: String?): Observable<Long>

    @GET("/api/broker/request/afreshMactch")
    fun afresh(@Query("requestId") requestId: Long? = null): Observable<Long>

    @GET("/api/broker/response/matching")
    fun applied(@Query("requestId") requestId: Long? = null, @Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?): Observable<List<AppliedLeaser>>

    /**
     * Unlike the other calls here, all three ids are non-null, so the query always carries broker,
     * order and response.
     */
    @GET("/api/broker/order/confirm")
    fun confirm(@Query("brokerId") brokerId: Long, @Query("orderId") orderId: Long, @Query("responseId") responseId: Long): Observable<ApiResult<String>>

    @GET("/api/broker/customer/code")
    fun inviteCode(@Query("orderId") orderId: Long?): Observable<ApiResult<String>>



    companion object {
        val api : InviteApi by lazy {
            BaseApi.api("https://service.example/", InviteApi::class.java)
        }
    }
}
