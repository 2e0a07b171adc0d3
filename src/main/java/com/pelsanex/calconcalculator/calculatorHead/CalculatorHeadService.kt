package com.pelsanex.calconcalculator.calculatorHead

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.WindowManager

/**
 * The app's start: shows the floating head over other apps
 * and answers its clicks and dismissal
 */
class CalculatorHeadService : Service(), FloatingBubble.HeadListener {

    private lateinit var bubble: FloatingBubble

    override fun onCreate() {
        super.onCreate()
        bubble = FloatingBubble(this, getSystemService(WINDOW_SERVICE) as WindowManager, this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onExpand() = bubble.setExpanded(true)

    override fun onCollapse() = bubble.setExpanded(false)

    override fun onDismiss() {
        bubble.removeFromWindow()
        stopSelf()
    }

    override fun onDragStateChanged(dragging: Boolean) {}
}
