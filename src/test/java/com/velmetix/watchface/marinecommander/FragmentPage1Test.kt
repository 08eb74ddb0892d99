/*
 * Hosts FragmentPage1 in a plain FragmentActivity and checks that, with premium listed at PRICE
 * and nothing owned, the fragment shows the price and the buy button.
 */
package com.velmetix.watchface.marinecommander

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentPage1Test {
    @Test
    fun hostedFragmentShowsThePriceAndTheBuyButton() {
        resetStandIns()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = FragmentPage1()
        // commitNow adds the fragment at once, so requireView below already has its view.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val price = fragment.requireView().findViewById<TextView>(R.id.textView_premium_cost)
        // The price is filled in later, after the store query.
        idleUntil { price.text.toString() == PRICE }
        assertTrue(price.isShown)
        assertTrue(fragment.requireView().findViewById<Button>(R.id.button_buy_premium).isShown)
    }
}
