/*
 * Shows a splash image while, in the background, it tries to fetch the user's info and an IM token
 * when a user token is stored. The value that step returns is kept, and storage and location
 * permissions are then requested. The answer comes back through onRequestPermissionsResult to the
 * method annotated with request code 100. Once permission is granted, a token connects the IM
 * service and opens the home screen with the user info as JSON, while a null token opens the
 * welcome screen.
 */
package com.dorrirel.timelessee

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.google.gson.Gson
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.model.UserInfo
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.home.HomeActivity
import com.dorrirel.timelessee.user.WelcomeActivity

class SplashActivity : com.dylan.common.application.SplashActivity() {

    private var resultOfInBackground: String? = null
    private var userInfo: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSplashImage(R.drawable.splash)
        setShowSplashTime(1000)
    }

    /**
     * The calls are chained: the IM token is requested only when user info came back, and any
     * exception counts as null. Example: a user token is stored and the info loads, but the token
     * request throws, so null is returned and the user lands on the welcome screen.
     */
    override fun doInBackgroundWhenShowSplash(): Any? {
        var imToken: String? = null
        val token = com.dorrirel.core.Application.application.userToken
        if (!token.isNullOrBlank()) {
            userInfo = try {LesseeApi.api.infoSync().execute().body() } catch (e: Exception) { null }
            if (userInfo != null) imToken = try {LesseeApi.api.imToken().execute().body()} catch (e: Exception) { null }
        }
        return imToken
    }

    override fun shouldGoHomeAfterSplash(resultOfInBackground: Any?) {
        // Kept in a field because the permission answer arrives later, in afterPermission, and a
        // retry from the dialog needs it again.
        this.resultOfInBackground = resultOfInBackground as String?
        RequestPermissionResultDispatch.requestPermissions(this, 100, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        RequestPermissionResultDispatch.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @RequestPermissionResult(requestCode = 100)
    private fun afterPermission(result: Boolean) {
        if (!result) {
            // The retry button requests permissions again with the stored result; the other button
            // closes the splash.
            Dialogs.showMessage(this, "需要权限", "需要读写外部存储的权限才能正确运行，请选择允许！", "重新选择", "退出程序", { _, _ ->
                shouldGoHomeAfterSplash(resultOfInBackground)
            }, { _, _ ->
                finish()
            })
            return
        }
        if (resultOfInBackground != null) {
            val imService = com.dorrirel.core.Application.application.imService
            imService.connect(resultOfInBackground!!)
            start(Intent(this, HomeActivity::class.java).putExtra("userInfo", userInfo?.run {Gson().toJson(this)}), this)
        } else {
            activity(this, WelcomeActivity::class.java)
        }
        finish()
    }

    override fun shouldGoGuideAfterSplash(resultOfInBackground: Any?) {
        shouldGoHomeAfterSplash(resultOfInBackground)
    }
}
