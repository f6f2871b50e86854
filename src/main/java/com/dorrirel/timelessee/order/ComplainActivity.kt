/*
 * Collects a complaint or suggestion, with optional pictures, and posts it to the server. Pictures
 * come from the gallery picker or from the camera. A camera shot is written to a fixed file and
 * then sent through the crop screen. Both routes end in onImagePicked under request code 100, and
 * saveImage downscales the bitmap off the main thread before adding it to allImages. allImages
 * feeds the five-column grid and keeps a trailing null that draws the add button. On submit every
 * bitmap is uploaded first, and only after all uploads finish is the complaint sent as JSON with
 * the returned file references.
 */
package com.dorrirel.timelessee.order

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.ImageView
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Drawables
import com.dylan.dyn3rdparts.gallerypicker.ImageCropActivity
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.google.gson.Gson
import com.dorrirel.core.api.FileApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.enums.ComplainType
import com.dorrirel.core.model.ComplainRequest
import com.dorrirel.core.model.FileItem
import com.dorrirel.core.model.UploadResult
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.set_visible
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_invite_complain.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.onClick
import java.io.ByteArrayOutputStream
import java.io.File

class ComplainActivity : BaseActivity() {

    /**
     * Order the complaint is attached to, passed unchanged into ComplainRequest; it stays 0 when
     * the launching intent has no orderId extra.
     */
    private var orderId: Long = 0
    /**
     * Starts with a single null, the grid's add-image cell. Picked bitmaps are inserted in front
     * of it, so it stays last, and submit skips it through filterNotNull.
     */
    private val allImages = mutableListOf<Bitmap?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_complain)
        // The title comes from the intent's title extra and falls back to a fixed default.
        setTitle(intent.getStringExtra("title")?:"投诉与建议", true)
        orderId = intent.getLongExtra("orderId", 0)
        ui()
    }

    private fun ui() {
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        // Binds each cell. A null item becomes the add button that opens the camera/album chooser;
        // a bitmap shows the picture and reveals its delete control.
        recyclerView.adapter = RecyclerAdapter(R.layout.listitem_complain_image, allImages) { view, index, item->
            view.set_visible(item!=null, R.id.deleteIt)
            val image = view.findViewById<ImageView>(R.id.image)
            if (item==null) {
                image.setImageResource(R.drawable.complain_add_image)
                image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                view.onClick {
                    createBottomDialog(this, R.layout.dialog_choice_image, null, intArrayOf(R.id.cancel, R.id.camera, R.id.album), object : OnDialogItemClickedListener {
                        override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                            dialog.dismiss()
                            // Album configures the shared ImagePicker singleton for one uncropped
                            // pick without a camera tile. Camera first asks for the camera
                            // permission and continues in doTakePhoto once request 101 is granted.
                            if (clickedView.id==R.id.album) {
                                ImagePicker.getInstance().setImageLoader(PicassoImageLoader()).setShowCamera(false).setCrop(false).setSaveRectangle(true).multiMode = false
                                startActivityForResult(Intent(this@ComplainActivity, ImageGridActivity::class.java), 100)
                            } else if (clickedView.id == R.id.camera) {
                                RequestPermissionResultDispatch.requestPermissions(this@ComplainActivity, 101, Manifest.permission.CAMERA)
                            }
                        }
                    }).show()
                }
            } else {
                image.setImageBitmap(item)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                view.onClick {

                }
            }
            // Delete asks for confirmation, and on OK removes the bitmap from allImages and
            // rebinds the whole grid. The control is hidden on the null cell, so the add button is
            // not removed this way.
            view.findViewById<View>(R.id.deleteIt).onClick {
                showDialog(this, R.layout.dialog_confirm, object : OnSettingDialogListener {
                    override fun onSettingDialog(dialog: Dialog, contentView: View) {
                        contentView.set_text(R.id.title, "删除图片")
                        contentView.set_text(R.id.message, "确定要删除该图片么？")
                    }
                }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                        dialog.dismiss()
                        if (clickedView.id==R.id.ok) {
                            allImages.remove(item)
                            recyclerView.adapter.notifyDataSetChanged()
                        }
                    }
                })
            }
        }
        submit.onClick {
            val content = content.text().trim()
            // Blank or whitespace-only text stops here with a toast and nothing is sent.
            if (content.isBlank()) toastex ("请输入投诉或者建议内容..."); else {
                // A checked software option files the complaint against the platform; otherwise it
                // goes against the broker.
                val type = if (software.isChecked) ComplainType.platform else ComplainType.broker
                val waiting = Dialogs.showWait(this, "正在提交...")
                // Each non-null bitmap is encoded to PNG bytes and uploaded as a multipart part
                // named "file". With no pictures the stream is empty, collect still emits an empty
                // list, and the complaint goes out with no photos.
                Observable.fromIterable(allImages.filterNotNull()).flatMap {
                    val stream = ByteArrayOutputStream()
                    it.compress(Bitmap.CompressFormat.PNG, 60, stream)
                    val datas = stream.toByteArray()
                    val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), datas)
                    val body = MultipartBody.Part.createFormData("file", "avatar.png", requestFile)
                    FileApi.api.upload(body)
                }.collect({ mutableListOf<UploadResult>() }, { t, i -> t.addAll(i) }).toObservable().flatMap {
                    // Each upload's fileId and filepath become one photo entry. The request object
                    // is serialized with Gson and sent as UTF-8 JSON.
                    val photos = it.map { FileItem(it.fileId, it.filepath) }
                    val dto = ComplainRequest(content, orderId, type, photos)
                    val gson = Gson()
                    val json = gson.toJson(dto)
                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
                    LesseeApi.api.complain(body)
                }.subscribeOn(Schedulers.io()).nextOnMain {
                    toastex("提交投诉与建议成功！")
                    waiting.dismiss()
                    finish()
                }.error {
                    waiting.dismiss()
                    toastex(it)
                }
            }
        }
    }

    /**
     * Receives both gallery picks and crops of camera shots. resultCode is not checked, so any
     * result whose data carries items is used. Only the first item is decoded.
     */
    @ActivityResult(requestCode = 100)
    private fun onImagePicked(resultCode: Int, data: Intent?) {
        if (data!=null) {
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            if (images!=null && images.size>0) {
                val bitmap = Drawables.decodeUriAsBitmap(this, Uri.fromFile(File(images[0].path)))
                if (bitmap!=null) saveImage(bitmap)
            }
        }
    }

    /**
     * This runs when permission request 101 (camera) is granted. The camera writes the shot to
     * image.jpg in the external storage root, which onPhotoTaken reads.
     */
    @RequestPermissionResult(requestCode = 101)
    fun doTakePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(Environment.getExternalStorageDirectory(), "image.jpg")))
        startActivityForResult(intent, 101)
    }

    /**
     * Goes on only if image.jpg exists. That path becomes the picker's selection, and the crop
     * screen is opened; its result returns to onImagePicked under code 100.
     */
    @ActivityResult(requestCode = 101)
    fun onPhotoTaken(data: Intent?) {
        var uri: String? = null
        var photoFile = File(Environment.getExternalStorageDirectory(), "image.jpg")
        if (photoFile.exists()) {
            uri = photoFile.absolutePath
        }
        uri?.let {
            ImagePicker.getInstance().setSelectedImages(listOf(ImageItem(it)))
            val intent = Intent(this, ImageCropActivity::class.java)
            startActivityForResult(intent, 100)
        }
    }

    /**
     * Shows a wait dialog and scales the bitmap on an IO thread. The result is then inserted on
     * the main thread just before the trailing null.
     */
    private fun saveImage(bitmap: Bitmap) {
        val waiting = Dialogs.showWait(this)
        Observable.create<Bitmap> { subscriber ->
            var image = bitmap
            // When a side exceeds 1024 pixels, scale so the shorter side becomes 1024, never
            // enlarging: a shorter side already below 1024 keeps the image as it is
            if (image.width > 1024 || image.height > 1024) {
                // For example, 4000x3000 gives 1024/3000 ≈ 0.341, about 1365x1024. 800x1500 gives
                // 1024/800 = 1.28, which is capped to 1.0, so the size stays 800x1500.
                val scale = Math.min(1.0f, 1024.0f / Math.min(image.width, image.height))
                val matrix = Matrix()
                matrix.setScale(scale, scale)
                image = Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
            }
            subscriber.onNext(image)
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io()).nextOnMain {
            // size - 1 is the placeholder's index, so [a, null] becomes [a, it, null].
            allImages.add(allImages.size - 1, it)
            recyclerView.adapter.notifyDataSetChanged()
            waiting.dismiss()
        }.error {
            toastex(it)
            waiting.dismiss()
        }
    }

}
