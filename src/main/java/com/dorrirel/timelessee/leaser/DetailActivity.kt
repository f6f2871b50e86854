/*
 * Shows one leaser's detail screen. It takes the leaser id and coordinates from the launching
 * intent, and uses the application's current location instead when one is known. It builds a
 * two-page pager holding a profile fragment and an album fragment, and wires the invite, chat and
 * favor buttons. It then requests the detail using the id and coordinates. A successful reply
 * fills the header, the favor count and icon, and the activity list, and hands the detail to the
 * profile fragment; a failed reply shows a toast and closes the screen.
 */
package com.dorrirel.timelessee.leaser

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Sketch
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.api.LeaserApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.core.model.LeaserDetail
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.invite.InviteActivity

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.activity_leaser_detail.*

import org.jetbrains.anko.onClick

class DetailActivity : BaseActivity() {

    private lateinit var profile: ProfileFragment
    private lateinit var album: AlbumFragment
    /**
     * Stays null until data() succeeds, so the chat button does nothing before the detail has
     * loaded.
     */
    private var leaser: LeaserDetail? = null
    var leaserId: Long = 0
    /**
     * Starts from the server's enEnshrine value and flips only after a focus request succeeds.
     */
    var focused = false
    private var latitude = 0.0
    private var longitude = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaser_detail)
        leaserId = intent.getLongExtra("leaserId", 0)
        latitude = intent.getDoubleExtra("latitude", 0.0)
        longitude = intent.getDoubleExtra("longitude", 0.0)
        // A known current location replaces the coordinates passed in the intent, even when the
        // intent supplied them.
        Application.application.location?.let {
            latitude = it.latitude
            longitude = it.longitude
        }
        // A missing extra makes getLongExtra return 0, so the screen finishes before any views or
        // requests are set up.
        if (leaserId == 0L) { finish(); return }
        toolbar()
        ui()
        data()
    }

    private fun ui() {
        profile = ProfileFragment()
        album = AlbumFragment()
        // getItem always returns one of the two instances created above, so the profile instance
        // that data() later calls showData on is the one shown in the pager.
        detailPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getPageTitle(position: Int): CharSequence {
                if (position == 0) return "个人信息"
                else return "相册"
            }
            override fun getCount(): Int {
                return 2
            }
            override fun getItem(position: Int): Fragment {
                val fragment = if (position == 0) profile else album
                val data = Bundle()
                data.putLong("leaserId", leaserId)
                fragment.arguments = data
                return fragment
            }
        }
        invite.onClick {
            Intent(this, InviteActivity::class.java).putExtra("leaserId", leaserId).start(this)
        }
        chat.onClick {
            leaser?.let {
                // The conversation target id is the leaser id prefixed with "b_", for example
                // "b_42".
                RongIM.getInstance().startConversation(this,
                        Conversation.ConversationType.PRIVATE, "b_" + it.id, it.nickname)
            }
        }
        detailMode.setViewPager(detailPager)
        favor.onClick {
            val process = Dialogs.showWait(this)
            // The request asks for the opposite of the current state, and focused only flips on
            // success, so a failed call leaves both the state and the count unchanged.
            LesseeApi.api.focus(leaserId, !focused).nextOnMain {
                focused = !focused
                // The count comes from the displayed text, and non-numeric text counts as 0. "5"
                // becomes "6" when following; unfollowing at "0" stays "0".
                var count = favor.text.toString().toIntOrNull() ?: 0
                if (focused) count++ else if (count > 0) count--
                favor.text = "" + count
                Sketch.set_topDrawable(favor, if (focused) R.drawable.icon_favor_checked else R.drawable.icon_favor_normal)
                process.dismiss()
            }.error {
                it.toastex()
                process.dismiss()
            }
        }
    }

    private fun toolbar() {
        // Show the collapsed title only once the bar is mostly collapsed
        appBar.addOnOffsetChangedListener { appBarLayout, i ->
            val scopeGate = Math.abs(appBarLayout.getTotalScrollRange()) / 4 * 3
            if (Math.abs(i) >= scopeGate) {
                toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.white))
            } else {
                toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.transparent))
            }
        }
        toolBar.setNavigationIcon(R.drawable.titlebar_back)
        this.setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbarLayout.setTitle("经纪人详情")
    }

    private fun data() {
        LeaserApi.api.detail(leaserId, longitude, latitude).nextOnMain {
            leaser = it
            // A missing enEnshrine is treated as not followed.
            focused = this.leaser?.enEnshrine ?: false
            favor.text = "" + (leaser?.fans ?: 0)
            Sketch.set_topDrawable(favor, if (focused) R.drawable.icon_favor_checked else R.drawable.icon_favor_normal)
            this.leaser?.let { profile.showData(it) }
            nickname.text = this.leaser?.nickname
            // A null kilometer clears the text; 2.5 shows as "2.5KM".
            distance.text = if (this.leaser?.kilometer == null) null else "${this.leaser?.kilometer}KM"
            star.text = String.format("%.1f分", this.leaser?.score ?: 0f)
            // The score is halved for the rating bar, so a score of 8.0 gives a rating of 4.0.
            ratingBar.setRating((this.leaser?.score ?: 0f) / 2)
            Picasso.with(this).load(this.leaser?.avatar)
                    .placeholder(R.drawable.leaser_detail_avatar_back).into(image)
            recycler(it?.activities)
        }.error {
            it.toastex()
            finish()
        }
    }

    private fun recycler(activities: List<ActivityItem>?) {
        // A null or empty list leaves the recycler without an adapter.
        if ((activities?.size ?: 0) < 1) return
        this.activities.adapter = RecyclerAdapter<ActivityItem>(R.layout.listitem_detail_activity, activities) {
            view, index, item ->
            Picasso.with(this).load(item.icon ?: "")
                    .placeholder(R.drawable.default_activity).into(view.findViewById<ImageView>(R.id.image))
            view.set_text(R.id.name, item.name)
            // Prices are printed with no decimals, so 120.0 shows as "¥：120/小时".
            view.set_text(R.id.price, String.format("¥：%.0f/小时", item.price))
        }
        this.activities.layoutManager = LinearLayoutManager(this)
    }

}
