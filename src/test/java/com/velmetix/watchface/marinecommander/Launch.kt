/*
 * A single test that draws the launched screen as text instead of asserting on it.
 */
package com.velmetix.watchface.marinecommander

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here: plays the host's part (the Play Store lists
 * "premium" with its price), launches MainActivity, runs the main looper until the license check
 * has drawn the screen, and prints each shown view. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        resetStandIns()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.licenseDrawn() }
        printShown(activity.binding.root)
    }

    private fun printShown(view: View) {
        // A hidden view ends the walk for its whole subtree, since none of its children are shown
        // either.
        if (!view.isShown) return
        // Views without an id are not printed, but their children are still walked. A shown price
        // prints its class name, then "textView_premium_cost: $1.99".
        if (view.id != View.NO_ID) {
            val text = (view as? TextView)?.text?.let { ": $it" } ?: ""
            println("${view.javaClass.simpleName} ${view.resources.getResourceEntryName(view.id)}$text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
    }
}
