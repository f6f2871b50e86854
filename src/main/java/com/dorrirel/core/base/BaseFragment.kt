/*
 * A base Android fragment, generic over the host Activity type, that gives subclasses a typed host
 * reference, a title bar and Rx subscription tracking. onAttach stores the host cast to T.
 * onCreateView builds the root view once, either inflated plainly or wrapped in a LoadableLayout.
 * onActivityCreated finds the three title bar views in that cached root and sends their clicks to
 * doLeft and doRight. The setTitle overloads use those views, so calls made before
 * onActivityCreated see null fields. onDestroyView unregisters from RxBus2 and disposes every
 * Disposable collected through addDisposable.
 */
package com.dorrirel.core.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dylan.common.data.StrUtil
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Sketch
import com.dylan.uiparts.layout.LoadableLayout
import com.dorrirel.core.R
import com.dorrirel.dynkotlins.extensions.Observer2Subscriber
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.LinkedHashSet

abstract class BaseFragment<T: Activity>: Fragment(), Observer2Subscriber {

    /**
     * Assigned in onAttach; as an unset lateinit property, reading it before attachment throws.
     */
    lateinit var context: T protected set
    protected var args: Bundle? = null
    protected var loadable: LoadableLayout? = null
    /**
     * Cached root view: once set, onCreateView returns it again, and onActivityCreated searches it
     * for the title bar views.
     */
    protected var fragment: View? = null
    protected var disposiable: CompositeDisposable? = null
    private var titlebarName: View? = null
    private var titlebarLeft: View? = null
    private var titlebarRight: View? = null
    /**
     * Created lazily by addDisposable; the LinkedHashSet keeps insertion order and ignores
     * duplicate adds.
     */
    private var rxDisposables: MutableSet<Disposable>? = null

    protected abstract fun getLayoutResId(): Int
    protected open fun loadingConfig(): LoadableLayout.OnShowLoadingListener = BaseConfig.LoadingConfig()
    protected open fun onVisible() {}

    protected open fun onInvisible() {}

    protected open fun loadable(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        args = arguments
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.apply { this@BaseFragment.context = this as T }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is created once and reused when the fragment view is recreated
        if (fragment == null) {
            // When loadable() is true, the layout is built inside a LoadableLayout that starts in
            // its loading state, and that object is also kept in loadable; otherwise loadable
            // stays null.
            fragment = if (loadable()) {
                loadable = LoadableLayout(context, getLayoutResId()).showLoading(loadingConfig())
                loadable
            } else inflater.inflate(getLayoutResId(), container, false)
        }
        return fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Creates clazz reflectively through its no-arg constructor, attaches args and casts the
     * result to F without checking it.
     */
    fun <F : Fragment> newInstance(clazz: Class<*>, args: Bundle): F {
        var fragment: Fragment? = null
        try {
            fragment = clazz.newInstance() as F
            fragment!!.arguments = args
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return fragment!! as F
    }

    /**
     * Runs each time the view is destroyed: it unregisters disposiable from RxBus2, then disposes
     * each tracked subscription.
     */
    override fun onDestroyView() {
        super<Fragment>.onDestroyView()
        RxBus2.getDefault().unregister(disposiable)
        cancelDisposable()
    }

    /**
     * Lookups use the cached root rather than the view argument, so they find the same views each
     * time the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        titlebarName = fragment?.findViewById(R.id.titlebar_name)
        titlebarLeft = fragment?.findViewById(R.id.titlebar_left)
        titlebarRight = fragment?.findViewById(R.id.titlebar_right)
        Sketch.set_click(titlebarLeft, View.OnClickListener { doLeft() })
        Sketch.set_click(titlebarRight, View.OnClickListener { doRight() })
    }

    /**
     * Sets only the title text and hides both side buttons.
     */
    protected fun setTitle(title: String) {
        Sketch.set_tv(titlebarName, title)
        Sketch.set_visible(false, titlebarLeft, titlebarRight)
    }

    /**
     * Example: setTitle("Order", true) shows the back drawable on the left and hides the right
     * button, because right is null and rightResId is 0; passing right = "Save" shows it with that
     * text.
     */
    @JvmOverloads
    protected fun setTitle(title: String, showBack: Boolean, right: String? = null, rightResId: Int = 0) {
        Sketch.set_tv(titlebarName, title)
        Sketch.set_visible(titlebarRight, false)
        Sketch.set_visible(titlebarLeft, showBack)
        if (showBack) Sketch.set_leftDrawable(titlebarLeft, R.drawable.titlebar_back)
        if (StrUtil.isNotBlank(right) || rightResId != 0) {
            Sketch.set_visible(titlebarRight, true)
            Sketch.set_tv(titlebarRight, right)
            Sketch.set_rightDrawable(titlebarRight, rightResId)
        } else {
            Sketch.set_visible(titlebarRight, false)
        }
    }

    /**
     * Each side is shown when it has non-blank text or a nonzero drawable id, and hidden
     * otherwise; e.g. left "" with leftResId 0 hides the left button.
     */
    protected fun setTitle(title: String, left: String, leftResId: Int, right: String, rightResId: Int) {
        Sketch.set_tv(titlebarName, title)
        if (StrUtil.isNotBlank(left) || leftResId != 0) {
            Sketch.set_visible(titlebarLeft, true)
            Sketch.set_tv(titlebarLeft, left)
            Sketch.set_leftDrawable(titlebarLeft, leftResId)
        } else {
            Sketch.set_visible(titlebarLeft, false)
        }
        if (StrUtil.isNotBlank(right) || rightResId != 0) {
            Sketch.set_visible(titlebarRight, true)
            Sketch.set_tv(titlebarRight, right)
            Sketch.set_rightDrawable(titlebarRight, rightResId)
        } else {
            Sketch.set_visible(titlebarRight, false)
        }
    }

    protected open fun doLeft() = Unit
    protected open fun doRight() = Unit

    /**
     * Synchronized on the fragment, so adds, removes and cancels touch the set one at a time.
     */
    override @Synchronized
    fun addDisposable(disposable: Disposable) {
        if (rxDisposables == null) rxDisposables = LinkedHashSet()
        rxDisposables?.add(disposable)
    }

    override @Synchronized
    fun removeDisposable(disposable: Disposable) {
        rxDisposables?.remove(disposable)
    }

    protected @Synchronized
    /**
     * Disposes each tracked item without removing it from the set.
     */
    fun cancelDisposable() {
        rxDisposables?.forEach { it.dispose() }
    }
}
