/*
 * Stand-in for the app's servers (api., landscape., appdata., commento., config. under the root
 * domain, and the radar's map server), which can't be had here. It runs on this machine and is
 * reached through the JVM's proxy and trust settings only: every request of the app goes to it
 * through the proxy it sets, and the https ones meet the certificate of stand-in.p12 (made with the
 * JDK's keytool for *.weatherapp.example, the app's default root domain), which the trust setting
 * names. Answers are computed from the request and the data files under stubs/server/data
 * ([StandInAnswers]).
 */
package server.standin

import app.download.DownloadClient
import app.download.OkHttpClientFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class StandInServer private constructor(dataDir: File) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private val answers = StandInAnswers(dataDir)
    private val plain = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val secure = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
    private val front = ServerSocket(0, 50, loopback)
    private val keyStore = File(dataDir, "stand-in.p12")

    /** The port that the proxy settings name. */
    val port: Int get() = front.localPort

    private fun open() {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // The JDK's TLS tables are set up now, while its own providers lead (Robolectric puts
        // Conscrypt first later, whose curve parameters the JDK's server cannot read).
        ssl.createSSLEngine()
        secure.httpsConfigurator = HttpsConfigurator(ssl)
        for (server in listOf(plain, secure)) {
            server.createContext("/") { exchange -> executeSafely(exchange) }
            server.executor = executor
            server.start()
        }
        thread(isDaemon = true, name = "stand-in proxy") {
            while (!front.isClosed) {
                val client = runCatching { front.accept() }.getOrNull() ?: break
                executor.execute { tunnel(client) }
            }
        }
    }

    /** A proxy connection: CONNECT goes on to the https server, a plain request to the http one. */
    private fun tunnel(client: Socket) {
        client.use {
            val input = client.getInputStream()
            val head = readHead(input) ?: return
            val connect = head.decodeToString().startsWith("CONNECT ")
            Socket(loopback, if (connect) secure.address.port else plain.address.port).use { backend ->
                if (connect) {
                    client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                } else {
                    backend.getOutputStream().write(head)
                }
                executor.execute { pump(input, backend.getOutputStream()); runCatching { backend.shutdownOutput() } }
                pump(backend.getInputStream(), client.getOutputStream())
            }
        }
    }

    private fun readHead(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        var last = 0
        while (last != 0x0d0a0d0a) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            last = (last shl 8) or b
        }
        return out.toByteArray()
    }

    private fun pump(from: InputStream, to: OutputStream) {
        runCatching { from.transferTo(to); to.flush() }
    }

    private fun executeSafely(exchange: HttpExchange) {
        exchange.use {
            val answer = try {
                answers.waitIfHeld(exchange)
                answers.answer(exchange)
            } catch (e: Exception) {
                StandInAnswers.Answer(500, "text/plain", e.toString().toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", answer.type)
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            if (answer.body.isNotEmpty()) exchange.responseBody.write(answer.body)
        }
    }

    /** The names of the config files that the app asked for, in order. */
    fun configFilesAsked(): List<String> = answers.configFiles.toList()

    /** The weather last reported for the place of [locationId], null when none. */
    fun reportOf(locationId: String): String? = answers.reportOf(locationId)

    /** How often the landscape file [path] ("<short id>/<name>") was asked for. */
    fun requestsOf(path: String): Int = answers.requestsOf(path)

    /** Stops serving and takes the settings back. */
    fun stop() {
        front.close()
        plain.stop(0)
        secure.stop(0)
        executor.shutdownNow()
        SETTINGS.forEach { System.clearProperty(it) }
        if (current == this) current = null
    }

    companion object {
        private val PASSWORD = "stand-in".toCharArray()
        private val SETTINGS = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")

        /** The server that runs, null when none. */
        @JvmStatic
        var current: StandInServer? = null
            private set

        /**
         * Starts the stand-in with the data of [dataDir] and points the JVM's proxy and trust
         * settings at it. The app's shared http client is made again, so that it takes the trust
         * setting.
         */
        @JvmStatic
        @JvmOverloads
        fun start(dataDir: File = File(System.getProperty("app.server.data", "stubs/server/data"))): StandInServer {
            current?.stop()
            val server = StandInServer(dataDir)
            server.open()
            for (scheme in listOf("http", "https")) {
                System.setProperty("$scheme.proxyHost", "localhost")
                System.setProperty("$scheme.proxyPort", server.port.toString())
            }
            System.setProperty("javax.net.ssl.trustStore", server.keyStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            DownloadClient.setClient(OkHttpClientFactory.createBuilder(false).build())
            current = server
            return server
        }

        /** For the start: starts the stand-in unless -Dapp.server=off. */
        @JvmStatic
        fun startUnlessOff(): StandInServer? = if (System.getProperty("app.server") == "off") null else start()
    }

    /** While [fail], the files of the landscape [shortId] are answered with an error. */
    fun failLandscape(shortId: String, fail: Boolean) {
        if (fail) answers.failingLandscapes.add(shortId) else answers.failingLandscapes.remove(shortId)
    }

    /** While [hold], the weather of the place [id] ("2640729") is not answered: its downloads wait. */
    fun holdWeather(id: String, hold: Boolean) {
        if (hold) answers.heldWeather.add(id) else answers.heldWeather.remove(id)
    }

    /** The comments kept on [path] ("/l/<short id>"), as "<commenter name>: <text>". */
    fun commentsOn(path: String): List<String> = answers.commentsOn(path)

    /** The names of the commenters that the commenter named [name] has blocked. */
    fun blockedBy(name: String): List<String> = answers.blockedBy(name)
}
