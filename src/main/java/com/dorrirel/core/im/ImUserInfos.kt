package com.dorrirel.core.im

import android.net.Uri
import com.dylan.common.rx.RxBus2
import com.dorrirel.core.api.LeaserApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.bus.ImUserRefreshed
import com.dorrirel.dynkotlins.extensions.loges
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The IM's user info cache, filled from the backend: a leaser id "b_<id>" through the leaser
 * detail, any other id as a customer.
 */
class ImUserInfos private constructor() {
    private val infos = ConcurrentHashMap<String, UserInfo>()
    private val loading = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * The cached user, or null on a miss. With fetch, a miss starts loading the user off the main
     * thread; once loaded it is handed to RongIM and ImUserRefreshed is posted.
     */
    fun getInfo(userId: String, fetch: Boolean = true): UserInfo? {
        infos[userId]?.let { return it }
        if (fetch && loading.add(userId)) Schedulers.io().scheduleDirect { load(userId) }
        return null
    }

    private fun load(userId: String) {
        try {
            val detail = if (userId.startsWith("b_")) LeaserApi.api.detailSync(userId.substring(2).toLong()).execute().body()
            else LesseeApi.api.detailSync(userId.toLong()).execute().body()
            if (detail != null) {
                val info = UserInfo(userId, detail.nickname, detail.avatar?.let { Uri.parse(it) })
                infos[userId] = info
                RongIM.refreshUserInfoCache(info)
                RxBus2.getDefault().post(ImUserRefreshed(userId))
            }
        } catch (e: Exception) {
            loges("IM user $userId: ${e.message}")
        } finally {
            loading.remove(userId)
        }
    }

    companion object {
        private val instance by lazy { ImUserInfos() }
        fun get() = instance
    }
}
