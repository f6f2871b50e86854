package com.dorrirel.timelessee.self

import com.dorrirel.core.api.BaseApi
import com.dorrirel.core.model.UploadResult
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url
import java.io.File

/**
 * Uploads a file as a multipart body to baseUrl + path, the form values going as parts beside it,
 * and answers the upload's results.
 */
class RxHttpClient(val baseUrl: String) {
    interface UploadApi {
        @Multipart
        @POST
        fun upload(@Url path: String, @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
                   @Part file: MultipartBody.Part): Observable<List<UploadResult>>
    }

    fun upload(path: String, params: Map<String, String>, file: File): Observable<List<UploadResult>> =
            BaseApi.api(baseUrl, UploadApi::class.java).upload(path, params.mapValues { RequestBody.create(MultipartBody.FORM, it.value) },
                    MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("multipart/form-data"), file)))
}
