/*
 * Registration screen that collects a mobile number, text-message code, password, nickname,
 * birthday, gender and avatar, then registers the account and logs in. Dialogs, the image picker
 * and the crop screen fill the activity's fields. The avatar is uploaded as soon as it is chosen,
 * and submit only goes ahead once the upload URL and the captcha uuid both exist. After
 * registering, the same mobile and password are used to log in. The token and IM connection are
 * then set up before the home screen opens.
 */
package com.dorrirel.timelessee.user

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import com.dylan.common.data.DateUtil
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Drawables
import com.dylan.common.utils.Utility
import com.dylan.dyn3rdparts.gallerypicker.ImageCropActivity
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.image.RingCircleTransformation
import com.squareup.picasso.Picasso
import com.dorrirel.core.Application
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.FileApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.kdate
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.onChanged
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.home.HomeActivity
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import kotlinx.android.synthetic.main.activity_logon.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.dip
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class LogonActivity : BaseActivity() {

    /**
     * Set from the captcha response and sent with registration; submit is refused while it is null
     * or blank, so a code must be requested first.
     */
    private var uuid: String? = null
    /**
     * Drives the send-button countdown. It is shared by the captcha callback, the mobile-field
     * listener and onDestroy, which each cancel it.
     */
    private var timer: Timer? = null
    /**
     * Filled only after a successful upload in saveImage; submit requires it to be non-blank.
     */
    private var uploadedAvatarUrl: String? = null
    /**
     * Birthday and gender stay null until confirmed in their dialogs, and submit checks both.
     */
    private var birthday: Date? = null
    private var gender: Gender? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logon)
        setAutoHideSoftInput(BaseActivity.AutoHideSoftInputMode.WhenClick)
        setTitle("注册", true)
        ui()
    }

    override fun onDestroy() {
        // Stops the countdown task so it does not post UI updates after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }

    private fun ui() {
        // Each show-password toggle is visible only while its field has text.
        onChanged(pwd) { showPwd.visibility = if (pwd.text.length > 0) View.VISIBLE else View.GONE  }
        onChanged(repwd) { showRepwd.visibility = if (repwd.text.length > 0) View.VISIBLE else View.GONE  }
        // Both toggles start hidden until text is typed.
        showPwd.visibility = View.GONE
        showRepwd.visibility = View.GONE
        // Checked shows the password in plain text; unchecked masks it again.
        showPwd.onCheckedChange { _, b -> pwd.transformationMethod = if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance() }
        showRepwd.onCheckedChange { _, b -> repwd.transformationMethod = if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance() }
        // Changing the number stops any running countdown and re-enables sending, so a code can be
        // requested for the new number at once.
        onChanged(mobile) {
            timer?.cancel()
            sendCaptcha.setText("发送")
            sendCaptcha.isEnabled = true
        }
        genderLine.onClick {
            createBottomDialog(this, R.layout.dialog_choice_enums, setting = object: OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    // List order fixes the indexes used below: male 0, female 1, secret 2.
                    picker.setDataList(listOf(Gender.male, Gender.female, Gender.secret))
                    // The picker shows each gender's desc, or an empty string for null.
                    picker.setOnGetDisplayListener { (it as Gender?)?.desc ?: "" }
                    // Reopening the dialog preselects the saved gender; with none saved the picker
                    // keeps its own default.
                    gender?.let {
                        picker.setCurrentItem(when (it) {
                            Gender.female -> 1
                            Gender.secret -> 2
                            else -> 0
                        })
                    }
                }

            }, buttons = intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), clicker = object: OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    // The dialog closes on either button, but only OK stores the choice.
                    if (clickedView.id != R.id.ok) return
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    gender = picker.currentObject as Gender?
                    findViewById<TextView>(R.id.tvGender).text = gender?.desc
                }
            }).show()
        }
        ageLine.onClick {
            createBottomDialog(this, R.layout.dialog_choice_date, object: OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    val picker = contentView.findViewById<DateTimePicker>(R.id.picker)
                    // Preselects the saved birthday when one exists.
                    birthday?.let { picker.setDate(it) }
                }

            }, intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object: OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    if (clickedView.id != R.id.ok) return
                    val picker = contentView.findViewById<DateTimePicker>(R.id.picker)
                    birthday = picker.date.time
                    // Shows the age that DateUtil derives from the birthday, with a suffix.
                    findViewById<TextView>(R.id.age).text = DateUtil.getAgeByBirthday(birthday).toString() + "岁"
                }
            }).show()
        }
        avatarLine.onClick {
            createBottomDialog(this, R.layout.dialog_choice_image, setting = null, buttons = intArrayOf(com.dorrirel.core.R.id.cancel, R.id.camera, R.id.album), clicker = object: OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    // Album opens the picker; camera only asks for permission, and the photo is
                    // taken in doTakePhoto under request code 101.
                    if (clickedView.id == R.id.album) {
                        // Single-image picker with a square crop box at four fifths of the screen
                        // width (864 px on a 1080 px screen) and 500 x 500 output. Its result
                        // returns under request code 100 to onImagePicked.
                        ImagePicker.getInstance().setImageLoader(PicassoImageLoader()).setShowCamera(false).setCrop(true).setSaveRectangle(true)
                                .setMultiMode(false).setStyle(CropImageView.Style.RECTANGLE)
                                .setFocusWidth(Utility.getScreenWidth(this@LogonActivity) * 4 / 5).setFocusHeight(Utility.getScreenWidth(this@LogonActivity) * 4 / 5)
                                .setOutPutX(500).setOutPutY(500)
                        startActivityForResult(Intent(this@LogonActivity, ImageGridActivity::class.java), 100);
                    } else if (clickedView.id == R.id.camera) {
                        RequestPermissionResultDispatch.requestPermissions(this@LogonActivity, 101, Manifest.permission.CAMERA)
                    }
                }
            }).show()
        }
        submit.onClick {
            // Passwords are compared untrimmed, while the other text fields are trimmed.
            val pwd = pwd.text()
            val repwd = repwd.text()
            val mobile = mobile.text().trim()
            val captcha = captcha.text().trim()
            val nickname = nickname.text().trim()
            // Checks run in order, and the first failure shows its prompt and stops. The request
            // is sent only when every field is filled, the captcha uuid exists, both passwords
            // match and the agreement is checked.
            if (mobile.isBlank()) {
                toastex(this, "请输入手机号")
            } else if (nickname.isBlank()) {
                toastex(this, "请输入昵称")
            } else if (birthday == null) {
                toastex(this, "请选择生日")
            } else if (gender == null) {
                toastex(this, "请选择性别")
            } else if (uploadedAvatarUrl.isNullOrBlank()) {
                toastex(this, "请上传头像")
            } else if (uuid.isNullOrBlank() || captcha.isBlank()) {
                toastex(this, "请输入验证码")
            } else if (pwd.isBlank()) {
                toastex(this, "请输入密码")
            } else if (pwd != repwd) {
                toastex(this, "两次输入的密码不一致！")
            } else if (!accept.isChecked) {
                toastex(this, "请同意使用协议")
            } else {
                val waiting = Dialogs.showWait(this@LogonActivity)
                // Registration is chained into login with the same mobile and password, so the
                // login response supplies the user token and IM token.
                LesseeApi.api.register(mobile, pwd, repwd, captcha, uuid, nickname, uploadedAvatarUrl, gender, birthday?.kdate()).flatMap {
                    LesseeApi.api.login(mobile, pwd)
                }.nextOnMain {
                    waiting.setTips("正在登录IM...")
                    // Stores the user token app-wide before connecting IM with the separate IM
                    // token.
                    Application.application.userToken = it.token
                    Application.application.imService.connect(it.imToken)
                    waiting.dismiss()
                    // Opens home, reports RESULT_OK to the caller and closes this screen.
                    activity(this@LogonActivity, HomeActivity::class.java)
                    setResult(RESULT_OK)
                    finish()
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }
            }
        }
        protocol.onClick {
            // Opens the protocol screen, passing a title and the raw resource id of the text to
            // show.
            start(Intent(this@LogonActivity, ProtocolActivity::class.java).putExtra("title", "取消规则").putExtra("rawId", R.raw.app_protocol), this@LogonActivity)
        }
        sendCaptcha.onClick {
            val mobile = mobile.text().trim()
            if (mobile.isBlank()) {
                toastex(this, "请输入手机号")
            } else {
                val waiting = Dialogs.showWait(this@LogonActivity)
                CommonApi.api.captcha(mobile).nextOnMain {
                    // The code itself comes by text message; the user types it in.
                    uuid = it?.uuid
                    waiting.dismiss()
                    timer = Timer()
                    // The button stays disabled until the countdown below ends or the mobile field
                    // changes.
                    sendCaptcha.isEnabled = false
                    // Ticks every second after a one-second delay. Each tick runs on the UI
                    // thread, so the view can be changed there.
                    timer?.schedule(object: TimerTask() {
                        var countDown = 30
                        override fun run() {
                            runOnUiThread {
                                // With countDown at 30, the first tick shows 29 and later ticks
                                // count down. At the tick where it is already 0, the timer is
                                // cancelled and sending is re-enabled, about 31 seconds after the
                                // code was sent.
                                if (countDown-- > 0) {
                                    sendCaptcha.setText(countDown.toString() + "秒")
                                } else {
                                    timer?.cancel()
                                    sendCaptcha.setText("发送")
                                    sendCaptcha.isEnabled = true
                                }
                            }
                        }
                    }, 1000, 1000)
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }
            }
        }
    }

    /**
     * Receives results from both the album picker and the crop screen, since both use request code
     * 100.
     */
    @ActivityResult(requestCode = 100)
    private fun onImagePicked(resultCode: Int, data: Intent?) {
        data?.let {
            // Single mode is set in both flows, so only the first returned item is used; an empty
            // or missing list is ignored.
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<*>?
            if (images == null || images.size <= 0) return
            val image = images[0] as ImageItem
            val uri = Uri.fromFile(File(image.path))
            // A decode that yields null skips the upload.
            val photo = Drawables.decodeUriAsBitmap(this, uri)
            photo?.let { saveImage(photo) }
        }
    }

    /**
     * Called for permission request 101, raised by the camera choice in the avatar dialog.
     */
    @RequestPermissionResult(requestCode = 101)
    fun doTakePhoto() {
        // The camera writes the full photo to image.jpg in external storage, which onPhotoTaken
        // reads back.
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(File(Environment.getExternalStorageDirectory(),
                        "image.jpg")))
        startActivityForResult(intent, 101) // 采用ForResult打开
    }

    /**
     * The returned Intent is not used; success is judged only by the file existing.
     */
    @ActivityResult(requestCode = 101)
    fun onPhotoTaken(data: Intent?) {
        val imgFile = File(Environment.getExternalStorageDirectory(), "image.jpg")
        if (imgFile.exists()) {
            // Passes the captured file straight to the crop screen with the album flow's square
            // crop settings, so both flows end in onImagePicked.
            ImagePicker.getInstance().setSelectedImages(listOf<ImageItem>(ImageItem(imgFile.absolutePath))).setImageLoader(PicassoImageLoader()).setCrop(true).setSaveRectangle(true)
                    .setMultiMode(false).setStyle(CropImageView.Style.RECTANGLE)
                    .setFocusWidth(Utility.getScreenWidth(this) * 4 / 5).setFocusHeight(Utility.getScreenWidth(this) * 4 / 5)
                    .setOutPutX(500).setOutPutY(500)
            startActivityForResult(Intent(this@LogonActivity, ImageCropActivity::class.java), 100);
        }
    }

    private fun saveImage(bitmap: Bitmap) {
        val waiting = Dialogs.showWait(this@LogonActivity)
        // PNG encoding runs inside the observable, so it happens when the chain is subscribed to,
        // before the upload.
        Observable.create(ObservableOnSubscribe<ByteArray> {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos)
            val datas = baos.toByteArray()
            it.onNext(datas)
            it.onComplete()
        }).flatMap {
            // Sends the bytes as one multipart part named file, with the file name avatar.png.
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), it)
            val body = MultipartBody.Part.createFormData("file", "avatar.png", requestFile)
            FileApi.api.upload(body)
        }.nextOnMain {
            // Takes the path of the first uploaded file as the avatar URL used for registration,
            // then shows it in a ringed circle with a default placeholder.
            uploadedAvatarUrl = it?.get(0)?.filepath
            Picasso.with(this).load(uploadedAvatarUrl).placeholder(R.drawable.default_avatar).transform(RingCircleTransformation(dip(1), 0xff919191.toInt())).into(avatar)
            waiting.dismiss()
        }.error {
            toastex(it)
            waiting.dismiss()
        }
    }
}
