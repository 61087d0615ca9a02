package com.bravero.kiwidisktv

import com.bravero.kiwidisktv.ui.main.MainActivity
import com.bravero.kiwidisktv.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithoutServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as MainFragment
        assertEquals("TV 접속 코드 인증 필요", fragment.title)
        assertEquals(1, fragment.adapter.size())
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())
    }
}
