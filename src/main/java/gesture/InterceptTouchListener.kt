/*
 * Declares a callback that receives a layout and one touch event.
 */
package gesture

import android.view.MotionEvent
import android.view.ViewGroup

interface InterceptTouchListener {
    fun onInterceptTouchEvent(motionLayout: ViewGroup, event: MotionEvent)
}
