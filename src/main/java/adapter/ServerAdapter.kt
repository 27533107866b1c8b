/*
 * Turns the server list into ListView rows, each with flag, country name, city and ping. It marks
 * the row that matches the server passed in as current and reports taps through the callback. The
 * current server is fixed when the adapter is built, so the mark only follows a new selection once
 * a new adapter is made.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.bean.HelloServer

/**
 * A row per server: flag, country, city and ping, with a mark on the current server. A tap hands
 * the row's server to [onSelect].
 */
class ServerAdapter(
    context: Context,
    private val layout: Int,
    servers: List<HelloServer>,
    private val current: HelloServer,
    private val onSelect: (HelloServer) -> Unit,
) : ArrayAdapter<HelloServer>(context, layout, servers) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        val server = getItem(position)!!
        view.findViewById<ImageView>(R.id.server_flag).setImageResource(server.toDrawable())
        view.findViewById<TextView>(R.id.server_country).text = server.toCountryName()
        view.findViewById<TextView>(R.id.server_city).text = server.city
        view.findViewById<TextView>(R.id.server_ping).text = "${server.ping} ms"
        // Matches by country and city rather than by identity or address, so every entry sharing
        // both with the current server is marked.
        view.findViewById<RadioButton>(R.id.server_current).isChecked =
            server.country == current.country && server.city == current.city
        view.setOnClickListener { onSelect(server) }
        return view
    }
}
