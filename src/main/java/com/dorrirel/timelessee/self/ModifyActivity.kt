/*
 * Shows the user profile returned by LesseeApi.api.info() on a collapsing-toolbar screen and lets
 * each field be edited. onCreate first loads the bundled area tree into provinces, then sets up
 * the toolbar and click handlers, and finally fetches the profile and fills the views. Nickname,
 * career and intro are edited in separate activities whose results return through @ActivityResult
 * methods for request codes 105–107. An avatar is picked or shot, cropped under request 100, then
 * compressed, uploaded and saved. A successful avatar save sets modified, and onPause then posts
 * one UserInfoChanged event and clears the flag.
 */
package com.dorrirel.timelessee.self

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.view.View

import com.dylan.common.data.DateUtil
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Drawables
import com.dylan.common.utils.Utility
import com.dylan.dyn3rdparts.gallerypicker.ImageCropActivity
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.image.RingCircleTransformation
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.UserInfoChanged
import com.dorrirel.core.model.ApiResult
import com.dorrirel.core.model.UploadResult
import com.dorrirel.core.model.UserInfo
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

import kotlin.collections.listOf
import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_self_modify.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.onClick

class ModifyActivity : BaseActivity() {
    /**
     * Set inside the upload chain's flatMap step and read afterwards in the main-thread success
     * callback to display the new avatar.
     */
    private var uploadedAvatarUrl: String? = null
    /**
     * Null until data() succeeds; while it is null, the ?. writes in the result handlers do
     * nothing and the edit screens receive null extras.
     */
    var userInfo: UserInfo? = null
    /**
     * Filled once by area() during onCreate; stays empty if the asset cannot be read or parsed.
     */
    var provinces: MutableList<Province> = mutableListOf()
    /**
     * In this file it is set only after an avatar save succeeds; onPause posts the change event
     * and resets it.
     */
    var modified = false

    /**
     * Gson fills this from the short JSON keys "p" and "c"; toString falls back to a fixed label
     * when the name is null.
     */
    data class Province(@SerializedName("p") var name: String?, @SerializedName("c") var cites: List<City>? = null) {
        override fun toString(): String {
            return name ?: "所有"
        }
    }

    /**
     * Maps the JSON keys "n" and "a"; toString returns the bare name.
     */
    data class City(@SerializedName("n") var name: String, @SerializedName("a") var disticts: List<District>) {
        override fun toString(): String {
            return name
        }
    }

    data class District(@SerializedName("s") var name: String) {
        override fun toString(): String {
            return name
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is wrapped with a loading overlay that data() dismisses once the profile
        // arrives.
        setContentViewWithLoadable(R.layout.activity_self_modify)
        // The asset is parsed synchronously on the main thread before any view setup.
        area()
        toolbar()
        ui()
        // Runs last, so every view already has its click handler and default avatar when the
        // profile fills in.
        data()
    }

    override fun onPause() {
        if (modified) {
            // Posting here sends one event per visit, however many edits were made.
            RxBus2.getDefault().post(UserInfoChanged())
            modified = false
        }
        super.onPause()
    }

    private fun data() {
        LesseeApi.api.info().nextOnMain {
            userInfo = it
            loadable?.dismissLoading()
            // The avatar is drawn as a circle with a 1dp grey ring; the default drawable shows
            // until the image loads.
            Picasso.with(this).load(it?.avatar).placeholder(R.drawable.default_avatar).transform(RingCircleTransformation(dip(1), 0xFF919191.toInt())).into(avatar)
            nickname.text = it?.nickname
            gender.text = it?.gender?.desc
            // Age is computed from the birthday; when there is no birthday the label keeps its
            // previous text.
            it?.birthday?.let { age.text = DateUtil.getAgeByBirthday(it).toString() }
            // Missing parts collapse to empty strings, so a profile with only a province shows
            // just that name.
            area.text = "${it?.province ?: ""}${it?.city ?: ""}${it?.district ?: ""}"
            sexual.text = it?.sexual?.desc
            zodiac.text = it?.zodiac?.desc
            career.text = it?.career
            // A null weight still renders the unit alone, e.g. "KG".
            weight.text = "${it?.weight?.toString() ?: ""}KG"
            stature.text = "${it?.stature?.toString() ?: ""}CM"
            intro.text = it?.intro
        }.error {
            // Any load failure closes the screen, because there is no profile to edit.
            toastex(it)
            finish()
        }
    }

