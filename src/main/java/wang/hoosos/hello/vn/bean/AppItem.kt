/*
 * Pairs an app's name and icon with a checked flag that starts true.
 */
package wang.hoosos.hello.vn.bean

import android.graphics.drawable.Drawable

data class AppItem(
    val name: String,
    val icon: Drawable,
    var checked: Boolean = true,
)
