/*
 * Uploads a single multipart file part to a separate upload server on port 89, parsing the reply
 * as a list of upload results, with the client built lazily once.
 */
package com.dorrirel.core.api

import com.dorrirel.core.model.UploadResult
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileApi {

    @Multipart
    @POST("/uploader/nginx/upload")
    fun upload(@Part file: MultipartBody.Part): Observable<List<UploadResult>>



    companion object {
        val api : FileApi by lazy {
            BaseApi.api("https://service.example:89/", FileApi::class.java)
        }
    }
}
