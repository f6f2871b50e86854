/*
 * Abstract base application that starts Rong IM, AMap location tracking and the album image loader
 * at launch, and holds state shared across the app. Incoming IM messages go from onReceived onto
 * RxBus2, and the consumer registered in onCreate turns each into an in-app notification unless it
 * belongs to currentImTargetId. Location fixes are stored in `location` and rebroadcast as
 * LocatedEvent. The companion `application` is assigned in onCreate, so nothing may read it
 * earlier. The user token is lazily read from preferences, and each load or change calls the
 * subclass hook onUserTokenChanged.
 */
package com.dorrirel.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.support.multidex.MultiDex
import android.view.Gravity
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.dylan.common.data.StrUtil
import com.dylan.common.rx.RxBus2
import com.dylan.common.utils.Utility
import com.fenrirex.core.base.ImService
import com.fenrirex.core.im.RongExtensionModule
import com.squareup.picasso.Picasso
import com.tencent.bugly.beta.Beta
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader
import com.yanzhenjie.album.task.DefaultAlbumLoader
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.bus.LocatedEvent
import com.dorrirel.core.im.ImUserInfos
import com.dorrirel.core.im.NotificationUtils
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.dynkotlins.extensions.logis
import com.dorrirel.dynkotlins.extensions.nextOnMain

import io.reactivex.functions.Consumer
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.imlib.model.UserInfo
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage

import java.io.File
import java.util.Locale

abstract class Application :  com.dylan.common.application.Application(), RongIM.UserInfoProvider, RongIMClient.OnReceiveMessageListener {
    lateinit var imService: ImService

