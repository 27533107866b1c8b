/*
 * Turns a list of app entries into ListView rows. getView fills one row's icon, label and check
 * box from the item at that position, and sends taps back through the callback. The adapter only
 * shows each item's checked flag and never changes it.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.bean.AppItem

/**
 * A row per app: icon, name and a check box showing [AppItem.checked]. A tap hands the item to
 * [onClick].
 */
class AppItemAdapter(
    context: Context,
    private val layout: Int,
    items: List<AppItem>,
    private val onClick: (AppItem) -> Unit,
) : ArrayAdapter<AppItem>(context, layout, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps the last item's values, so every field and the click listener are
        // set again below; otherwise a reused row would show or report the wrong app.
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        val item = getItem(position)!!
        view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(item.icon)
        view.findViewById<TextView>(R.id.app_name).text = item.name
        view.findViewById<CheckBox>(R.id.app_check).isChecked = item.checked
        view.setOnClickListener { onClick(item) }
        return view
    }
}
