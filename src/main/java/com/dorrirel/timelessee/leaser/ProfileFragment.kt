/*
 * Shows the profile page of a leaser's detail inside a loadable layout, whose loading view gets a
 * light gray background. DetailActivity passes the detail in through showData, and that call can
 * arrive before this fragment's view exists. In that case the detail is only stored, and
 * onActivityCreated renders it later. Rendering dismisses the loading view and writes each field,
 * and a missing value leaves its text empty.
 */
package com.dorrirel.timelessee.leaser

import android.os.Bundle
import android.view.View

import com.dylan.uiparts.layout.LoadableLayout
import com.dorrirel.core.base.BaseFragment
import com.dorrirel.core.model.LeaserDetail
import com.dorrirel.dynkotlins.extensions.age
import com.dorrirel.timelessee.R

import kotlinx.android.synthetic.main.viewpager_leaser_detail_profile.*

class ProfileFragment : BaseFragment<DetailActivity>() {

    override fun getLayoutResId(): Int {
        return R.layout.viewpager_leaser_detail_profile
    }

    override fun loadingConfig() = object : LoadableLayout.OnShowLoadingListener {
        override fun getLoadingResId(): Int {
            return R.layout.layout_loading
        }
        override fun onShowLoading(loading: View?) {
            // The loading view's background is set to opaque light gray.
            loading?.findViewById<View>(R.id.dyn_loading_background)?.setBackgroundColor(0xFFF2F2F2.toInt())
        }
    }

    override fun loadable() = true
    /** A detail handed in before the view existed is shown once it does. */
    private var detail: LeaserDetail? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        detail?.let { showData(it) }
    }

    fun showData(detail: LeaserDetail) {
        this.detail = detail
        // Before the view exists, the synthetic view lookups below cannot find their views, so the
        // stored detail waits for onActivityCreated.
        if (view == null) return
        loadable?.dismissLoading()
        leaserId.text = "${detail.id}"
        // Null parts become empty strings, so a missing province still joins city and district. If
        // all three are null, the text is empty.
        city.text = "${detail.province ?: ""}${detail.city ?: ""}${detail.district ?: ""}"
        sexual.text = detail.sexual?.desc
        zodiac.text = detail.zodiac?.desc
        career.text = detail.career
        // A null stature clears the text; 170 shows as "170cm".
        santure.text = if (detail.stature != null) "${detail.stature}cm" else null
        weight.text = if (detail.weight != null) "${detail.weight}kg" else null
        gender.text = detail.gender?.desc
        // The age comes from the birthday through the age() extension, so a null birthday leaves
        // the text empty.
        age.text = detail.birthday?.let { "${it.age()}岁" }
        intro.text = detail.intro
    }

}