    /**
     * MultiDex.install has to run here, before onCreate, so that classes in secondary dex files
     * can be loaded by the startup code.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        setToastGravity(Gravity.CENTER)
        MultiDex.install(this)
    }

    /**
     * RongIM calls this provider, registered in onCreate; a null id returns null without touching
     * the ImUserInfos cache.
     */
    override fun getUserInfo(userId: String?): UserInfo? {
        if (userId == null) return null
        return ImUserInfos.get().getInfo(userId)
    }
    override fun onReceived(message: Message?, count: Int): Boolean {
        logis("IM.onReceived(${message?.targetId})")
        // The bus consumer registered in onCreate shows the notification.
        RxBus2.getDefault().post(message)
        return true
    }
    /**
     * Slides the view 150 pixels up over one second; the end listener cancels the finished
     * animator.
     */
    private fun hideNotification(view: View) {
        var animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -150f)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                animator.cancel()
            }
        })
        animator.duration = 1000
        animator.start()
    }
    /**
     * Drops null messages, outgoing messages and messages for the open conversation. The title
     * falls back from the cached user name to the sender info carried in the content, then to an
     * empty string.
     */
    private fun notify(message: Message?) {
        if (message == null) return
        if (message.messageDirection != Message.MessageDirection.RECEIVE) return
        // No notification for the conversation that is currently open
        if (message.targetId == currentImTargetId) return
        val user = ImUserInfos.get().getInfo(message.targetId, false)
        val title = user?.name ?: message.content?.userInfo?.name ?: ""
        // The unread count arrives asynchronously for this conversation type. An error still shows
        // the notification with a count of 0, but a successful null count shows nothing.
        RongIM.getInstance().getUnreadCount(object : RongIMClient.ResultCallback<Int>() {
            override fun onSuccess(unreadCount: Int?) {
                unreadCount?.let { on(it) }
            }
            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                on(0)
            }
            private fun on(count: Int) {
                // The notification helper is only created in onCreate, so any message arriving
                // before then is silently skipped.
                notification?.let {
                    it.showNotification(
                            message.conversationType.getName(),
                            count,
                            message.targetId,
                            user?.portraitUri?.toString(),
                            title,
                            getMessage(message.content)
                    )
                }
            }
        }, message.conversationType)
    }
    /**
     * A null target is ignored, and so is a call made before onCreate has created the helper.
     */
    fun clearImNotification(targetId: String?) {
        targetId?.let { notification?.hideNotification(it) }
    }
    /**
     * Builds the notification preview: a text message shows its body, image and voice messages
     * show fixed labels, other types a generic line, and null content an empty string.
     */
    private fun getMessage(content: MessageContent?): String {
        if (content == null) return ""
        if (content is TextMessage) return content.content
        if (content is ImageMessage) return "[图片]"
        if (content is VoiceMessage) return "[语音]"
        return "发来了新消息"
    }
    override fun onCreate() {
        super.onCreate()
        // RongIM must be initialised before its user info provider and receive listener are set.
        RongIM.init(this)
        RongIM.setUserInfoProvider(this, false)
        RongIM.setOnReceiveMessageListener(this)
        RongExtensionModule.setExtensionModule()
        // Assigned before locate() and the bus registration, so their callbacks can already reach
        // the companion instance.
        application = this
        locate()
        notification = NotificationUtils(this)
        RxBus2.getDefault().register(Message::class.java, Consumer<Message> { notify(it) })
        // Connect to IM only from the main process
        if (applicationInfo.packageName == Utility.getProcessName(applicationContext)) {
            // imService is lateinit and set only in the main process, so reading it from any other
            // process throws UninitializedPropertyAccessException.
            imService = ImService().slientConnect()
        }
        Album.initialize(AlbumConfig.newBuilder(this)
                .setAlbumLoader(object : AlbumLoader {

                    // Image files are loaded from disk through Picasso; every other media type
                    // goes to the library's default loader.
                    override fun loadAlbumFile(imageView: ImageView, albumFile: AlbumFile, viewWidth: Int, viewHeight: Int) {
                        if (albumFile.mediaType == AlbumFile.TYPE_IMAGE) {
                            Picasso.with(imageView.context).load(File(albumFile.path)).into(imageView)
                        } else {
                            DefaultAlbumLoader.getInstance().loadAlbumFile(imageView, albumFile, viewWidth, viewHeight)
                        }
                    }

                    override fun loadImage(imageView: ImageView, imagePath: String, width: Int, height: Int) {

                        // Network URLs load as-is, while local paths are opened as files and
                        // centre-cropped.
                        if (URLUtil.isNetworkUrl(imagePath)) {
                            Picasso.with(imageView.context)
                                    .load(imagePath)
                                    .into(imageView)
                        } else {
                            Picasso.with(imageView.context)
                                    .load(File(imagePath))
                                    .centerCrop()
                                    .into(imageView)
                        }
                    }
                })
                .setLocale(Locale.ENGLISH)
                .build())
    }


    private var locationClient: AMapLocationClient? = null
    var location: AMapLocation? = null
    private var allActivities: List<ActivityItem>? = null
    /**
     * The first result is cached in memory and returned straight away on later calls. A null
     * response or an error caches an empty list, so the request is not repeated for the life of
     * the process.
     */
    fun activites(loaded: (activities: List<ActivityItem>) -> Unit) {
        allActivities?.let { return loaded(it) }
        CommonApi.api.activities().nextOnMain {
            allActivities = it ?: emptyList()
            loaded(allActivities!!)
        }.error {
            allActivities = emptyList()
            loaded(allActivities!!)
        }
    }
    private fun locate() {
        var locationListener = object: AMapLocationListener {
            override fun onLocationChanged(newLocation: AMapLocation?) {
                newLocation?.let {
                    val current = location
                    // Publish only when there is no previous fix or both coordinates moved
                    if (it.errorCode == 0 && (current == null || !(Math.abs(current.latitude - it.latitude) < 1e-6) && !(Math.abs(current.longitude - it.longitude) < 1e-6))) {
                        location = it
                        RxBus2.getDefault().post(LocatedEvent(it))
                    }
                }
            }
        }
        // Continuous battery-saving positioning every 2000 ms, with address lookup, active Wi-Fi
        // scanning and mock locations refused.
        locationClient = AMapLocationClient(this.applicationContext);
        locationClient?.setLocationListener(locationListener);
        var option = AMapLocationClientOption();
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;
        option.isNeedAddress = true;
        option.isOnceLocation = false;
        option.isWifiActiveScan = true;
        option.isMockEnable = false;
        option.interval = 2000;
        locationClient?.setLocationOption(option)
        locationClient?.startLocation()
    }
    fun relocate() {
        // Does nothing before locate() has created the client, and does not restart a client that
        // is already running.
        if (locationClient?.isStarted != true) locationClient?.startLocation()
    }

    var currentImTargetId: String? = null
    private var notification: NotificationUtils? = null
    /**
     * On the first read while the field is null, the stored preference (with its default) is
     * cached and the hook fires once. The setter persists the value and fires the hook only when
     * StrUtil.isEqual says it changed. In both paths the field is assigned before the hook runs,
     * so the hook reads the new value without recursing.
     */
    var userToken: String? = null
        get() {
            if (field == null) Utility.readPreference(this, "DEFAULT", "userToken", "")?.apply {
                field = this
                onUserTokenChanged()
            }
            return field
        }
        set(value) {
            if (!StrUtil.isEqual(value, field)) {
                field = value
                Utility.savePreference(this, "DEFAULT", "userToken", value)
                onUserTokenChanged()
            }
        }
    abstract fun onUserTokenChanged()

    companion object {
        // Set only by onCreate through the private setter; reading it earlier throws because it is
        // lateinit.
        lateinit var application: Application
            private set
    }

    private var updateChecked = false
    /**
     * Asks Bugly Beta to check for an upgrade and records that a check was requested.
     */
    fun checkVersion() {
        updateChecked = true
        Beta.checkUpgrade()
    }
}
