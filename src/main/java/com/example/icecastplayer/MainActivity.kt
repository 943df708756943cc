/*
 * Sets an empty frame as the content view and only then installs the ad strip, which needs that
 * child to exist.
 */
package com.example.icecastplayer

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

/** Launcher Activity: the player's content with the ad strip below it. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        BottomAdBanner.install(this)
    }
}
