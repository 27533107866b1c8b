/*
 * Holds one process-wide flag that starts false; enable() sets it true and nothing here resets it.
 */
package app.core

import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object InitState {
    @JvmStatic
    fun enable() {
        InitState.enabled = true
    }

    @JvmField
    var enabled: Boolean = false

    @JvmField
    val TAG: String? = this::class.java.canonicalName
}
