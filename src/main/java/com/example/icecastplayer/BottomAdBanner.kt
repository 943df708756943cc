/*
 * Inserts a fixed-height strip of rotating image ads beneath an Activity's layout. install() moves
 * the Activity's first content view into a vertical wrapper and places the banner below it. Once
 * the banner is attached, a main-thread loop fetches a JSON ad list on a single background thread
 * every two minutes and posts the result to setAds. setAds shows a placeholder, keeps the current
 * rotation, or restarts from the first ad, and showNextAd loads each image with Glide and
 * schedules the next one. Ad state is only touched on the main thread, and detaching cancels all
 * pending work through the destroyed flag.
 */
package com.example.icecastplayer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Small persistent ad strip placed below an Activity's content.
 *
 * Ads are fetched from a remote JSON endpoint on a background thread, refreshed regularly
 * and rotated according to each ad's display time.
 */
class BottomAdBanner private constructor(
    private val activity: Activity
) : FrameLayout(activity) {

    /**
     * One parsed ad; id and the other fields are compared by setAds to decide whether a refresh
     * changed anything.
     */
    data class BannerAd(
        val id: Long,
        val title: String,
        val imageUrl: String,
        val clickUrl: String,
        val displaySeconds: Int
    )

    /**
     * Every callback and every fetch result is posted through this handler, so ads, currentAd and
     * currentIndex are only changed on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs one fetch at a time; it is shut down on detach and replaced on the next attach.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set on detach and read by the runnables and the posted fetch result, so work that was
     * already queued does nothing once the banner is gone.
     */
    private val destroyed = AtomicBoolean(false)

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
        setBackgroundColor(0xFFFFFFFF.toInt())
        contentDescription = "Advertisement"
        isClickable = true
    }

    private val adLabel = TextView(context).apply {
        text = "AD"
        textSize = 9f
        setTextColor(0xFFFFFFFF.toInt())
        setBackgroundColor(0x99000000u.toInt())
        setPadding(dp(5), dp(2), dp(5), dp(2))
    }

    /**
     * Starts visible and stays shown until a non-empty ad list arrives.
     */
    private val emptyLabel = TextView(context).apply {
        text = "Advertisement"
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(0xFF707070.toInt())
        visibility = View.VISIBLE
    }

    private var ads: List<BannerAd> = emptyList()
    private var currentAd: BannerAd? = null
    /**
     * -1 means nothing is shown yet; showNextAd adds one before indexing, so the first ad shown is
     * index 0.
     */
    private var currentIndex = -1

    private val rotateRunnable = object : Runnable {
        override fun run() {
            if (destroyed.get()) return
            showNextAd()
        }
    }

    /**
     * Reschedules itself whether or not the fetch succeeds, because refreshAds only queues the
     * fetch and returns at once.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (destroyed.get()) return
            refreshAds()
            mainHandler.postDelayed(this, ADS_REFRESH_MS)
        }
    }

    /**
     * Children are stacked in the order added, so the AD label sits above both the image and the
     * placeholder; only the image view takes clicks.
     */
    init {
        setBackgroundColor(0xFFFFFFFF.toInt())
        elevation = dp(5).toFloat()
        isClickable = false
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(emptyLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            adLabel,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            )
        )
        imageView.setOnClickListener {
            currentAd?.let { openWebUrl(it.clickUrl) }
        }
    }

    /**
     * The runnable is removed before it is posted so that a repeated attach never starts a second
     * refresh loop.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        destroyed.set(false)
        if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.post(refreshRunnable)
    }

    /**
     * Removing all handler messages cancels rotation, refresh and any posted fetch result, and
     * shutdownNow interrupts a fetch in progress. Resetting the index means a later attach with
     * the same list fails the keep-position check and starts again from the first ad.
     */
    override fun onDetachedFromWindow() {
        destroyed.set(true)
        mainHandler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        Glide.with(context.applicationContext).clear(imageView)
        currentIndex = -1
        super.onDetachedFromWindow()
    }

    /**
     * A malformed endpoint clears the banner at once on the main thread and skips the network
     * call.
     */
    private fun refreshAds() {
        val endpoint = "https://ads.example/appapi/ads.php".trim()
        if (!endpoint.startsWith("https://", ignoreCase = true)) {
            Log.e(LOG_TAG, "Invalid ADS_API_URL: $endpoint")
            setAds(emptyList())
            return
        }

        executor.execute {
            // Any failure, including a JSON parse error from fetchAds, becomes an empty list,
            // which switches the banner to its placeholder.
            val loadedAds = try {
                fetchAds(endpoint)
            } catch (throwable: Throwable) {
                Log.e(LOG_TAG, "Ad refresh failed for $endpoint", throwable)
                emptyList()
            }

            // The result is dropped if the banner was detached while the fetch ran.
            mainHandler.post {
                if (destroyed.get()) return@post
                Log.d(LOG_TAG, "Loaded ${loadedAds.size} active ad(s)")
                setAds(loadedAds)
            }
        }
    }

    /**
     * The id lists are compared in order, so the same ads in a new order count as a change.
     */
    private fun setAds(newAds: List<BannerAd>) {
        val previousIds = ads.map { it.id }
        val newIds = newAds.map { it.id }
        ads = newAds

        if (ads.isEmpty()) {
            currentAd = null
            currentIndex = -1
            Glide.with(this).clear(imageView)
            imageView.setImageDrawable(null)
            imageView.isClickable = false
            emptyLabel.visibility = View.VISIBLE
            adLabel.visibility = View.VISIBLE
            mainHandler.removeCallbacks(rotateRunnable)
            return
        }

        imageView.isClickable = true
        emptyLabel.visibility = View.GONE
        adLabel.visibility = View.VISIBLE

        // Preserve the current rotation position when the API returns the same list every 2 minutes.
        if (previousIds == newIds && currentIndex in ads.indices && ads[currentIndex] == currentAd) {
            return
        }

        // The list changed or the old position is no longer valid, so rotation restarts: -1 makes
        // showNextAd show index 0.
        currentIndex = -1
        mainHandler.removeCallbacks(rotateRunnable)
        showNextAd()
    }

    /**
     * Advances with wrap-around: with 3 ads and currentIndex 2, (2 + 1) % 3 gives 0.
     */
    private fun showNextAd() {
        if (ads.isEmpty()) return

        currentIndex = (currentIndex + 1) % ads.size
        val ad = ads[currentIndex]
        currentAd = ad

        Log.d(LOG_TAG, "Showing ad id=${ad.id}, image=${ad.imageUrl}, click=${ad.clickUrl}")
        Glide.with(this)
            .load(ad.imageUrl)
            .fitCenter()
            .into(imageView)
        imageView.contentDescription = if (ad.title.isBlank()) "Advertisement" else "Advertisement: ${ad.title}"

        // A single ad stays on screen with no timer. Otherwise its time is clamped: 3 seconds
        // becomes 5000 ms, 90 becomes 60000 ms, and the default 12 becomes 12000 ms.
        mainHandler.removeCallbacks(rotateRunnable)
        if (ads.size > 1) {
            val delayMs = ad.displaySeconds.coerceIn(5, 60) * 1000L
            mainHandler.postDelayed(rotateRunnable, delayMs)
        }
    }

    /**
     * Adds action=list with "&" if the endpoint already has a query and "?" otherwise. Returns an
     * empty list on a non-2xx status, success not true, or no "ads" array. Parse errors are thrown
     * to the caller.
     */
    private fun fetchAds(endpoint: String): List<BannerAd> {
        val separator = if (endpoint.contains('?')) "&" else "?"
        val url = URL("$endpoint${separator}action=list")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "RadioPlayerAndroid/5.8")
            useCaches = false
        }

        try {
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                Log.e(LOG_TAG, "Ads API returned HTTP $statusCode")
                return emptyList()
            }

            // The body is always read as UTF-8, whatever charset the response declares.
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            Log.d(LOG_TAG, "Ads API response: ${body.take(500)}")

            val root = JSONObject(body)
            if (!root.optBoolean("success", false)) {
                Log.e(LOG_TAG, "Ads API success=false")
                return emptyList()
            }

            val dataArray = root.optJSONArray("ads") ?: run {
                Log.e(LOG_TAG, "Ads API has no 'ads' array")
                return emptyList()
            }

            val parsedAds = ArrayList<BannerAd>(dataArray.length())
            for (index in 0 until dataArray.length()) {
                // Entries that are not objects, or that lack a valid http(s) image or click URL,
                // are skipped without stopping the loop.
                val item = dataArray.optJSONObject(index) ?: continue
                val imageUrl = item.optString("image_url").trim()
                val clickUrl = item.optString("click_url").trim()

                if (!imageUrl.isHttpUrl() || !clickUrl.isHttpUrl()) {
                    Log.e(LOG_TAG, "Skipping ad at index $index because image_url or click_url is invalid")
                    continue
                }

                // A missing id becomes 0, so several such ads share an id in the list comparison.
                parsedAds += BannerAd(
                    id = item.optLong("id", 0L),
                    title = item.optString("title").trim(),
                    imageUrl = imageUrl,
                    clickUrl = clickUrl,
                    displaySeconds = item.optInt("display_seconds", DEFAULT_DISPLAY_SECONDS)
                )
            }

            return parsedAds
        } finally {
            // Runs on every return path, including thrown exceptions.
            connection.disconnect()
        }
    }

    /**
     * The URL is checked again before launch, and a device with no handler for it simply ignores
     * the click.
     */
    private fun openWebUrl(rawUrl: String) {
        if (!rawUrl.isHttpUrl()) return

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl))
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No browser is available on the device. Ignore safely.
        }
    }

    private fun String.isHttpUrl(): Boolean {
        val uri = runCatching { Uri.parse(this) }.getOrNull() ?: return false
        return (uri.scheme.equals("https", ignoreCase = true) ||
            uri.scheme.equals("http", ignoreCase = true)) && !uri.host.isNullOrBlank()
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, which becomes
     * 14.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val LOG_TAG = "RadioAds"
        private const val INSTALL_TAG = "joyfm_bottom_ad_wrapper"
        private const val BANNER_HEIGHT_DP = 72
        private const val ADS_REFRESH_MS = 2 * 60 * 1000L
        private const val DEFAULT_DISPLAY_SECONDS = 12

        // Must run after setContentView, because it needs at least one child in the content frame.
        // Only the child at index 0 is moved into the wrapper.
        fun install(activity: Activity) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: run {
                Log.e(LOG_TAG, "Cannot install banner: android.R.id.content was not found")
                return
            }

            // A second onCreate/recreate must not stack duplicate ad strips.
            if (content.findViewWithTag<View>(INSTALL_TAG) != null) {
                Log.d(LOG_TAG, "Banner already installed on ${activity.javaClass.simpleName}")
                return
            }

            if (content.childCount == 0) {
                Log.e(LOG_TAG, "Cannot install banner: Activity content has no child views")
                return
            }

            val originalContent = content.getChildAt(0)
            content.removeView(originalContent)

            val wrapper = LinearLayout(activity).apply {
                tag = INSTALL_TAG
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            // Height 0 with weight 1 gives the original layout all the space left above the
            // banner.
            wrapper.addView(
                originalContent,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )

            // Uses the same rounding as dp(): 72 dp at density 3 gives 216.5, which becomes 216
            // px.
            val bannerHeight = (BANNER_HEIGHT_DP * activity.resources.displayMetrics.density + 0.5f).toInt()
            wrapper.addView(
                BottomAdBanner(activity),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    bannerHeight
                )
            )

            content.addView(wrapper)
            Log.d(LOG_TAG, "Banner installed on ${activity.javaClass.simpleName}; height=${BANNER_HEIGHT_DP}dp")
        }
    }
}
