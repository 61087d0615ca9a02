/*
 * Walks through text-only onboarding pages: OnboardingActivity adds HowToSettingFragment once, the
 * fragment reads each page's title and description from two string arrays by page index, and
 * finishing the last page closes the activity.
 */
package com.bravero.kiwidisktv.ui.onboarding

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.OnboardingFragment
import com.bravero.kiwidisktv.R

/*
 * Hosts HowToSettingFragment, the pages on how to connect this TV.
 */
class OnboardingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, HowToSettingFragment())
                .commit()
        }
    }
}

/**
 * One page per entry of the onboarding_titles and onboarding_descriptions arrays. Finishing the
 * pages closes the activity.
 */
class HowToSettingFragment : OnboardingFragment() {

    /**
     * The page count comes from the titles array alone, so the descriptions array needs at least
     * as many entries or getPageDescription throws for the later pages.
     */
    override fun getPageCount(): Int = resources.getStringArray(R.array.onboarding_titles).size

    override fun getPageTitle(pageIndex: Int): CharSequence =
        resources.getStringArray(R.array.onboarding_titles)[pageIndex]

    override fun getPageDescription(pageIndex: Int): CharSequence =
        resources.getStringArray(R.array.onboarding_descriptions)[pageIndex]

    /**
     * No background, content or foreground views, so the pages show only their title and
     * description.
     */
    override fun onCreateBackgroundView(inflater: LayoutInflater, container: ViewGroup): View? = null

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View? = null

    override fun onCreateForegroundView(inflater: LayoutInflater, container: ViewGroup): View? = null

    override fun onFinishFragment() {
        super.onFinishFragment()
        activity.finish()
    }
}
