package com.example.icecastplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.example.icecastplayer.stubs.AdsApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BottomAdBannerAdsTest {
    private val api = AdsApiStandIn()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var image: ImageView
    private lateinit var label: View

    @After
    fun stopApi() = api.stop()

    private fun ad(id: Long, image: String, seconds: Int = 12) = mapOf(
        "id" to id, "title" to "Ad $id", "image_url" to "https://ads.example/images/$image",
        "click_url" to "https://ads.example/click/$id", "display_seconds" to seconds
    )

    /** Idles the main looper until [done], while the strip's executor and Glide's threads work. */
    private fun waitFor(done: () -> Boolean) {
        // Uses a wall-clock deadline because idling the looper does not wait for other threads.
        // The wait fails after 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            mainLooper.idle()
        }
    }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = activity.get().findViewById<ViewGroup>(android.R.id.content)!!
        // The strip is the wrapper's second child, with the ad image first and the fallback label
        // second.
        val strip = (content.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        image = strip.getChildAt(0) as ImageView
        label = strip.getChildAt(1)
    }

    /**
     * Each completed fetch logs a line starting with Loaded, so this counts fetches.
     */
    private fun loads() = ShadowLog.getLogsForTag("RadioAds").count { it.msg.startsWith("Loaded") }

    private fun shown() = image.contentDescription.toString()

    @Test
    fun showsTheGoodAdsOnly() {
        // Adding a pair to the map replaces ad 2's image_url, so the ftp ad must be skipped and
        // rotation must run 1, 3, 1.
        api.ads = listOf(ad(1, "ad-orange.png"), ad(2, "ad-blue.png") + ("image_url" to "ftp://ads.example/2.png"), ad(3, "ad-blue.png"))
        start()
        waitFor { image.drawable != null }
        assertEquals("Advertisement: Ad 1", shown())
        assertEquals(View.GONE, label.visibility)
        mainLooper.idleFor(Duration.ofSeconds(12))
        assertEquals("Advertisement: Ad 3", shown())
        mainLooper.idleFor(Duration.ofSeconds(12))
        assertEquals("Advertisement: Ad 1", shown())
    }

    @Test
    fun showsTheLabelWithoutAds() {
        start()
        // An unclickable image means no ad is on show. The first run gets an empty list, and the
        // second run has no server at all.
        waitFor { !image.isClickable }
        assertEquals(View.VISIBLE, label.visibility)

        api.stop()
        start()
        waitFor { !image.isClickable }
        assertEquals(View.VISIBLE, label.visibility)
    }

    @Test
    fun rotatesAndRefreshes() {
        api.ads = listOf(ad(1, "ad-orange.png", seconds = 1), ad(2, "ad-blue.png", seconds = 60))
        start()
        waitFor { image.drawable != null }
        // Ad 1 asks for 1 s, yet it is still shown at 4 s and gone at 5 s, so these checks require
        // a 5-second floor on display time.
        mainLooper.idleFor(Duration.ofSeconds(4))
        assertEquals("Advertisement: Ad 1", shown())
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("Advertisement: Ad 2", shown())

        // t = 120 s: ad 2 shows (from 70 s), and the same list keeps it.
        mainLooper.idleFor(Duration.ofSeconds(115))
        waitFor { loads() == 2 }
        assertEquals("Advertisement: Ad 2", shown())

        // t = 240 s: ad 2 shows again, and a changed list starts at its first ad.
        api.ads = listOf(ad(3, "ad-orange.png"), ad(2, "ad-blue.png"))
        mainLooper.idleFor(Duration.ofSeconds(120))
        waitFor { loads() == 3 }
        assertEquals("Advertisement: Ad 3", shown())

        // The strip leaves the window and comes back: it fetches, shows and rotates again.
        val strip = image.parent as View
        (strip.parent as ViewGroup).apply { removeView(strip); addView(strip) }
        // After the fourth fetch, ad 3 shows for its default 12 s and ad 2 follows.
        waitFor { loads() == 4 && image.drawable != null }
        mainLooper.idleFor(Duration.ofSeconds(12))
        assertEquals("Advertisement: Ad 2", shown())

        activity.pause().stop().destroy()
        // The shown ad is unchanged five minutes after destroy, so no rotation or refresh outlives
        // the activity.
        mainLooper.idleFor(Duration.ofMinutes(5))
        assertEquals("Advertisement: Ad 2", shown())
    }

    @Test
    fun tapOpensTheShownAdsLink() {
        api.ads = listOf(ad(1, "ad-orange.png"))
        start()
        waitFor { image.drawable != null }
        image.performClick()
        // Robolectric records the intent the click started instead of launching it.
        val opened = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://ads.example/click/1", opened.dataString)
    }
}
