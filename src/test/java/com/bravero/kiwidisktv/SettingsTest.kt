/*
 * Checks the settings paths. The last row of the main screen opens onboarding and the connect-code
 * step. Onboarding pages through its titles on D-pad right and finishes from its start button. A
 * code typed into the guided step is stored and later sent with login. removeAllPreferences
 * empties every stored value. Each test builds its activity with Robolectric. It runs the main
 * looper forward so that posted work lands before the views are read.
 */
package com.bravero.kiwidisktv

import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.widget.ListRow
import com.bravero.kiwidisktv.ui.guidedstep.GuidedStepActivity
import com.bravero.kiwidisktv.ui.onboarding.OnboardingActivity
import com.bravero.kiwidisktv.util.KwSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val api = ApiServer()

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun settingsItemsOpenTheirActivities() {
        val fragment = startMain()
        // The settings row is taken to be the last row of the main adapter.
        val settings = fragment.adapter.get(fragment.adapter.size() - 1) as ListRow
        val started = shadowOf(application)
        // zip stops at the shorter list, so only the first two settings items are checked. They
        // must open onboarding and the guided step, in that order.
        for ((item, activity) in rowItems(settings).zip(listOf(OnboardingActivity::class.java, GuidedStepActivity::class.java))) {
            fragment.onItemViewClickedListener.onItemClicked(null, item, null, null)
            assertEquals(activity.name, started.nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun onboardingShowsItsPagesThenCloses() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Running the looper five seconds ahead lets delayed work finish before the first title is
        // read.
        looper.idleFor(Duration.ofSeconds(5))
        val titles = application.resources.getStringArray(R.array.onboarding_titles)
        val title = activity.findViewById<TextView>(R.id.title)
        assertEquals(titles[0], title.text)
        // Each DOWN/UP pair of DPAD_RIGHT should move exactly one page. With three titles, two
        // presses must show titles[1], then titles[2].
        for (page in 1 until titles.size) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
            looper.idleFor(Duration.ofSeconds(5))
            assertEquals(titles[page], title.text)
        }
        activity.findViewById<android.view.View>(R.id.button_start).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun typedConnectCodeIsStoredAndLogsIn() {
        val step = Robolectric.buildActivity(GuidedStepActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // guidedactions_item_title is the editable title view of the guided step's action.
        val codeField = step.findViewById<EditText>(R.id.guidedactions_item_title)
        codeField.setText("482913")
        // The DONE action alone must store the code and finish the step, with no further click.
        codeField.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("482913", KwSharedPreference.getTvConnectCode(application))
        assertTrue(step.isFinishing)

        // The code must then reach the login request. The main screen is started and its first
        // video clicked. Exactly one login request should go out, with the stored code as its
        // lcode query parameter.
        api.answer(ApiServer.CONTENT_LIST, ApiServer.CATEGORIES)
        api.answer(ApiServer.LOGIN, """{"code":1}""")
        clickFirstVideo(startMain())
        assertEquals("482913", api.requested(ApiServer.LOGIN).single().requestUrl.queryParameter("lcode"))
    }

    @Test
    fun removeAllPreferencesClearsEveryValue() {
        KwSharedPreference.setDeviceId(application, "device")
        KwSharedPreference.setTvConnectCode(application, "482913")
        KwSharedPreference.setUserId(application, "user")
        KwSharedPreference.setUserName(application, "거실 TV")
        // The non-ASCII name is read back first. That way the empty result after removal comes
        // from the clear, not from a failed write.
        assertEquals("거실 TV", KwSharedPreference.getUserName(application))

        // removeAllPreferences reports true, and every getter afterwards returns an empty string
        // rather than the old value.
        assertTrue(KwSharedPreference.removeAllPreferences(application))
        assertEquals("", KwSharedPreference.getDeviceId(application))
        assertEquals("", KwSharedPreference.getTvConnectCode(application))
        assertEquals("", KwSharedPreference.getUserId(application))
        assertEquals("", KwSharedPreference.getUserName(application))
    }
}
