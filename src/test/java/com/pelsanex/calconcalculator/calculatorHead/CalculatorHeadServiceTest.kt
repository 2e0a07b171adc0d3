/*
 * Robolectric tests that start the head service and drive the view it adds to the window manager
 * with synthetic touch events, checking position, expansion, drag reports and dismissal. JUnit
 * makes a new class instance for each test, so every test starts with a fresh service and one
 * head. The head is looked up lazily after the main looper idles. Its position is read back from
 * its layout params.
 */
package com.pelsanex.calconcalculator.calculatorHead

import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import com.pelsanex.coin_flip_probability_calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CalculatorHeadServiceTest {
    private val service = Robolectric.buildService(CalculatorHeadService::class.java).create().get()
    private val windowManager = service.getSystemService(WindowManager::class.java)

    private fun views(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    /**
     * The lookup waits until first use, after the looper has idled, and takes the most recently
     * added view.
     */
    private val head: View by lazy { settle(); views().last() }
    private val params get() = head.layoutParams as LayoutParams

    /**
     * Runs main-looper work due within one second, so delayed posts have finished before any
     * assertion.
     */
    private fun settle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    private fun touch(action: Int, x: Int, y: Int) {
        // Uses down time 0 and no meta state; the coordinates are passed as the event's x and y.
        head.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0))
    }

    /**
     * Every drag starts at (10, 10). With release false, the gesture is left in its move phase.
     */
    private fun drag(toX: Int, toY: Int, release: Boolean = true) {
        touch(MotionEvent.ACTION_DOWN, 10, 10)
        touch(MotionEvent.ACTION_MOVE, toX, toY)
        if (release) touch(MotionEvent.ACTION_UP, toX, toY)
        settle()
    }

    private fun tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10)
        touch(MotionEvent.ACTION_UP, 10, 10)
        settle()
    }

    private fun assertAt(x: Int, y: Int) {
        // The on-screen x is params.x plus translationX, because part of the offset can be carried
        // by translation.
        assertEquals(x, params.x + head.translationX.toInt())
        assertEquals(y, params.y)
    }

    @Test
    fun startShowsTheHeadOverOtherApps() {
        assertEquals(58, params.width)
        assertEquals(58, params.height)
        assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertTrue(params.flags and LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        assertEquals(Gravity.TOP or Gravity.START, params.gravity)
        assertEquals(R.drawable.bubble_button, shadowOf((head as android.widget.ImageView).drawable).createdFromResId)
    }

    @Test
    fun draggingFollowsTheFingerAndShowsOverflowThroughTranslation() {
        // Moving from (10, 10) to (330, 100) gives a delta of (320, 90), split as params.x 262
        // plus translation 58.
        drag(330, 100, release = false)
        assertEquals(262, params.x)
        assertEquals(58f, head.translationX)
        assertEquals(90, params.y)
    }

    @Test
    fun releaseSnapsToTheNearerSideAndCollapseReturnsThere() {
        drag(300, 100)
        assertAt(272, 90)
        tap()
        tap()
        assertAt(272, 90)
        drag(-100, 100)
        // The y of 180 is the earlier 90 plus this drag's delta of 90.
        assertAt(-9, 180)
    }

    @Test
    fun tapExpandsToTheEdgeAndSecondTapCollapses() {
        tap()
        assertAt(233, 29)
        tap()
        assertAt(272, 30)
        drag(35, 10)
        assertAt(272, 30)
    }

    @Test
    fun dragWhileExpandedReturnsToTheEdge() {
        tap()
        drag(100, 200)
        assertAt(233, 29)
    }

    @Test
    fun dragIsReportedWhileMovingAndEndsOnExpandedRelease() {
        val states = mutableListOf<Boolean>()
        // Because head is lazy, its first use in drag resolves to this second bubble's view, the
        // last one added.
        FloatingBubble(service, windowManager!!, object : FloatingBubble.HeadListener {
            override fun onExpand() {}
            override fun onCollapse() {}
            override fun onDismiss() {}
            override fun onDragStateChanged(dragging: Boolean) { states += dragging }
        }).setExpanded(true)
        drag(100, 200)
        assertEquals(listOf(true, false), states)
    }

    @Test
    fun droppingOnTheBottomMiddleDismisses() {
        // A drop at (160, 300) keeps the head; the assertions show only (160, 350) dismisses it.
        drag(160, 300)
        assertEquals(1, views().size)
        drag(160, 350, release = false)
        assertAt(131, 354)
        touch(MotionEvent.ACTION_UP, 160, 350)
        assertTrue(views().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
