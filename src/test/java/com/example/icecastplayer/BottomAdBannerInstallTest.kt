/*
 * Checks the layout that BottomAdBanner.install builds around an activity's content. The original
 * content moves into a vertical LinearLayout with weight 1, and the strip follows it at 72 dp. A
 * second install adds nothing, and content with no child stays untouched.
 */
package com.example.icecastplayer

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.example.icecastplayer.stubs.AdsApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomAdBannerInstallTest {
    private val api = AdsApiStandIn()

    @After
    fun stopApi() = api.stop()

    @Test
    fun startPutsOneStripBelowTheContent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val wrapper = content.getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.VERTICAL, wrapper.orientation)
        assertEquals(1f, (wrapper.getChildAt(0).layoutParams as LinearLayout.LayoutParams).weight)
        assertTrue(wrapper.getChildAt(1) is BottomAdBanner)
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels with rounding: at density 1.5, 72 * 1.5 + 0.5 = 108.5, which
        // truncates to 108 px.
        assertEquals((72 * density + 0.5f).toInt(), wrapper.getChildAt(1).layoutParams.height)

        BottomAdBanner.install(activity)
        assertEquals(1, content.childCount)
        assertEquals(2, wrapper.childCount)
    }

    @Test
    fun contentWithoutChildGetsNoStrip() {
        // A plain Activity never calls setContentView, so the content frame has no child to wrap.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BottomAdBanner.install(activity)
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }
}
