/*
 * Shows the user's photos in a three-column grid loaded page by page from LesseeApi.myPhotos, with
 * the pullable layout's refresh and load-more listeners driving data(). Tapping a cell opens a
 * view-only gallery over every loaded path, and long-pressing offers deletion through
 * CommonApi.deletePhoto. The title bar's right button opens a bottom sheet that either picks
 * several device images or takes a camera photo once the camera permission is granted. Picked or
 * captured files go through saveImage, which compresses and uploads each one, registers the
 * uploaded ids with addPhoto, then puts the layout back into refreshing.
 */
package com.dorrirel.timelessee.self

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.squareup.picasso.Picasso
import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.dyn3rdparts.swipetoloadlayout.OnLoadMoreListener
import com.dylan.dyn3rdparts.swipetoloadlayout.OnRefreshListener
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.FileApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.model.AddPhotoItem
import com.dorrirel.core.model.FileItem
import com.dorrirel.core.model.PhotoItem
import com.dorrirel.core.model.UploadResult
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.screenWidth
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.api.widget.Widget
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.android.synthetic.main.activity_self_album.*
import kotlinx.android.synthetic.main.griditem_album.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.onClick
import org.jetbrains.anko.onLongClick

class AlbumActivity: BaseActivity() {

    /**
     * Passed to the adapter and changed in place by data() and by deletion, so every change is
     * followed by notifyDataSetChanged.
     */
    val allPhotos = ArrayList<PhotoItem>()
    /**
     * Next page to request; page 0 is what data() treats as a reset of the list.
     */
    private var pageIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_album)
        setTitle("个人相册", true, null, R.drawable.icon_add)
        ui()
    }

    private fun ui() {
        // Thumbnails are capped at half the screen width, so a 1080px-wide screen gives 540px;
        // resize(maxWidth, 0) keeps the aspect ratio and onlyScaleDown leaves smaller images as
        // they are.
        val maxWidth = screenWidth(this) / 2
        recycleView.adapter = RecyclerAdapter<PhotoItem>(R.layout.griditem_album, allPhotos) { view, index, item ->
            Picasso.with(this).load(item.path).placeholder(R.drawable.default_avatar)
                    .resize(maxWidth, 0).onlyScaleDown().into(view.imageView)
            view.onLongClick {
                // The menu is dismissed after any tap, but the item leaves allPhotos only after
                // the server confirms the delete; on failure the list is untouched and the error
                // is toasted.
                showDialog(R.layout.dialog_menu_delete, null, intArrayOf(R.id.delete), object : OnDialogItemClickedListener {
                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                        if (clickedView.id == R.id.delete) {
                            val waiting = Dialogs.showWait(this@AlbumActivity)
                            CommonApi.api.deletePhoto(item.id).nextOnMain {
                                allPhotos.remove(item)
                                recycleView.adapter.notifyDataSetChanged()
                                waiting.dismiss()
                            }.error {
                                toastex(it)
                                waiting.dismiss()
                            }
                        }
                        dialog.dismiss()
                    }
                })
                // Returning true consumes the long press, so the click handler below does not also
                // open the gallery.
                true
            }
            view.onClick {
                // The gallery gets every loaded path, and indexOf(item) opens it on the tapped
                // photo; checkable(false) keeps it view-only.
                val images = ArrayList<String>()
                for (photo in allPhotos) images.add(photo.path)
                Album.gallery(this)
                        .navigationAlpha(80)
                        .widget(Widget.newLightBuilder(this)
                                .statusBarColor(resources.getColor(R.color.colorPrimaryDark))
                                .toolBarColor(resources.getColor(R.color.colorPrimary))
                                .navigationBarColor(resources.getColor(R.color.colorPrimary))
                                .title("个人相册")
                                .build())
                        .checkedList(images)
                        .currentPosition(allPhotos.indexOf(item))
                        .checkable(false)
                        .start()
            }
        }
        recycleView.setLayoutManager(GridLayoutManager(this, 3))
        pullable.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                pageIndex = 0
                data()
            }
        })
        pullable.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                data()
            }
        })
        // The first load is started by switching the layout into refreshing after 500 ms rather
        // than by calling data() directly.
        pullable.postDelayed({ pullable.setRefreshing(true) }, 500)
    }

    private fun data() {
        // Post-increment keeps this request's page in index while the next call asks for the
        // following page. Refresh resets pageIndex to 0, so after a refresh the next load-more
        // asks for page 1. A failed request puts its page back.
        val index = pageIndex++
        LesseeApi.api.myPhotos(index).nextOnMain {
            // Page 0 replaces the list and later pages append, so a refresh followed by one
            // load-more gives page 0 plus page 1.
            if (index == 0) allPhotos.clear()
            val list = it.result
            if (list != null) allPhotos.addAll(list)
            recycleView.adapter.notifyDataSetChanged()
            // Load-more stays enabled only while the response reports hasMore; a response without
            // page info disables it.
            pullable.setLoadMoreEnabled(it.page?.hasMore ?: false)
            pullable.setRefreshing(false)
            pullable.setLoadingMore(false)
        }.error {
            pageIndex = index
            // Both indicators are stopped on success and failure alike, so neither spinner is left
            // running.
            pullable.setRefreshing(false)
            pullable.setLoadingMore(false)
        }
    }

    override fun doRight() {
        // Any button closes the sheet first; only album and camera lead anywhere, so cancel just
        // dismisses.
        createBottomDialog(R.layout.dialog_choice_image, null, intArrayOf(com.dorrirel.core.R.id.cancel, R.id.camera, R.id.album), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.album) {
                    // The shared picker is configured for multi-select without crop or camera; its
                    // result comes back to onImagePicked through request code 100.
                    val imagePicker = ImagePicker.getInstance()
                    imagePicker.setImageLoader(PicassoImageLoader())
                            .setShowCamera(false)
                            .setCrop(false)
                            .setSaveRectangle(true)
                            .setMultiMode(true)
                    startActivityForResult(Intent(this@AlbumActivity, ImageGridActivity::class.java), 100)
                } else if (clickedView.id == R.id.camera) {
                    // The permission dispatcher calls the method annotated with request code 101,
                    // doTakePhoto, once the camera permission is granted.
                    RequestPermissionResultDispatch.requestPermissions(this@AlbumActivity, 101, Manifest.permission.CAMERA)
                }
            }
        }).show()
    }

    @ActivityResult(requestCode = 100)
    private fun onImagePicked(resultCode: Int, data: Intent?) {
        if (data != null) {
            // The picker returns its selection under "extra_result_items"; a null or empty list
            // uploads nothing.
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            if (images != null && images.size > 0) saveImage(images.map { it.path })
        }
    }

    @RequestPermissionResult(requestCode = 101)
    fun doTakePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes to a fixed image.jpg at the external storage root, so each capture
        // replaces the previous one.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(Environment.getExternalStorageDirectory(), "image.jpg")))
        startActivityForResult(intent, 101)
    }

    @ActivityResult(requestCode = 101)
    fun onPhotoTaken(data: Intent?) {
        // Must match the path given to the camera in doTakePhoto.
        val file = File(Environment.getExternalStorageDirectory(), "image.jpg")
        if (file.exists()) saveImage(listOf(file.absolutePath))
    }

    private fun saveImage(paths: List<String>) {
        val waiting = Dialogs.showWait(this, "正在上传图片...")
        // Each path is decoded, compressed and uploaded inside flatMap;
        // subscribeOn(Schedulers.io()) keeps this work off the main thread.
        Observable.fromIterable(paths).flatMap {
            val file = File(it)
            var bitmap = BitmapFactory.decodeFile(it)
            // Downscale large images before uploading
            if (bitmap.width > 1920 || bitmap.height > 1920) {
                val matrix = Matrix()
                // The longer side is scaled to 1280, so 4000x3000 gives a factor of 0.32 and
                // 1280x960; images of 1920 or less on both sides are not scaled at all.
                val scaleWidth = 1280f / Math.max(bitmap.width, bitmap.height)
                matrix.postScale(scaleWidth, scaleWidth)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            val stream = ByteArrayOutputStream()
            // JPEG at quality 60 into memory keeps the upload small without writing a temporary
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            val datas = stream.toByteArray() ?: throw Exception("压缩图片失败！")

            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), datas)
            // Sent as the multipart field "file" under the original file name.
            val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
            FileApi.api.upload(body)
        }.collect({ ArrayList<UploadResult>() }, BiConsumer<MutableList<UploadResult>, List<UploadResult>> { c, i -> c.addAll(i) })
                .toObservable().flatMap {
                    // collect waits for every upload and merges their result lists, so addPhoto
                    // runs once for the whole batch; if any upload fails, the error handler runs
                    // instead and nothing is registered.
                    val files = it.map { FileItem(it.fileId, it.filepath)}
                    // The server receives the uploaded ids and paths as one JSON AddPhotoItem.
                    val json = Gson().toJson(AddPhotoItem(files))
                    val requestFile = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
                    LesseeApi.api.addPhoto(requestFile)
                }.subscribeOn(Schedulers.io()).nextOnMain {
                    waiting.dismiss()
                    // Setting the layout to refreshing reloads the grid from page 0 so the new
                    // photos appear.
                    pullable.setRefreshing(true)
                }.error {
                    waiting.dismiss()
                    toastex(it)
                }
    }
}
