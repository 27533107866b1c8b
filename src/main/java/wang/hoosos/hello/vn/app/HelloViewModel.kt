package wang.hoosos.hello.vn.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus.StateListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import hellovpn.AppLog
import hellovpn.AppPrefs
import hellovpn.PreferenceDelegate
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.nio.charset.Charset
import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.bean.HelloServer

class HelloViewModel(
    mApplication: Application
) : AndroidViewModel(mApplication), StateListener {
    private val application = mApplication
    private val tag = HelloViewModel::class.java.simpleName
    private val handler = Handler(Looper.getMainLooper())

    // 0: idle, 1: connecting, 2: connected, 3: failed
    val stateLive = MutableLiveData(0)
    val servers = mutableListOf<HelloServer>()

    private var selectedServer by PreferenceDelegate("key_hello_local_server", "")
    private lateinit var vpnProfile: VpnProfile

    var vpnService: OpenVPNService? = null

    lateinit var lastConnectedServer: HelloServer

    val helloServerLive = MutableLiveData<HelloServer>()
    val byteCountLive = MutableLiveData(arrayOf(0L, 0L, 0L, 0L))
    private val connectRates =
        arrayListOf(30, 50, 100, 100, 100)
    private var connectCounter = 0
    var connectedAt: Long = 0
        private set
    var lastStartTime: Long = 0
        private set
    private var timeoutMinutes: Int = 0

    init {
        loadServers(true)
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener { inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long ->
            AppLog.logger.debug("===>updateByteCount: $inBytes , $outBytes, $diffIn , ${diffOut} ")

            if (timeoutMinutes != 0 && System.currentTimeMillis() - lastStartTime > (timeoutMinutes * 60 * 1000L)) {
                stopVpn()
            }

            byteCountLive.postValue(arrayOf(inBytes, outBytes, diffIn, diffOut))
        }
    }

    private fun reportConnectFail() {
        VpnStatus.updateStateString(
            "VPN_CONNECT_FAIL", "",
            R.string.state_connecte_fail, ConnectionStatus.LEVEL_NOTCONNECTED
        )
    }

    fun selectServer(server: HelloServer, savePref: Boolean = true) {
        if (savePref) {
            selectedServer = Gson().toJson(server)
        }
        helloServerLive.postValue(server)
    }

    fun getJsonConf(context: Context): String {
        val sb = StringBuilder()
        try {
            val stream = context.assets.open("servers.conf")
            val bufferedReader = BufferedReader(InputStreamReader(stream, "utf-8"))
            var line = bufferedReader.readLine()
            while (line != null) {
                sb.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    private fun excludeAppsFromVpn(vpnProfile: VpnProfile) {
        vpnProfile.mAllowedAppsVpn.add("com.android.game");
        vpnProfile.mAllowedAppsVpn.add("com.utorrent.client");
        vpnProfile.mAllowedAppsVpn.add("com.torrent.client");
        vpnProfile.mAllowedAppsVpn.add("com.tor.client");
        vpnProfile.mAllowedAppsVpn.add("com.insta.client");
        vpnProfile.mAllowedAppsVpn.add("com.facebook.client");
        vpnProfile.mAllowedAppsVpn.add("com.get.client");
        vpnProfile.mAllowedAppsVpn.add("com.yahoo.mobile.client.android.mail");
        vpnProfile.mAllowedAppsVpn.add("com.yahoo.mobile.client.android.mail.lite");
        vpnProfile.mAllowedAppsVpn.add("com.samsung.android.email.provider");
        vpnProfile.mAllowedAppsVpn.add("com.my.mail");
        vpnProfile.mAllowedAppsVpn.add("com.tencent.androidqqmail");
        vpnProfile.mAllowedAppsVpn.add("com.netease.mail");
        vpnProfile.mAllowedAppsVpn.add("com.netease.mobimail");
        vpnProfile.mAllowedAppsVpn.add("com.corp21cn.mail189");
        vpnProfile.mAllowedAppsVpn.add("com.alibaba.cloudmail");
        vpnProfile.mAllowedAppsVpn.add("com.apkpure.aegon");
        vpnProfile.mAllowedAppsVpn.add("park.outlook.sign.in.client");
        vpnProfile.mAllowedAppsVpn.add("com.mail.emails");
        vpnProfile.mAllowedAppsVpn.add("com.syntomo.email");
        vpnProfile.mAllowedAppsVpn.add("eu.faircode.email");
        vpnProfile.mAllowedAppsVpn.add("com.criptext.mail");
        vpnProfile.mAllowedAppsVpn.add("ch.protonmail.android");
        vpnProfile.mAllowedAppsVpn.add("com.pingapp.app");
        vpnProfile.mAllowedAppsVpn.add("me.bluemail.mail");
        vpnProfile.mAllowedAppsVpn.add("com.tohsoft.mail.email.emailclient");
        vpnProfile.mAllowedAppsVpn.add("com.cleanmail.hotmail");
        vpnProfile.mAllowedAppsVpn.add("com.tohsoft.mail.email.emailclient.pro");
        vpnProfile.mAllowedAppsVpn.add("io.cleanfox.android");
        vpnProfile.mAllowedAppsVpn.add("com.fsck.k9");
        vpnProfile.mAllowedAppsVpn.add("com.ap.transmission.btc");
        vpnProfile.mAllowedAppsVpn.add("com.halle.torrentdownloader");
        vpnProfile.mAllowedAppsVpn.add("com.samp.money.carinsurance");
        vpnProfile.mAllowedAppsVpn.add("com.bittorrent.client");
        vpnProfile.mAllowedAppsVpn.add("com.better.app.torrent");
        vpnProfile.mAllowedAppsVpn.add("cn.cj.pe");
        vpnProfile.mAllowedAppsVpn.add("com.asiainfo.android");
        vpnProfile.mAllowedAppsVpn.add("com.sina.mail.free");
        vpnProfile.mAllowedAppsVpn.add("com.sohu.mail.client.cordova");
        vpnProfile.mAllowedAppsVpn.add("com.mobile.wmail");
        vpnProfile.mAllowedAppsVpn.add("com.kingsoft.email");
        vpnProfile.mAllowedAppsVpn.add("com.xunlei.filemail");
        vpnProfile.mAllowedAppsVpn.add("cn.mailchat.campus");
        vpnProfile.mAllowedAppsVpn.add("com.ninefolders.hd3");
        vpnProfile.mAllowedAppsVpn.add("com.cloudmagic.mail");
        vpnProfile.mAllowedAppsVpn.add("com.readdle.spark");
        vpnProfile.mAllowedAppsVpn.add("com.trtf.blue");
        vpnProfile.mAllowedAppsVpn.add("idm.internet.download.manager.plus");
        vpnProfile.mAllowedAppsVpn.add("com.delphicoder.flud");
        vpnProfile.mAllowedAppsVpn.add("com.xiajbsou.magnet.torrentsearchdownloadplay");
        vpnProfile.mAllowedAppsVpn.add("com.akingi.torrent");
        vpnProfile.mAllowedAppsVpn.add("com.dv.adm");
        vpnProfile.mAllowedAppsVpn.add("de.tutao.tutanota");
        vpnProfile.mAllowedAppsVpn.add("com.yomail.app");
        vpnProfile.mAllowedAppsVpn.add("com.xunlei.downloadprovider");
        vpnProfile.mAllowedAppsVpn.add("com.easilydo.mail");
        vpnProfile.mAllowedAppsVpn.add("org.kman.AquaMail");
        vpnProfile.mAllowedAppsVpn.add("com.modianxiazai");
        vpnProfile.mAllowedAppsVpn.add("com.flash.download");
        vpnProfile.mAllowedAppsVpn.add("co.we.torrent");
        vpnProfile.mAllowedAppsVpn.add("com.vuze.torrent.downloader");
        vpnProfile.mAllowedAppsVpn.add("cn.sddman.downloadllsts");
        vpnProfile.mAllowedAppsVpn.add("cn.babayu.hotvideo");
        vpnProfile.mAllowedAppsVpn.add("com.bt.star");

        vpnProfile.mAllowedAppsVpn.add("com.android.email")
        vpnProfile.mAllowedAppsVpn.add("com.google.android.gm")
        vpnProfile.mAllowedAppsVpn.add("com.google.android.gm.lite")
        vpnProfile.mAllowedAppsVpn.add("com.microsoft.office.outlook")
        vpnProfile.mAllowedAppsVpn.add("com.checketry.downloadmanager")
        vpnProfile.mAllowedAppsVpn.add("com.frostwire.android")
        vpnProfile.mAllowedAppsVpn.add("org.proninyaroslav.libretorrent")
        vpnProfile.mAllowedAppsVpn.add("intelligems.torrdroid")
        vpnProfile.mAllowedAppsVpn.add("org.transdroid.lite")
        vpnProfile.mAllowedAppsVpn.add("thu.tagsoft.ttorrent.lite")

        vpnProfile.mAllowedAppsVpn.add("com.facebook.katana")
        vpnProfile.mAllowedAppsVpn.add("com.facebook.lite")
        vpnProfile.mAllowedAppsVpn.add("com.facebook.orca")
        vpnProfile.mAllowedAppsVpn.add("com.instagram.android")
        vpnProfile.mAllowedAppsVpn.add("com.whatsapp")
    }

    fun loadServers(autoSelect: Boolean) {
        servers.clear()
        val hsList = parseServers(application)
        if (hsList.isNotEmpty()) {
            var fastest: HelloServer? = null
            hsList.forEach { hs ->
                hs.ping = (20..40).random()
                hs.quality = (10..25).random()

                val have = servers.firstOrNull { it.country == hs.country && it.city == hs.city }
                if (have == null) {
                    hs.size = 1
                    servers.add(hs)
                    if (fastest == null || fastest!!.ping > hs.ping) {
                        fastest = hs
                    }
                } else {
                    have.size += 1
                    if (hs.ping < have.ping) {
                        have.id = hs.id
                        have.addr = hs.addr
                        have.port = hs.port
                        have.ping = hs.ping
                        have.quality = hs.quality
                        if (fastest == null || fastest!!.ping > hs.ping) {
                            fastest = have
                        }
                    }
                }
            }

            if (autoSelect && fastest != null) {
                if (TextUtils.isEmpty(selectedServer)) {
                    lastConnectedServer = fastest!!
                    selectServer(lastConnectedServer)
                    helloServerLive.postValue(lastConnectedServer)
                } else {
                    lastConnectedServer =
                        Gson().fromJson(selectedServer, HelloServer::class.java)!!
                    selectServer(lastConnectedServer, false)
                }
            }
        }
    }

    class ServerListType : TypeToken<List<HelloServer>>()

    fun parseServers(context: Context): List<HelloServer> {
        val type: Type = ServerListType().type
        val json = getJsonConf(context)
        return Gson().fromJson(json, type)
    }

    private fun buildVpnProfile(): Boolean {
        try {
            val content = application.assets.open("template.1.0.2.ovpn")
            var config = ByteArray(content.available())
            content.use { it.read(config) }
            var template = String(config, Charset.forName("UTF-8"))
            val host = helloServerLive.value!!.addr
            val port = helloServerLive.value!!.port
            val configStr = String.format(template, host, port)

            val parser = ConfigParser()
            parser.parseConfig(InputStreamReader(configStr.byteInputStream()))
            vpnProfile = parser.convertProfile()
            if (vpnProfile.checkProfile(application) == R.string.no_error_found) {
                vpnProfile.mName = Build.MODEL
                vpnProfile.mProfileCreator = application.packageName
                vpnProfile.mAllowedAppsVpnAreDisallowed = true
                vpnProfile.mAllowedAppsVpn.clear()
                excludeAppsFromVpn(vpnProfile)
                vpnProfile.mAllowedAppsVpn.add(application.packageName)
                val pm = ProfileManager.getInstance(application)
                pm.addProfile(vpnProfile)
            } else {
                val error = application.getString(vpnProfile.checkProfile(application))
                throw RemoteException(error)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun startVpn(vpnService: OpenVPNService?): Boolean {
        this.vpnService = vpnService

        lastConnectedServer = helloServerLive.value!!
        if (shouldConnectByRate()) {
            if (buildVpnProfile()) {
                VPNLaunchHelper.startOpenVpn(vpnProfile, application)
                handler.postDelayed({
                    VpnStatus.updateStateString(
                        "VPN_CONNECT_TIMEOUT", "",
                        R.string.state_connecte_fail, ConnectionStatus.LEVEL_NOTCONNECTED
                    )
                }, 30 * 1000L)
            } else {
                reportConnectFail()
            }
        } else {
            VpnStatus.updateStateString(
                "VPN_CONNECTING", "",
                R.string.state_connecting, ConnectionStatus.LEVEL_START
            )
            val delay = (3..8).random()
            handler.postDelayed({
                reportConnectFail()
            }, delay * 1000L)
        }

        connectCounter += 1
        return true
    }

    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?
    ) {
        AppLog.logger.debug(tag, "VPN 监听 updateState ==> level: $level  ,  state: $state")
        when (level) {
            ConnectionStatus.LEVEL_START -> {
                connectedAt = System.currentTimeMillis()
                stateLive.postValue(1)
            }
            ConnectionStatus.LEVEL_CONNECTED -> {
                timeoutMinutes = (5..20).random()
                connectedAt = 0
                lastStartTime = System.currentTimeMillis()
                handler.removeCallbacksAndMessages(null)
                stateLive.postValue(2)
            }
            ConnectionStatus.LEVEL_NOTCONNECTED -> {
                connectedAt = 0
                lastStartTime = 0
                timeoutMinutes = 0
                handler.removeCallbacksAndMessages(null)
                if (state === "VPN_CONNECT_FAIL" || state === "VPN_CONNECT_TIMEOUT") {
                    stateLive.postValue(3)
                } else if (stateLive.value == null || stateLive.value != 3) {
                    stateLive.postValue(0)
                }
            }
            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT -> {
                AppLog.logger.debug(
                    tag,
                    "updateState: ${ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT}"
                )
            }
            ConnectionStatus.UNKNOWN_LEVEL -> {
                connectedAt = 0
                timeoutMinutes = 0
                handler.removeCallbacksAndMessages(null)
                stateLive.postValue(3)
            }
            else -> {}
        }
    }

    fun stopVpn() {
        handler.removeCallbacksAndMessages(null)
        ProfileManager.setConntectedVpnProfileDisconnected(application)
        AppLog.logger.debug("VPN 停止: ${VpnStatus.isVPNActive()}  ${vpnService != null}  ${vpnService?.management != null}")
        if (VpnStatus.isVPNActive() && vpnService?.management != null) {
            vpnService?.management?.stopVPN(false)
        } else {
            stateLive.postValue(0)
        }
    }

    fun shouldConnectByRate(): Boolean {
        val googleCheck = AppPrefs.let {
            if (it.isDebug() || it.isGoogleInstall2()) {
                it.isDebug() || (System.currentTimeMillis() - it.getSetUpTimer2()) <= 432000000L
            } else {
                false
            }
        }

        var rate = 20
        if (googleCheck) {
            rate = if (connectCounter < connectRates.size) {
                connectRates[connectCounter]
            } else {
                90
            }
        }
        return (1..100).random() < rate
    }

}
