/*
 * Serves as a base for animated progress drawables. A subclass draws each frame and turns a 0 to 1
 * completion value into state through setPercent. This class keeps a color list, a running flag
 * and a lazily created main-thread Handler for scheduling frames. Alpha and color filters are
 * ignored, and the drawable always reports itself translucent.
 */
package com.dorrirel.core.pullable

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue

abstract class  ProgressDrawable(protected val context: Context) : Drawable(), Animatable {

    private var mColors: IntArray? = null
    private var mHandler: Handler? = null
    /**
     * Only changed through setRunning. Animatable's start and stop are left for subclasses to
     * implement.
     */
    private var mRunning = false

    fun setColors(vararg colors: Int) {
        this.mColors = colors
    }

    fun getColors(): IntArray? {
        return mColors
    }

    /**
     * 设置一个从 0 到 1 的完成百分比

     * @param progress
     * *            从 0 到 1 的完成百分比
     */
    fun setPercent(progress: Float) {
        // Delegates with isUser false, so the change counts as one not triggered by the user.
        setPercent(progress, false)
    }

    /**
     * 设置一个从 0 到 1 的完成百分比

     * @param progress
     * *            从 0 到 1 的完成百分比
     * *
     * @param isUser
     * *            是否由用户操作触发
     */
    abstract fun setPercent(progress: Float, isUser: Boolean)

    fun setRunning(running: Boolean) {
        this.mRunning = running
    }

    override fun isRunning(): Boolean {
        return mRunning
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(cf: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    protected fun post(runnable: Runnable) {
        postDelayed(runnable, 0)
    }

    protected fun postDelayed(runnable: Runnable, delayMillis: Int) {
        // Created on the first post and bound to the main looper, so runnables run on the UI
        // thread whatever thread posts them. Until then, removeCallBacks does nothing.
        if (mHandler == null) {
            synchronized(ProgressDrawable::class.java) {
                mHandler = Handler(Looper.getMainLooper())
            }
        }
        mHandler?.postDelayed(runnable, delayMillis.toLong())
    }

    protected fun removeCallBacks(runnable: Runnable) {
        mHandler?.removeCallbacks(runnable)
    }

    protected fun dp2px(dp: Int): Int {
        val metrics = context.resources.displayMetrics
        // Scales by screen density and truncates the result: at density 1.5, 3 dp gives 4.5 and
        // returns 4.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
                metrics).toInt()
    }

    companion object {

        /**
         * 动画延迟
         */
        val DELAY = 16
    }
}
