/*
 * Builds a full-width dialog at the bottom of the screen that splits gifts by type into two tabs,
 * type 1 and type 2. Each tab is a ViewPager of grid pages holding up to columnCount gifts, with a
 * row of indicator dots under it. The init block inflates the binding, builds both tabs' pages and
 * then attaches the indicator adapters to the dot lists setupPages filled. GiftItemClickListener
 * writes selectedGift and each gift's selected flag back into this dialog. setGiftPanel is called
 * again after giftCount or currentTab changes so bound expressions see the new values.
 */
package app.gift

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import app.feature.common.BindingAdapter
import app.nav.UiUtils
import app.social.gift.pager.GiftPagerAdapter
import app.ui.binding.UserProfileBaseBinding
import app.ui.dialog.Indicator
import com.fondesa.recyclerviewdivider.dividerBuilder
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.social.chat.emoji.ExpandGridView

/**
 * 送礼面板
 */
class GiftDialog(context: Context,
                 gifts: List<Gift>,
                 @JvmField val compact: Boolean = false
) : Dialog(context, R.style.Theme_GiftDialog) {

    val binding: UserProfileBaseBinding
    /**
     * Gifts per grid page; setupPages cuts each type's list into chunks of this size.
     */
    val columnCount = 8
    /**
     * Whether the count options are shown; it starts hidden and is flipped only by
     * toggleGiftCount.
     */
    var showingCount = false

    @JvmField
    var giftCount = 1
    /**
     * 1 means the type-1 tab, and any other value means the type-2 tab. The page listeners read it
     * to choose which dot list to move.
     */
    @JvmField
    var currentTab = 1
    @JvmField
    var onGiftSelected: ((gift: Gift, count: Int) -> Unit)? = null
    /**
     * Set by GiftItemClickListener to the last tapped gift; null until a gift is tapped.
     */
    @JvmField
    var selectedGift: Gift? = null

    /**
     * One grid page per entry, each tagged with its GiftAdapter so a click can refresh every page
     * of both tabs.
     */
    val defaultViews = ArrayList<View>();
    val watchViews = ArrayList<View>();

    /**
     * Gifts whose type is neither 1 nor 2 appear in no tab.
     */
    val defaultGifts = gifts.filter { it.type == 1 }
    val watchGifts = gifts.filter { it.type == 2 }

    /**
     * One dot per page, filled by setupPages only when a tab has at least two pages; otherwise it
     * stays empty.
     */
    val defaultIndicators = ArrayList<Indicator>()
    val watchIndicators = ArrayList<Indicator>()

    /**
     * Assigned at the end of init, after setupPages has filled the dot lists these adapters wrap.
     */
    var defaultIndicatorAdapter: BindingAdapter<Indicator>
    var watchIndicatorAdapter: BindingAdapter<Indicator>

    init {
        // Remove padding around the dialog.
        val window = this.window
        val decorView = window!!.decorView
        decorView.setPadding(0, 0, 0, 0)

        val windowParams = window.attributes
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        windowParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        window.attributes = windowParams


        binding = UserProfileBaseBinding.inflate(LayoutInflater.from(context))
        // Needs a signed-in user; a null current user throws here.
        binding.setUser(AppData.currentUser!!)
        setContentView(binding.root)

        // Both tabs are built up front, so switching tabs only changes visibility.
        setupPages(1)
        setupPages(2)

        // Compact mode opens on the type-2 tab; otherwise currentTab keeps its default of 1.
        if (compact) selectTab(2)

        binding.setGiftPanel(this)

        binding.indicatorList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Wraps the same list object setupPages already filled, so the dots made there are shown.
        defaultIndicatorAdapter = BindingAdapter<Indicator>(defaultIndicators, R.layout.item_indicator, BR.indicator)
        binding.indicatorList.adapter = defaultIndicatorAdapter
        binding.watchIndicatorList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        watchIndicatorAdapter = BindingAdapter<Indicator>(watchIndicators, R.layout.item_indicator, BR.indicator)
        binding.watchIndicatorList.adapter = watchIndicatorAdapter
    }

    /**
     * Returns size dots with only the first one current, for example 3 gives current, off, off; 0
     * gives an empty list.
     */
    fun createIndicators(size: Int): List<Indicator> {
        val result = ArrayList<Indicator>()
        for (i in 0..size - 1) {
            result.add(Indicator(false))
        }
        if (result.size > 0) {
            result[0].current = true
        }
        return result
    }

    /**
     * Type 1 builds the default tab, and any other value builds the watch tab. Each page gets its
     * own GiftAdapter and click listener.
     */
    fun setupPages(type: Int) {
        val g = if (type == 1) defaultGifts else watchGifts
        val views = if (type == 1) defaultViews else watchViews
        val total = g.size
        // Rounds up: 17 gifts at 8 per page gives (17 + 7) / 8 = 3 pages, and 0 gifts gives 0
        // pages.
        val pageCount = (total + columnCount - 1) / columnCount

        (1..pageCount).forEach { i ->
            var start = (i - 1) * columnCount
            var end = start + columnCount
            // Clamps the last page, so with 17 gifts the third page covers indices 16 to 17 and
            // holds one gift.
            if (end > g.size) end = g.size

            val view = View.inflate(context, R.layout.grid_gift, null)
            val gridView = view.findViewById<View>(R.id.grid_view) as ExpandGridView
            // subList shares its elements with the filtered list, so a selected flag set through
            // this page is seen in defaultGifts or watchGifts.
            val list = g.subList(start, end)
            val adapter = GiftAdapter(context, 0, list)
            gridView.adapter = adapter
            gridView.onItemClickListener = GiftItemClickListener(this, list, adapter)
            // GiftItemClickListener reads this tag to refresh every page after a selection.
            view.tag = adapter
            views.add(view)
        }

        val pager = if (type == 1) binding.giftPager else binding.watchPager
        pager.adapter = GiftPagerAdapter(views)
        pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Uses currentTab rather than type, so it moves the dots of whichever tab is showing.
            // It clears the old current dot first, so only one dot is marked.
            override fun onPageSelected(position: Int) {
                if (currentTab == 1) {
                    defaultIndicators.find { it.current }?.current = false
                    defaultIndicators[position].current = true
                    defaultIndicatorAdapter.notifyDataSetChanged()
                } else {
                    watchIndicators.find { it.current }?.current = false
                    watchIndicators[position].current = true
                    watchIndicatorAdapter.notifyDataSetChanged()
                }
            }
        })

        val recyclerView = if (type == 1) binding.indicatorList else binding.watchIndicatorList
        // With one page or none, the dots are hidden, but INVISIBLE keeps their space in the
        // layout.
        if (pageCount <= 1) {
            recyclerView.visibility = View.INVISIBLE
        } else {
            // Converts 3 dp to pixels, rounding to the nearest: at density 2.0, 3 × 2 + 0.5 = 6.5,
            // which truncates to 6.
            val dividerHeight = (3.toFloat() * UiUtils.getResources().displayMetrics.density + 0.5f).toInt()
            // Spacing between the indicator dots.
            context.dividerBuilder()
                    .asSpace()
                    .size(dividerHeight)
                    .build()
                    .addTo(recyclerView)

            if (type == 1) {
                // Clears and refills rather than reassigning, since the field is a val and the
                // adapter will wrap this same list.
                defaultIndicators.clear()
                defaultIndicators.addAll(createIndicators(pageCount))
            } else {
                watchIndicators.clear()
                watchIndicators.addAll(createIndicators(pageCount))
            }
        }
    }

    /**
     * Stores the count, rebinds so the layout shows it, and then flips the options panel, which
     * closes it if it was open.
     */
    fun setGiftCount(count: Int) {
        giftCount = count
        binding.setGiftPanel(this)
        toggleGiftCount()
    }

    /**
     * The chosen tab's text gets the active color at 15sp and its underline is shown. The other
     * tab's text drops to 13sp and its page layout is set to GONE, so it takes no space.
     */
    fun selectTab(current: Int) {
        currentTab = current
        binding.setGiftPanel(this)

        if (current == 1) {
            binding.giftTabText.setTextColor(UiUtils.getColor(R.color.profile_right_tab))
            binding.giftTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            binding.giftTabLine.setBackgroundResource(R.color.white)
            binding.giftTabLine.visibility = View.VISIBLE
            binding.giftPageLayout.visibility = View.VISIBLE
            binding.watchTabText.setTextColor(UiUtils.getColor(R.color.profile_right_sub_tab))
            binding.watchTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            binding.watchTabLine.setBackgroundResource(R.color.white)
            binding.watchTabLine.visibility = View.INVISIBLE
            binding.watchPageLayout.visibility = View.GONE
        } else {
            binding.giftTabText.setTextColor(UiUtils.getColor(R.color.profile_right_sub_tab))
            binding.giftTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            binding.giftTabLine.setBackgroundResource(R.color.profile_right_tab_divider)
            binding.giftTabLine.visibility = View.INVISIBLE
            binding.giftPageLayout.visibility = View.GONE
            binding.watchTabText.setTextColor(UiUtils.getColor(R.color.profile_right_tab))
            binding.watchTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            binding.watchTabLine.setBackgroundResource(R.color.white)
            binding.watchTabLine.visibility = View.VISIBLE
            binding.watchPageLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Each call flips the panel's visibility and swaps the icon to match.
     */
    fun toggleGiftCount() {
        showingCount = !showingCount
        if (showingCount) {
            binding.countOptionsLayout.visibility = View.VISIBLE
            binding.giftCountIcon.setImageResource(R.drawable.user_profile_avatar_countdown)
        } else {
            binding.countOptionsLayout.visibility = View.GONE
            binding.giftCountIcon.setImageResource(R.drawable.user_profile_avatar)
        }
    }

}
