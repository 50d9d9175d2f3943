/*
 * Robolectric tests of the view, file and logging helpers, run on the application that the runner
 * supplies. Each test builds real framework objects, calls one helper and checks only what it
 * leaves behind: view properties, the parent's intercept flag, a file path or captured log lines.
 */
package app.util

import android.view.MotionEvent
import android.widget.FrameLayout
import app.util.MiscUtils.logSimpleName
import app.util.MiscUtils.logSimpleNameAlt
import app.util.StoreUtils.datastoreFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun scaleAnimatorGrowsAndFadesInTheView() {
        val view = FrameLayout(context)
        val set = GeneralUtils.createScaleAnimator(view)
        assertFalse(set.isStarted)
        assertEquals(3, set.childAnimations.size)
        // Seeking to time zero applies the start values without starting the set: scale 0.45 on
        // both axes and alpha 0.
        set.currentPlayTime = 0
        assertEquals(listOf(0.45f, 0.45f, 0f), listOf(view.scaleX, view.scaleY, view.alpha))
        set.currentPlayTime = set.totalDuration
        assertEquals(listOf(1f, 1f, 1f), listOf(view.scaleX, view.scaleY, view.alpha))
    }

    @Test
    fun touchDownKeepsTheGestureFromTheParentUntilUp() {
        val parent = FrameLayout(context)
        val layout = FrameLayout(context)
        parent.addView(layout)
        // A down event must ask the parent not to intercept, and an up event must lift that
        // request again, as the parent's shadow records.
        GeneralUtils.onInterceptTouchEvent(layout, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(shadowOf(parent).disallowInterceptTouchEvent)
        GeneralUtils.onInterceptTouchEvent(layout, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertFalse(shadowOf(parent).disallowInterceptTouchEvent)
    }

    @Test
    fun datastoreFileLiesInTheApplicationsDatastoreFolder() {
        assertEquals(File(context.filesDir, "datastore/a.pb"), context.datastoreFile("a.pb"))
    }

    @Test
    fun logsUnderTheCallersClassName() {
        logSimpleName("one")
        logSimpleNameAlt("two")
        // Both helpers must tag with the calling class's simple name, so this test's tag holds
        // both messages in call order.
        assertEquals(listOf("one", "two"), ShadowLog.getLogsForTag("AndroidUtilsTest").map { it.msg })
    }
}
