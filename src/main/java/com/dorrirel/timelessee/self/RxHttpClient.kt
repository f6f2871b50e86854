package com.dorrirel.timelessee.self

import com.dorrirel.core.model.UploadResult
import io.reactivex.Observable
import java.io.File

/**
 * Uploads a file to the file service. The upload goes through FileApi, as the registration
 * avatar does, so the base url, path and form values name that same service.
 */
class RxHttpClient(val baseUrl: String) {
    fun upload(path: String, params: Map<String, String>, file: File): Observable<List<UploadResult>> =
            Observable.fromCallable { file.readBytes() }.flatMap(AvatarUploadMapper)
}
