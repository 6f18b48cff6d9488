// The start's and the tests' host: plays the Dart side over the channels and the phone around
// MainActivity (the VPN consent dialog, starting services, the apps behind the TUN device), one
// command line at a time, printing what comes back. Start runs it on standard input.
package stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.example.vpn_client.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

private val said = mutableListOf<String>()
@Volatile private var lastSaid = 0L

fun say(line: String) {
    synchronized(said) { said += line }
    lastSaid = System.currentTimeMillis()
    println(line)
}

private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}

class Phone {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val services = mutableMapOf<Class<*>, Service>()
    private var consent: Intent? = null
    private var pending = 0
    private var listener = 0

    init {
        synchronized(said) { said.clear() }
        listen()
    }

    val lines: List<String> get() = synchronized(said) { said.toList() }

    private fun handler(channel: String) =
        activity.get().flutterEngine.dartExecutor.binaryMessenger.handlers[channel]

    // A sink stays live until the next listen, as with a new Dart listener.
    private fun listen() {
        val id = ++listener
        (handler("com.vpnclient/vpn_status") as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                if (id == listener) say("event: $event")
            }
        })
    }

    fun handle(line: String) {
        val word = line.trim().substringBefore(' ')
        val rest = line.trim().substringAfter(' ', "")
        when (word) {
            "allow", "deny" -> consent?.let {
                consent = null
                if (word == "allow") ShadowVpnService.setPrepareResult(null)
                shadowOf(activity.get()).receiveResult(it, if (word == "allow") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                until { pending == 0 }
            }
            "send" -> send(rest)
            "recreate" -> {
                activity.recreate()
                listen()
            }
            "cancel" -> (handler("com.vpnclient/vpn_status") as EventChannel.StreamHandler).onCancel(null)
            else -> call(word, if (rest.isEmpty()) null else plain(JSONObject(rest)))
        }
    }

    private fun call(method: String, arguments: Any?) {
        pending++
        (handler("com.vpnclient/vpn") as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer("$method -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("$method -> error $errorCode: $errorMessage")
            override fun notImplemented() = answer("$method -> not implemented")
        })
        until { pending == 0 || consent != null }
    }

    private fun answer(line: String) {
        pending--
        say(line)
    }

    private fun send(text: String) {
        val back = ByteBuffer.allocate(65535)
        try {
            until(3) { ShadowTunBuilder.tuns.values.any { it.apps === ShadowTunBuilder.apps } }
            val apps = ShadowTunBuilder.apps!!
            apps.configureBlocking(false)
            apps.write(ByteBuffer.wrap(text.toByteArray()))
            until(3) { apps.read(back) != 0 }
        } catch (_: Exception) {}
        say("tun: " + if (back.position() > 0) String(back.array(), 0, back.position()) else "nothing came back")
    }

    /** What Android does meanwhile: runs the main looper, shows the consent dialog, runs services. */
    fun pump() {
        // Unlike Android, whose main looper runs all the time, work posted to it here runs only
        // when pump idles it, so callbacks from worker threads wait for the next pump.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity.get()).nextStartedActivityForResult?.let {
            consent = it.intent
            say("consent asked")
        }
        // A service that stopped itself is destroyed once no VPN interface of its own keeps it bound.
        services.values.removeIf { service ->
            (shadowOf(service).isStoppedBySelf && ShadowTunBuilder.tuns.values.none { it.service === service })
                .also { if (it) service.onDestroy() }
        }
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // Each start intent reaches onStartCommand with flags 0 and a startId that is always
            // 1, unlike Android, which gives every start a new startId.
            services.getOrPut(type) { Robolectric.buildService(type, intent).create().get() }.onStartCommand(intent, 0, 1)
        }
    }

    fun until(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            pump()
            Thread.sleep(10)
        }
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val phone = Phone()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(input::put)
            input.put("quit")
        }
        // The next line is taken once half a second has passed with nothing new to print.
        while (true) {
            phone.pump()
            val line = if (System.currentTimeMillis() - lastSaid < 500) null else input.poll(10, TimeUnit.MILLISECONDS)?.trim()
            if (line == "quit") break
            if (!line.isNullOrEmpty()) phone.handle(line) else Thread.sleep(10)
        }
    }
}
