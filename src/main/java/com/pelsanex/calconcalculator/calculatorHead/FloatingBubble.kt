/*
 * Shows a 58dp bubble image in its own overlay window and turns touches on it into HeadListener
 * callbacks. Finger drags write the window position directly, while ValueAnimator moves glide it
 * to a target, and both go through updatePosition. Releasing the bubble in the bottom-middle zone
 * dismisses it, and a short, small tap asks the listener to expand or collapse. Any other release
 * snaps it to an edge. The expanded flag changes only through setExpanded, so the listener must
 * call it for the bubble to move to or from the edge.
 */
package com.pelsanex.calconcalculator.calculatorHead

import android.animation.Animator
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import com.pelsanex.calconcalculator.util.Dimens
import com.pelsanex.coin_flip_probability_calculator.R

/**
 * This class is for displaying the Head image
 * and handling the dragging and expanding
 * of the screen
 */
class FloatingBubble(
        context: Context,
        private val windowManager: WindowManager,
        private val headListener: HeadListener
) : View.OnTouchListener {

    /**
     * Only one animation runs at a time, because the old one is cancelled first. The end and
     * cancel callbacks reset the field to null, which is how onTouch tells whether a snap is in
     * progress. The overshoot interpolator can carry x past a screen edge, and updatePosition
     * turns that overflow into translation.
     */
    private fun animateTo(targetX: Int, targetY: Int) {
        val startX = layoutParams.x
        val startY = layoutParams.y

        val floatEvaluator = FloatEvaluator()

        animator?.cancel()

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            interpolator = OvershootInterpolator(3f)
            addUpdateListener { animation ->
                val x = floatEvaluator.evaluate(animation.animatedValue as Float, startX, targetX).toInt()
                val y = floatEvaluator.evaluate(animation.animatedValue as Float, startY, targetY).toInt()
                updatePosition(x, y)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) { animator = null }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) { animator = null }
            })
        }
        // Started only after the field is set, so an end callback fired during start() clears it
        animator!!.start()
    }

    /**
     * The lazy value reads the display size once and caches it, so later size changes are not
     * seen.
     */
    private val screenWidth = lazy { context.resources.displayMetrics.widthPixels }
    private val screenHeight = lazy { context.resources.displayMetrics.heightPixels }

    private fun moveToEdge() {
        // The y target reuses the width. With a 1080 px screen and a 174 px head, the target is
        // (819, 87).
        animateTo(getScreenWidth() - (headView.width * 1.5).toInt(), (headView.width * 0.5).toInt())
    }

    private fun getScreenHeight(): Int {
        return screenHeight.value
    }

    private fun getScreenWidth(): Int {
        return screenWidth.value
    }

    private val headView: ImageView = ImageView(context)
    private val layoutParams: WindowManager.LayoutParams
    private val velocityTracker: VelocityTracker = VelocityTracker.obtain()
    private var expanded = false
    private var touchDownRawX = 0f
    private var touchDownRawY = 0f
    private var initialLayoutX = 0
    private var initialLayoutY = 0
    private var touchDownTime = 0L
    private var animator: ValueAnimator? = null
    /**
     * The window's x is kept inside the screen, and any overflow shifts the image instead. With a
     * width of 174 on a 1080 screen, x = 1000 gives a layout x of 906 and a translationX of 94. x
     * = -29 gives a layout x of 0 and a translationX of -29.
     */
    private fun updatePosition(x: Int, y: Int) {
        if (x < 0) {
            headView.translationX = x.toFloat()
            layoutParams.x = 0
        } else if (x + headView.width > getScreenWidth()) {
            headView.translationX = (x + headView.width - getScreenWidth()).toFloat()
            layoutParams.x = getScreenWidth() - headView.width
        } else {
            headView.translationX = 0f
            layoutParams.x = x
        }
        layoutParams.y = y
        // Any exception is printed and swallowed, so that position update is lost.
        try {
            windowManager.updateViewLayout(headView, layoutParams)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Removes this view from the system window manager
     */
    fun removeFromWindow() {
        windowManager.removeView(headView)
        velocityTracker.recycle()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Records where the window and finger were at the start of the gesture. The tracker is
            // cleared so samples from the last gesture don't carry over.
            MotionEvent.ACTION_DOWN -> {
                initialLayoutX = layoutParams.x
                initialLayoutY = layoutParams.y
                touchDownRawX = event.rawX
                touchDownRawY = event.rawY
                touchDownTime = System.currentTimeMillis()
                velocityTracker.clear()
                velocityTracker.addMovement(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker.addMovement(event)
                // Raw screen coordinates are used, so the delta is not disturbed by the view
                // moving under the finger.
                val moveX = initialLayoutX + (event.rawX - touchDownRawX).toInt()
                val moveY = initialLayoutY + (event.rawY - touchDownRawY).toInt()
                // This is reported on every move event, not only the first one.
                headListener.onDragStateChanged(true)
                // The dismiss zone tests the window's top-left corner, not the finger. On a
                // 1080x1920 screen it is y > 1280 and 360 < x < 720. The snap only starts if no
                // animation is running, so repeated moves don't restart it. Leaving the zone
                // cancels the snap.
                if (moveY > getScreenHeight() * 2 / 3 && moveX > getScreenWidth() / 3 && moveX < getScreenWidth() * 2 / 3) {
                    if (animator == null) {
                        animateTo(getScreenWidth() / 2 - headView.width / 2, getScreenHeight() - headView.width * 2)
                    }
                } else {
                    animator?.cancel()
                    updatePosition(moveX, moveY)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                val moveX = initialLayoutX + (event.rawX - touchDownRawX).toInt()
                val moveY = initialLayoutY + (event.rawY - touchDownRawY).toInt()
                if (moveY > getScreenHeight() * 2 / 3 && moveX > getScreenWidth() / 3 && moveX < getScreenWidth() * 2 / 3) {
                    headListener.onDismiss()
                }
                //The touch event was a click if the time between down and up was
                // less than 300 ms and the finger moved less than 20 px horizontally and 10 px vertically
                else if ((System.currentTimeMillis() - touchDownTime) < 300
                        && Math.abs(event.rawX - touchDownRawX) < 20
                        && Math.abs(event.rawY - touchDownRawY) < 10) {
                    // This only asks the listener; the expanded flag itself is changed in
                    // setExpanded.
                    if (expanded) {
                        headListener.onCollapse()
                    } else {
                        headListener.onExpand()
                    }
                } else if (expanded) {
                    headListener.onDragStateChanged(false)
                    moveToEdge()
                } else {
                    Log.d("Calculator head", "Velocity was: " + velocityTracker.xVelocity)
                    // The bubble goes to the nearer side and is left one sixth off-screen. With
                    // width 174 on a 1080 screen, right gives 935 and left gives -29. The target
                    // is stored so that a collapse returns here.
                    val targetX = if (moveX > getScreenWidth() / 2) {
                        getScreenWidth() - 5 * headView.width / 6
                    } else {
                        -headView.width / 6
                    }
                    animateTo(targetX, layoutParams.y)
                    savedX = targetX
                    savedY = layoutParams.y
                }
                return true
            }
        }
        return false
    }

    /**
     * The resting position that setExpanded(false) animates back to.
     */
    private var savedX: Int
    private var savedY: Int

    init {
        headView.run {
            setImageResource(R.drawable.bubble_button)
            setOnTouchListener(this@FloatingBubble)
        }
        // Both sides are 58dp. FLAG_NOT_FOCUSABLE lets key input go to other windows. TOP or START
        // gravity makes x and y offsets from the top-left corner.
        layoutParams = WindowManager.LayoutParams(
                (58 * context.resources.displayMetrics.density).toInt(),
                (58 * context.resources.displayMetrics.density).toInt(),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        )
        layoutParams.gravity = Gravity.TOP or Gravity.START
        windowManager.addView(headView, layoutParams)
        // This matches the right-edge snap formula for a 58dp head, placed 30dp from the top.
        savedX = getScreenWidth() - 5 * Dimens.dp(58) / 6
        savedY = Dimens.dp(30)
    }

    fun setExpanded(expand: Boolean) {
        if (expand) {
            moveToEdge()
        } else {
            animateTo(savedX, savedY)
        }
        // The flag is set after the animation has started, and it only decides what later taps and
        // drags do.
        expanded = expand
    }

    /**
     * Informed by the head view when it is
     * clicked, dismissed or dragged
     */
    interface HeadListener {
        fun onExpand()
        fun onCollapse()
        fun onDismiss()
        fun onDragStateChanged(dragging: Boolean)
    }
}
