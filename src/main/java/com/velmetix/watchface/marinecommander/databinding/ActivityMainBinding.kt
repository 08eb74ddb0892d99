/*
 * Inflates activity_main and keeps its root LinearLayout and six child views as properties, so
 * screen code reaches them without looking each up by id.
 */
package com.velmetix.watchface.marinecommander.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velmetix.watchface.marinecommander.R

/**
 * View binding for layout activity_main, written as the view binding generator would make it.
 */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val buttonBuyPremium: Button,
    val buttonInstallOnWear: Button,
    val imageView: ImageView,
    val textViewBottomInfo: TextView,
    val textViewPremiumCost: TextView,
    val textViewPremiumExist: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // No parent is given, so the root's layout params are not applied here, and the caller
            // must attach root itself, for example with setContentView.
            val root: View = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root as LinearLayout,
                root.findViewById(R.id.button_buy_premium),
                root.findViewById(R.id.button_install_on_wear),
                root.findViewById(R.id.imageView),
                root.findViewById(R.id.textView_bottom_info),
                root.findViewById(R.id.textView_premium_cost),
                root.findViewById(R.id.textView_premium_exist)
            )
        }
    }
}
