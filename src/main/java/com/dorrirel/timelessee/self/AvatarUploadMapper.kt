/*
 * RxJava mapping function that wraps raw avatar bytes in a multipart request and returns the
 * observable from FileApi.api.upload for it.
 */
package com.dorrirel.timelessee.self

import com.dorrirel.core.api.FileApi
import com.dorrirel.core.model.UploadResult
import io.reactivex.Observable
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

private object AvatarUploadMapper : Function<ByteArray, Observable<List<UploadResult>>> {
    override fun apply(avatarData: ByteArray): Observable<List<UploadResult>> {
        val requestFile = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                avatarData
        )
        // The form field "file" and the file name "avatar.png" are fixed, so every upload uses the
        // same part name and file name.
        val body = MultipartBody.Part.createFormData(
                "file",
                "avatar.png",
                requestFile
        )
        return FileApi.api.upload(body)
    }
}