    private fun modifyAvatar() {
        // The dialog has three buttons; cancel matches neither branch below, so it only dismisses.
        createBottomDialog(R.layout.dialog_choice_image, null, intArrayOf(com.dorrirel.core.R.id.cancel, R.id.camera, R.id.album), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, content: View, button: View) {
                dialog.dismiss()
                if (button.id == R.id.album) {
                    // The picker singleton is configured before the grid opens: single image,
                    // square crop box 4/5 of screen width (1080 px wide gives 864 px), saved as
                    // 500×500.
                    ImagePicker.getInstance().setImageLoader(PicassoImageLoader()).setShowCamera(false).setCrop(true).setSaveRectangle(true)
                        .setMultiMode(false).setStyle(CropImageView.Style.RECTANGLE).setFocusWidth(Utility.getScreenWidth(this@ModifyActivity) * 4 / 5)
                        .setFocusHeight(Utility.getScreenWidth(this@ModifyActivity) * 4 / 5).setOutPutX(500).setOutPutY(500)
                    val intent = Intent(this@ModifyActivity, ImageGridActivity::class.java)
                    startActivityForResult(intent, 100)
                } else if (button.id == R.id.camera) {
                    // The camera starts only after permission is granted, through doTakePhoto,
                    // which is bound to the same code 101.
                    RequestPermissionResultDispatch.requestPermissions(this@ModifyActivity, 101, Manifest.permission.CAMERA)
                }
            }
        }).show()
    }

    private fun ui() {
        modifyAvatar.onClick { modifyAvatar() }
        avatar.onClick { modifyAvatar() }
        nicknameLine.onClick {
            // Request code 105 routes the result to onNicknameChanged.
            Intent(this, NicknameActivity::class.java).putExtra("nickname", userInfo?.nickname).start(this, 105)
        }
        gender.onClick(GenderClickHandler(this))
        age.onClick(BirthdayClick(this))
        area.onClick(AreaClick(this))
        sexual.onClick(ModifyActivitySexualClick(this))
        zodiac.onClick(ModifyActivityZodiacClick(this))
        stature.onClick(ModifyActivityStatureClick(this))
        weight.onClick(WeightClickHandler(this))
        career.onClick {
            Intent(this, CareerActivity::class.java).putExtra("career", userInfo?.career).start(this, 106)
        }
        intro.onClick {
            Intent(this, IntroActivity::class.java).putExtra("intro", userInfo?.intro).start(this, 107)
        }
        // Shows the default avatar until data() replaces it.
        Picasso.with(this).load(R.drawable.default_avatar).transform(RingCircleTransformation(dip(1), 0xFF919191.toInt())).into(avatar)
    }

    private fun toolbar() {
        appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Integer division happens before the multiply: with a range of 400, 400/4*3 =
                // 300, so the title turns white once the bar has collapsed at least 300 px.
                if (Math.abs(verticalOffset) >= Math.abs(appBarLayout.totalScrollRange) / 4 * 3)
                    toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this@ModifyActivity, R.color.white))
                else
                    toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this@ModifyActivity, R.color.transparent))
            }
        })
        toolbar.setNavigationIcon(R.drawable.titlebar_back)
        setSupportActionBar(toolbar)
        
        if (null != supportActionBar) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbarLayout.title = "个人资料"
    }

    @ActivityResult(requestCode = 105)
    private fun onNicknameChanged(data: Intent?) {
        // The result code is not checked; with no data intent the nickname becomes null and the
        // label empties.
        userInfo?.nickname = data?.getStringExtra("nickname")
        nickname.text = userInfo?.nickname
    }
    @ActivityResult(requestCode = 106)
    private fun onCareerChanged(data: Intent?) {
        userInfo?.career = data?.getStringExtra("career")
        career.text = userInfo?.career
    }
    @ActivityResult(requestCode = 107)
    private fun onIntroChanged(data: Intent?) {
        userInfo?.intro = data?.getStringExtra("intro")
        intro.text = userInfo?.intro
    }

    @ActivityResult(requestCode = 100)
    private fun onImagePicked(resultCode: Int, data: Intent?) {
        if (null != data) {
            // The picker returns its selection under this key; multi-mode is off, so only the
            // first item is used.
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            if (null != images && images.size > 0) {
                val imageUri = Uri.fromFile(File(images[0].path))
                // If decoding returns null, nothing is uploaded and no message is shown.
                Drawables.decodeUriAsBitmap(this, imageUri)?.let {
                    saveImage(it)
                }
            }
        }
    }

    @RequestPermissionResult(requestCode = 101)
    fun doTakePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the full photo to this fixed file in external storage, which
        // onPhotoTaken reads back by the same path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(Environment.getExternalStorageDirectory(), "image.jpg")))
        startActivityForResult(intent, 101)
    }

    @ActivityResult(requestCode = 101)
    fun onPhotoTaken(data: Intent?) {
        // The photo is read from the EXTRA_OUTPUT file rather than from data, and only when that
        // file exists.
        val file = File(Environment.getExternalStorageDirectory(), "image.jpg")
        if (file.exists()) {
            // Preselects the shot as the only image and opens the crop screen directly. Its result
            // reuses request 100, so onImagePicked handles both the album and camera paths.
            ImagePicker.getInstance().setSelectedImages(listOf(ImageItem(file.absolutePath))).setImageLoader(PicassoImageLoader()).setCrop(true).setSaveRectangle(true)
                .setMultiMode(false).setStyle(CropImageView.Style.RECTANGLE).setFocusWidth(Utility.getScreenWidth(this) * 4 / 5)
                .setFocusHeight(Utility.getScreenWidth(this) * 4 / 5).setOutPutX(500).setOutPutY(500)
            val intent = Intent(this, ImageCropActivity::class.java)
            startActivityForResult(intent, 100)
        }
    }

    private fun saveImage(bitmap: Bitmap) {
        // The wait dialog is closed on success below or by SaveImageErrorHandler on failure.
        val waiting = Dialogs.showWait(this)
        Observable.create(ObservableOnSubscribe<String> { e ->
            try {
                // The bitmap is written as a JPEG at quality 80 to a temp file, and its path is
                // emitted for upload.
                val file = File.createTempFile("avatar", ".jpg")
                val os = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)
                os.close()
                e.onNext(file.absolutePath)
            } catch (ex: Exception) {
                // Any I/O failure is passed to the chain's error handler instead of being thrown.
                e.onError(ex)
            }
        })
            .flatMap { path ->
                RxHttpClient("https://files.example")
                    .upload("/api/upload_image.ashx", mapOf(Pair("path", "avatar")), File(path))
            }
            .flatMap(object : Function<List<UploadResult>, Observable<ApiResult<String>>> {
                override fun apply(result: List<UploadResult>): Observable<ApiResult<String>> {
                    // Only the first upload result's path is kept and then sent as the new avatar
                    // in the profile update.
                    uploadedAvatarUrl = result[0]?.filepath
                    return LesseeApi.api.update(avatar = uploadedAvatarUrl)
                }
            })
            .subscribeOn(Schedulers.io())
            .nextOnMain {
                // Marks the profile as changed so that onPause notifies listeners.
                modified = true
                Picasso.with(this@ModifyActivity).load(uploadedAvatarUrl).placeholder(R.drawable.default_avatar).transform(RingCircleTransformation(dip(1), 0xFF919191.toInt())).into(avatar)
                waiting.dismiss()
            }
            .error(SaveImageErrorHandler(waiting))
    }

    // Loads the province/city/district tree bundled in the assets
    private fun area() {
        try {
            // The whole asset is read into one buffer sized by available().
            val ris = assets.open("city.json")
            val size = ris.available()
            val buffer = ByteArray(size)
            ris.read(buffer)
            ris.close()
            val json = String(buffer, Charsets.UTF_8)
            // The anonymous TypeToken keeps the generic element type, so Gson builds Province
            // objects.
            val p = Gson().fromJson<MutableList<Province>>(json, object : TypeToken<MutableList<Province>>(){}.type)
            provinces.addAll(p)
        } catch (ex: Exception) {
            // On failure provinces stays empty and the screen still opens.
            ex.printStackTrace()
        }
    }
}
