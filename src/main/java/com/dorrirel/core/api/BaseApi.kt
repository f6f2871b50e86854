/*
 * Builds Retrofit service proxies for the backend, all sharing one lazily created Gson set up for
 * the app's enums, dates and string arrays. api() rewrites the base URL through server(). It
 * attaches an OkHttp client whose interceptor adds the current user token and logs each URL and
 * response body. It also installs a converter that unwraps the server's code/message/result
 * envelope. A negative code becomes an exception, and the no-auth code first posts a LogoutEvent
 * on RxBus2. Calls come back as RxJava 2 types subscribed on the io scheduler.
 */
package com.dorrirel.core.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.internal.`$Gson$Types`
import com.dylan.common.rx.RxBus2
import com.dorrirel.core.Application
import com.dorrirel.core.bus.LogoutEvent
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.Sexual
import com.dorrirel.core.enums.Zodiac
import com.dorrirel.core.model.ApiResult
import com.dorrirel.dynkotlins.extensions.isSubClassOf
import com.dorrirel.dynkotlins.extensions.logi
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Type
import java.util.Date
import java.util.concurrent.TimeUnit

interface BaseApi {
    companion object {
        const val ServerUrl = "https://admin.example/"
        const val FileUrl = "https://admin.example:89/"
        /**
         * Envelope code meaning the session is no longer authorized; both Gson converter branches
         * post a LogoutEvent for it before throwing.
         */
        private val RESULTCODE_NOAUTH :Long = -5
        /**
         * Created once on first access and shared by every converter that api() builds; the date
         * format only governs writing Dates, since reading goes through the millisecond
         * deserializer below.
         */
        internal val gson: Gson by lazy {
            GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .registerTypeAdapter(Date::class.java, object : JsonDeserializer<Date> {
                    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
                        // Expects a numeric epoch-milliseconds value; a formatted date string
                        // would make asLong throw.
                        return Date(json.asJsonPrimitive.asLong)
                    }
                })
                .registerTypeAdapter(Gender::class.java, object : JsonDeserializer<Gender?> {
                    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Gender? {
                        // Matches by exact constant name; any other string yields null rather than
                        // an exception, so unknown values arrive as null fields.
                        return Gender.values().find { it.name == json.asString }
                    }
                })
                .registerTypeAdapter(Sexual::class.java, object : JsonDeserializer<Sexual?> {
                    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Sexual? {
                        return Sexual.values().find { it.name == json.asString }
                    }
                })
                .registerTypeAdapter(Zodiac::class.java, object : JsonDeserializer<Zodiac?> {
                    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Zodiac? {
                        return Zodiac.values().find { it.name == json.asString }
                    }
                })
                .registerTypeAdapter(OrderStatus::class.java, object : JsonDeserializer<OrderStatus?> {
                    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OrderStatus? {
                        // OrderStatus gets only this name lookup and no serializer, so writing it
                        // uses Gson's default enum handling.
                        return OrderStatus.values().find { it.name == json.asString }
                    }
                })
                .registerTypeAdapter(Gender::class.java, object : JsonSerializer<Gender?> {
                    override fun serialize(data: Gender?, typeOfT: Type, context: JsonSerializationContext): JsonPrimitive {
                        // Writes the constant name, the inverse of the lookup above, so a value
                        // round-trips through the same JSON string.
                        return JsonPrimitive(data?.name)
                    }
                })
                .registerTypeAdapter(Sexual::class.java, object : JsonSerializer<Sexual?> {
                    override fun serialize(data: Sexual?, typeOfT: Type, context: JsonSerializationContext): JsonPrimitive {
                        return JsonPrimitive(data?.name)
                    }
                })
                .registerTypeAdapter(Zodiac::class.java, object : JsonSerializer<Zodiac?> {
                    override fun serialize(data: Zodiac?, typeOfT: Type, context: JsonSerializationContext): JsonPrimitive {
                        return JsonPrimitive(data?.name)
                    }
                })
                .registerTypeAdapter(Array<String>::class.java, object : JsonSerializer<Array<String>?> {
                    // Joins the elements with '*', so arrayOf("a", "b") becomes "a*b"; a null
                    // array returns null.
                    override fun serialize(src: Array<String>?, typeOfT: Type, context: JsonSerializationContext) = src?.let { JsonPrimitive(src.joinToString("*")) }
                })
                .create()
        }

        /**
         * Read fresh on every access, so each request carries the token current when it is sent;
         * null when Application.application is null or holds no token.
         */
        internal val token: String?
            get() = Application.application?.userToken

