package com.dorrirel.core.base

import android.view.View
import com.dylan.uiparts.layout.LoadableLayout
import com.dorrirel.core.R

object BaseConfig {
    /**
     * The default loading look: layout_loading as it is.
     */
    class LoadingConfig : LoadableLayout.OnShowLoadingListener {
        override fun getLoadingResId(): Int = R.layout.layout_loading
        override fun onShowLoading(loading: View?) = Unit
    }
}
