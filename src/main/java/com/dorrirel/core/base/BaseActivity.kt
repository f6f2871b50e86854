/*
 * Wraps each screen's layout in a vertical LinearLayout with the shared title bar on top. It then
 * binds the bar's name, left and right views, so setTitle and the doLeft/doRight hooks work on
 * them. The three setContentView variants differ only in what sits under the bar: the plain
 * layout, a LoadableLayout kept in loadable, or the layout alone with its own bar views.
 * dispatchTouchEvent may hide the keyboard before passing a touch on. Activity and permission
 * results go to the dispatchers. onDestroy releases disposable and the bus registrations in
 * compositeDisposable before the superclass tears down.
 */
package com.dorrirel.core.base

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.dylan.common.data.StrUtil
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Sketch
import com.dylan.uiparts.activity.ActivityResultDispatch
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.layout.LoadableLayout
import com.dorrirel.core.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the screens. setContentView puts the core title bar, hidden until setTitle is called,
 * above the layout. Bus subscriptions handed in are released on destroy, and results are
 * dispatched to the @ActivityResult and @RequestPermissionResult methods.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * WhenClick is the only mode; while no mode is set, dispatchTouchEvent never hides the
     * keyboard.
     */
    enum class AutoHideSoftInputMode { WhenClick }

    /**
     * Set only by setContentViewWithLoadable; it stays null for the other two content variants.
     */
    var loadable: LoadableLayout? = null
    /**
     * A single subscription that a subclass may keep here; onDestroy disposes it.
     */
    var disposable: Disposable? = null
    /**
     * A subclass passes this into each RxBus2 register call and stores what comes back, so
     * onDestroy can hand the result to unregister in one call.
     */
    var compositeDisposable: CompositeDisposable? = null
    private var autoHideSoftInputMode: AutoHideSoftInputMode? = null
    /**
     * Null until withTitlebar runs. After setContentViewNoTitlebar it stays null, so setTitle
     * makes no bar visible and only changes the layout's own name, left and right views.
     */
    private var titlebar: View? = null
    private var titlebarName: View? = null
    private var titlebarLeft: View? = null
    private var titlebarRight: View? = null

    override fun setContentView(layoutResID: Int) {
        // Inflated with a null parent because withTitlebar attaches it afterwards with its own
        // layout params.
        super.setContentView(withTitlebar(layoutInflater.inflate(layoutResID, null)))
    }

    /**
     * Like setContentView, with the layout inside a LoadableLayout that shows loading until
     * loadable?.dismissLoading().
     */
    fun setContentViewWithLoadable(layoutResID: Int) {
        // The loading view is requested before the layout is attached; the returned layout is both
        // what loadable holds and what goes under the bar.
        val layout = LoadableLayout(this, layoutResID).showLoading(BaseConfig.LoadingConfig())
        loadable = layout
        super.setContentView(withTitlebar(layout))
    }

    /**
     * The layout as it is; setTitle then works on the titlebar views it has itself.
     */
    fun setContentViewNoTitlebar(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Searches the whole window, so the layout must contain the title bar ids for setTitle and
        // the clicks to reach anything; an id not found leaves its field null.
        bindTitlebar(window.decorView)
    }

    private fun withTitlebar(content: View): View {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // Inflated against root only to get its layout params; attachToRoot is false, so the
        // addView below is the one attach.
        titlebar = layoutInflater.inflate(R.layout.titlebar, root, false)
        // Hidden until setTitle runs, so a screen that never sets a title shows no bar.
        titlebar?.visibility = View.GONE
        root.addView(titlebar)
        // Height 0 with weight 1 lets the content take whatever height the bar leaves.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Bound from root rather than the window, because root is not attached to the window yet.
        bindTitlebar(root)
        return root
    }

    private fun bindTitlebar(root: View) {
        titlebarName = root.findViewById(R.id.titlebar_name)
        titlebarLeft = root.findViewById(R.id.titlebar_left)
        titlebarRight = root.findViewById(R.id.titlebar_right)
        // Clicks go to the overridable hooks, so a subclass changes the buttons by overriding
        // doLeft or doRight rather than rebinding the views.
        Sketch.set_click(titlebarLeft, View.OnClickListener { doLeft() })
        Sketch.set_click(titlebarRight, View.OnClickListener { doRight() })
    }

    /**
     * Shows the title bar. back shows the left arrow; the right view is shown when right is
     * non-blank or rightResId is non-zero.
     */
    @JvmOverloads
    fun setTitle(title: String, back: Boolean, right: String? = null, rightResId: Int = 0) {
        titlebar?.visibility = View.VISIBLE
        Sketch.set_tv(titlebarName, title)
        Sketch.set_visible(titlebarLeft, back)
        // The arrow drawable is set only when back is true; with false the left view is just
        // hidden.
        if (back) Sketch.set_leftDrawable(titlebarLeft, R.drawable.titlebar_back)
        // For example, right = null with rightResId = 0 hides the right view, and right = "" with
        // a drawable id shows the icon with empty text.
        if (StrUtil.isNotBlank(right) || rightResId != 0) {
            Sketch.set_visible(titlebarRight, true)
            Sketch.set_tv(titlebarRight, right)
            Sketch.set_rightDrawable(titlebarRight, rightResId)
        } else {
            Sketch.set_visible(titlebarRight, false)
        }
    }

    /**
     * By default the left button closes the screen.
     */
    protected open fun doLeft() = finish()
    protected open fun doRight() = Unit

    fun setAutoHideSoftInput(mode: AutoHideSoftInputMode) {
        autoHideSoftInputMode = mode
    }

    /**
     * In WhenClick mode, a touch outside the focused EditText hides the soft keyboard.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val focused = currentFocus
        // Only a press that starts while an EditText has focus is checked; moves and releases pass
        // straight through.
        if (autoHideSoftInputMode == AutoHideSoftInputMode.WhenClick && ev.action == MotionEvent.ACTION_DOWN && focused is EditText) {
            val rect = Rect()
            focused.getGlobalVisibleRect(rect)
            // Raw coordinates are tested against the field's global visible rect, so a press
            // inside the field keeps the keyboard open.
            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focused.windowToken, 0)
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after the superclass has handled the result; the dispatcher then looks on this
        // activity for an @ActivityResult method with the matching requestCode.
        ActivityResultDispatch.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        RequestPermissionResultDispatch.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Both are released before the superclass destroys the activity.
        disposable?.dispose()
        RxBus2.getDefault().unregister(compositeDisposable)
        super.onDestroy()
    }
}
