/*
 * Writes a message to the Android log at debug level under the given tag.
 */
package logging

import android.util.Log

object LogHelper {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
