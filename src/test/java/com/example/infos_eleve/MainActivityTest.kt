/*
 * Robolectric tests that drive MainActivity against the AdminServer object on the local machine.
 * launch builds the activity and idles the main looper until a WebView or an error text shows,
 * then fires the page-loaded callback so the page's JavaScript receives the login data. scan calls
 * the page's AndroidScan interface, answers the scanner activity it starts, and waits for new
 * JavaScript. idleUntil alternates looper time with real sleeps so network threads can finish, and
 * screen reads the Compose semantics tree. Each test needs AdminServer started before launch.
 */
package com.example.infos_eleve

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import stubs.AdminServer
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs before each test, so a server stopped by an earlier test is created again.
     */
    @Before
    fun startServer() = AdminServer.start()

    private fun javascript(activity: Activity) = shadowOf(webView(activity)).lastEvaluatedJavascript

    @Test
    fun signsInAndHandsTheLoginToTheScanScreen() {
        val activity = launch()
        assertTrue(webView(activity)!!.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(webView(activity)).lastLoadedUrl)
        // Only the login response from AdminServer carries a token and a frais array, so a match
        // shows it reached initApp.
        assertTrue(javascript(activity).matches(Regex("""initApp\(\{"token":"[^"]+".*"frais":\[\{.*\}\);""")))
    }

    @Test
    fun scansACardAndHandsTheStudentToThePage() {
        val activity = launch()
        // For ELV-001, AdminServer records "frais:2", so the page gets paye true and the label
        // "Scolarité 1er trimestre".
        scan(activity, "2", "9", "frais", "ELV-001")
        assertTrue(javascript(activity).matches(Regex(
            """setStudentFromNative\("\{\\"nom\\":\\"Diallo\\".*Scolarité 1er trimestre.*\\"paye\\":true\}"\);""")))
        // With the server stopped, the same scan cannot connect, and the error reaches the page as
        // JavaScript.
        AdminServer.stop()
        scan(activity, "2", "9", "frais", "ELV-001")
        assertTrue(javascript(activity).contains("Erreur : Failed to connect"))
    }

    @Test
    fun cancelledScanTellsThePage() {
        val activity = launch()
        // A null code makes scan answer with RESULT_CANCELED.
        scan(activity, "1", "9", "frais", null)
        assertTrue(javascript(activity).matches(Regex("updateScanResult\\('.*Scan annulé.*'\\);")))
    }

    /**
     * The server returns the notice whose date string sorts highest, which here is the parents'
     * meeting.
     */
    @Test
    fun fetchesTheLatestCommunique() =
        assertTrue(runBlocking { fetchCommunique("admin.ecole.example") }!!.contains("Réunion des parents"))

    @Test
    fun showsLoadingThenAnErrorOrGivesNullWhenTheServerFails() {
        // Both handlers block on this latch, so the first assertion can still see the loading
        // indicator.
        val answer = CountDownLatch(1)
        for ((path, code, body) in listOf(Triple("/api/login", 200, "Maintenance"), Triple("/api/get-latest-communique", 503, "{}")))
            // HttpServer routes each request to the longest matching context path, so these
            // override the "/" handler for the two paths.
            AdminServer.server!!.createContext(path) {
                answer.await()
                // A 200 reply with non-JSON text makes the app show the JSON parse error, while
                // the 503 makes fetchCommunique give null.
                it.sendResponseHeaders(code, body.length.toLong())
                it.responseBody.use { out -> out.write(body.toByteArray()) }
            }
        try {
            ShadowChoreographer.setPaused(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Lets the first composition run while the login request is still held by the latch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(listOf("(chargement…)"), screen(activity))
            answer.countDown()
            idleUntil { screen(activity).any { it.startsWith("Erreur") } }
            assertEquals(listOf("Erreur : Value Maintenance of type java.lang.String cannot be converted to JSONObject"), screen(activity))
            assertNull(runBlocking { fetchCommunique("admin.ecole.example") })
        } finally {
            // Releases the handlers even when an assertion fails, so stop does not leave a request
            // waiting.
            answer.countDown()
            AdminServer.stop()
        }
    }
}

// The start (README): the app under Robolectric, against the stand-in server
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        AdminServer.start()
        val activity = launch()
        println("Écran : ${screen(activity)}")
        // If login failed and no WebView exists, only the screen texts are printed.
        val web = shadowOf(webView(activity) ?: return)
        println("Page : ${web.lastLoadedUrl}\nJS : ${web.lastEvaluatedJavascript}")
        // The codes come as a comma-separated system property, and each one is scanned in turn.
        for (qr in System.getProperty("qr", "ELV-001").split(",")) {
            scan(activity, System.getProperty("frais", "1"), System.getProperty("mois", "9"), System.getProperty("type", "frais"), qr)
            println("Scan $qr → JS : ${web.lastEvaluatedJavascript}")
        }
        println("Communiqué : ${runBlocking { fetchCommunique("admin.ecole.example") }}")
    }
}

// Runs MainActivity until it leaves the loading screen, then plays the page-loaded callback
fun launch(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Also stops on an error text, so a failed login still returns the activity.
    idleUntil { webView(activity) != null || screen(activity).any { it.startsWith("Erreur") } }
    // The shadow WebView only records the loaded URL, so the page-finished callback is called here
    // by hand.
    webView(activity)?.let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
    return activity
}

// Plays the page's AndroidScan.startScan, then hands back what the scanner read (null: cancelled)
fun scan(activity: Activity, fraisId: String, mois: String, type: String, qr: String?) {
    val web = shadowOf(webView(activity))
    // Clearing the last script makes the wait below see only JavaScript produced by this scan, not
    // the one left from login.
    ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null)
    val page = web.getJavascriptInterface("AndroidScan")
    // The method is looked up by name and its three String parameters on whatever object the
    // activity registered under AndroidScan.
    page.javaClass.getMethod("startScan", String::class.java, String::class.java, String::class.java)
        .invoke(page, fraisId, mois, type)
    // The result goes to the activity started for result, and the SCAN_RESULT extra is null when
    // the scan is cancelled.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
        if (qr == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
    idleUntil { web.lastEvaluatedJavascript != null }
}

/**
 * Each of at most 300 rounds advances the looper 50 ms and then sleeps 50 ms, which gives about 15
 * seconds in all before it fails.
 */
fun idleUntil(done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(50)
    }
    error("L'application ne répond pas")
}

/**
 * Collects the views depth-first, with each parent before its children.
 */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()

/**
 * Gives null while the activity still shows the loading or error screen.
 */
fun webView(activity: Activity) = views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()

// The texts on screen, and the loading indicator
fun screen(activity: Activity) = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
    .semanticsOwner.getAllSemanticsNodes(false).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull("(chargement…)".takeIf { SemanticsProperties.ProgressBarRangeInfo in node.config })
    }
