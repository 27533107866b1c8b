/*
 * Shows the servers held by the shared view model as a list under a toolbar. Tapping a row passes
 * that server to the model's selectServer and closes the screen. The toolbar's navigation button
 * also just closes it. On creation it stores the two ad container views in inherited fields.
 */
package wang.hoosos.hello.vn.app.servers

import adapter.ServerAdapter
import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import hellovpn.StatusBarUtil
import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity

class HelloServerActivity : HelloActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hello_server)

        val toolbar: Toolbar = findViewById(R.id.server_toolbar)
        setSupportActionBar(toolbar)
        StatusBarUtil.makeStatusBarTransparent(this)
        StatusBarUtil.addStatusBarPadding(this, toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // These fields come from HelloActivity, so they are set here before anything else in the
        // screen uses them.
        topContainer = findViewById(R.id.native_ad_container_hello)
        bottomContainer = findViewById(R.id.banner_ad_container_hello)

        val model = getHelloViewModel()


        // Requires a current server: the !! calls throw if helloServerLive has no value when
        // this screen opens.
        val serverAdapter = ServerAdapter(
            getHelloApplication(),
            R.layout.server_item,
            model.servers,
            model.helloServerLive.value!!,
        ) { server ->
            model.selectServer(server)
            // Closing right after selectServer returns the user to the previous screen with the
            // new choice already in the model.
            finish()
        }

        val listView: ListView = findViewById<ListView>(R.id.viewPaper)

        listView.adapter = serverAdapter

    }
}
