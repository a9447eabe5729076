/*
 * Test side of the stub server: the server is started lazily, accounts are registered over HTTP,
 * and JSON is sent with an optional bearer token. launch() seeds the app's saved session before
 * starting MainActivity. The server URL travels in the chat.server property, so later loads of
 * this object reuse the running server.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** stubs/server started once per test JVM on a free port; the app reaches it through chat.server. */
object TestServer {
    /**
     * The first access in each loaded copy checks the property first, so only the first copy in
     * the JVM starts node.
     */
    val url: String by lazy {
        // One server per JVM, also across Robolectric sandboxes (each loads this object anew).
        System.getProperty("chat.server")?.let { return@lazy it }
        // The first output line must contain the server's http URL; stderr is merged in, so an
        // early error line makes the regex's !! throw.
        val p = ProcessBuilder("node", "stubs/server/server.js", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine() ?: error("stubs/server did not start")
        val u = Regex("http://\\S+").find(line)!!.value
        // The rest of the output is drained to target/server.log so a full pipe cannot block the
        // server.
        Thread { p.inputStream.copyTo(File("target/server.log").outputStream()) }.start()
        System.setProperty("chat.server", u)
        u
    }
    private val http = OkHttpClient()
    private val seq = AtomicInteger()

    class User(val id: Long, val token: String, val username: String, val password: String)

    /** A new account, registered over HTTP. */
    fun newUser(prefix: String = "u"): User {
        // An example name is "u" + 123456789 + 1, giving "u1234567891"; the counter keeps names
        // distinct even when the clock values repeat.
        val name = prefix + System.nanoTime() % 1_000_000_000 + seq.incrementAndGet()
        val d = post("/auth/register", JSONObject().put("username", name).put("password", "secret1").put("invite", ""), null)
            .getJSONObject("data")
        return User(d.getLong("id"), d.getString("token"), name, "secret1")
    }

    fun post(path: String, body: JSONObject, token: String?): JSONObject {
        val b = Request.Builder().url("$url/api$path").post(body.toString().toRequestBody("application/json".toMediaType()))
        token?.let { b.header("Authorization", "Bearer $it") }
        // The body is parsed as JSON whatever the HTTP status; a non-JSON body throws.
        return http.newCall(b.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    fun get(path: String, token: String?): JSONObject {
        val b = Request.Builder().url("$url/api$path")
        token?.let { b.header("Authorization", "Bearer $it") }
        return http.newCall(b.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Launches MainActivity, logged in as [user] (a saved session) or at the login screen. */
    fun launch(user: User? = null): ActivityScenario<MainActivity> {
        // Reading url makes sure the server is up and chat.server is set before the app starts.
        url
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The preferences are cleared and refilled in one edit; apply here is Kotlin's scope
        // function, and the synchronous commit saves them before the launch.
        ctx.getSharedPreferences("vline", 0).edit().clear().apply {
            if (user != null) putString("token", user.token).putLong("uid", user.id)
        }.commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