        // The system property timelessee.server (e.g. http://127.0.0.1:8080/), when set, replaces the
        // scheme, host and port of every base URL.
        private fun server(baseUrl: String): HttpUrl = HttpUrl.get(baseUrl).let { url ->
            System.getProperty("timelessee.server")?.let { HttpUrl.get(it) }
                    ?.let { url.newBuilder().scheme(it.scheme()).host(it.host()).port(it.port()).build() } ?: url
        }

        /**
         * Builds a new OkHttpClient, with its own connection pool, and a new Retrofit on every
         * call, with a 10-second connect timeout, a 5-second read timeout and no HTTP cache.
         */
        fun<T> api(baseUrl: String, clazz: Class<T>) = Retrofit.Builder().baseUrl(server(baseUrl))
                .client(OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .cache(null)
                        .addInterceptor(object : Interceptor {
                            override fun intercept(chain: Interceptor.Chain?): Response {
                                // Adds the token header only when a token exists; otherwise it
                                // rebuilds the request unchanged.
                                val request = token?.let { chain?.request()?.newBuilder()?.header("token", it)?.build() } ?: chain?.request()?.newBuilder()?.build()!!
                                logi("url:${request.url()}")
                                val response = chain?.proceed(request)
                                val bufferedSource = response?.body()?.source()
                                // Pulls the whole body into the source's buffer so it can be
                                // logged here.
                                bufferedSource?.request(Long.MAX_VALUE)
                                val buffer = bufferedSource?.buffer()
                                // Reads from a clone, so the logged bytes stay in the original
                                // buffer for Retrofit's converter to read afterwards.
                                logi("response:${buffer?.clone()?.readUtf8()}")
                                return response!!
                            }
                        })
                        .build()
                )
                .addConverterFactory(object : Converter.Factory() {
                    // Chooses a converter by the declared return type: a raw JSONObject or
                    // JSONArray payload, or Gson parsing for everything else.
                    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>?, retrofit: Retrofit?): Converter<ResponseBody, *>? {
                        return when (type) {
                            JSONObject::class.java -> object:Converter<ResponseBody, JSONObject> {
                                override fun convert(body: ResponseBody): JSONObject? {
                                    val ret = JSONObject(body.string())
                                    // A missing code counts as -1, so an envelope without one is
                                    // treated as an error; an absent result field gives null.
                                    if (ret.optInt("code", -1) < 0) throw Exception(ret.optString("message", "Unknown Error"))
                                    return ret.optJSONObject("result")
                                }
                            }
                            JSONArray::class.java -> object:Converter<ResponseBody, JSONArray> {
                                override fun convert(body: ResponseBody): JSONArray? {
                                    val ret = JSONObject(body.string())
                                    if (ret.optInt("code", -1) < 0) throw Exception(ret.optString("message", "Unknown Error"))
                                    return ret.optJSONArray("result")
                                }
                            }
                            else -> object:Converter<ResponseBody, Any> {
                                override fun convert(body: ResponseBody): Any? {
                                    val json = body.string()
                                    logi(json)
                                    // Types that isSubClassOf accepts as ApiResult are parsed
                                    // whole and returned with the envelope intact, once the code
                                    // check passes.
                                    return if (isSubClassOf(type, ApiResult::class.java)) {
                                        val result = gson.fromJson<Any>(json, type)
                                        if (result !is ApiResult<*>) throw Exception("Unexpected result")
                                        if (result.code < 0) {
                                            // The event is posted before the throw, so listeners
                                            // see the logout even though the caller gets an error;
                                            // a blank message falls back to a fixed default text.
                                            if (result.code == RESULTCODE_NOAUTH) RxBus2.getDefault().post(LogoutEvent())
                                            throw Exception(if (result.message.isNullOrBlank()) "未知错误" else result.message)
                                        }
                                        result
                                    } else {
                                        // Wrap the requested type so the payload is read from ApiResult.result
                                        val jsonType = `$Gson$Types`.newParameterizedTypeWithOwner(null, ApiResult::class.java, type)
                                        var result = gson.fromJson<Any>(json, jsonType)
                                        if (result is ApiResult<*>) {
                                            if (result.code < 0) {
                                                if (result.code == RESULTCODE_NOAUTH) RxBus2.getDefault().post(LogoutEvent())
                                                throw Exception(if (result.message.isNullOrBlank()) "未知错误" else result.message)
                                            }
                                            // Unwraps to the payload; if fromJson returns
                                            // something other than an ApiResult, such as null for
                                            // an empty body, it passes through as is.
                                            result = result.result
                                        }
                                        result
                                    }
                                }
                            }
                        }
                    }
                })
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build().create(clazz)!!
    }
}
