/*
 * Logs in automatically to a fixed server, then shows a bundled HTML page in a WebView that can
 * ask the app to scan QR codes. App runs autoLogin once, parses the reply body as JSON, and passes
 * its "token" and the whole object to ScanScreen. ScanScreen sets up the WebView so each finished
 * page load calls initApp with that JSON, and exposes an AndroidScan object whose startScan stores
 * the scan parameters and then opens the barcode scanner. The scanned code and those stored
 * parameters go to sendScanToServer with the bearer token, and the reply goes back to the page
 * through setStudentFromNative.
 */
package com.example.infos_eleve

import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

// ── CONFIG ─────────────────────────────────────────────────────────────────
private const val DEFAULT_DOMAIN = "admin.ecole.example"

/**
 * One client shared by every request in this file; each call fails after 15 seconds without a
 * connection or without data to read.
 */
val httpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

// ── AUTO-LOGIN : récupère le JSON complet depuis /api/login ────────────────
suspend fun autoLogin(domain: String): Pair<String?, String?> = withContext(Dispatchers.IO) {
    val url = "https://$domain/api/login"

    val json = """{
  "app_key":"YOUR_APP_KEY",
  "device":"android"
}"""

    val request = Request.Builder()
        .url(url)
        .post(json.toRequestBody("application/json".toMediaTypeOrNull()))
        .build()

    // execute() blocks, which is why each request runs inside withContext(Dispatchers.IO); a
    // network failure throws out of autoLogin and lands in App's catch.
    val response = httpClient.newCall(request).execute()

    // use closes the response on every path, including the early returns inside it.
    response.use {
        val body = it.body?.string()

        // Le corps contient le jeton de session : on n'en journalise que la taille
        Log.d("AUTOLOGIN_RAW", if (body == null) "VIDE" else "${body.length} caractères")

        // Any non-null body is returned whatever the HTTP status; App is the caller that parses
        // it, and it reads only the first element.
        if (body == null) return@withContext null to null

        // On retourne le JSON brut
        return@withContext body to ""
    }
}

// ── CONFIGURATION WEBVIEW ──────────────────────────────────────────────────
fun WebView.configureWebView(serverData: JSONObject) {
    // JavaScript must be on because the page defines initApp, updateScanResult and
    // setStudentFromNative and calls AndroidScan.startScan.
    settings.javaScriptEnabled                  = true
    settings.domStorageEnabled                  = true
    settings.databaseEnabled                    = true
    settings.mixedContentMode                   = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    settings.cacheMode                          = WebSettings.LOAD_DEFAULT
    settings.allowContentAccess                 = true
    settings.allowFileAccess                    = true
    settings.allowUniversalAccessFromFileURLs   = false
    settings.allowFileAccessFromFileURLs        = false

    webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // onPageFinished runs on every load, including reloads, so initApp always gets the
            // login JSON; toString() produces a JSON literal that is also a valid JavaScript
            // object expression.
            view?.evaluateJavascript("initApp(${serverData.toString()});", null)
        }
    }
    // ScanScreen sets another WebChromeClient right after calling this function, replacing this
    // one.
    webChromeClient = WebChromeClient()
}

// ── FONCTION QUI APPELLE LE SERVEUR ────────────────────────────────────────
suspend fun sendScanToServer(
    domain: String,
    token:  String,
    qr:     String,
    fraisId: String,
    mois:   String,
    type:   String
): String = withContext(Dispatchers.IO) {

    // addQueryParameter percent-encodes each value, so a QR payload containing '&' or spaces stays
    // a single parameter.
    val url = "https://$domain/api/get-student-datas".toHttpUrlOrNull()!!.newBuilder()
        .addQueryParameter("qr_code",      qr)
        .addQueryParameter("mp_frais_id",  fraisId)
        .addQueryParameter("bus_moi_id",   mois)
        .addQueryParameter("type",         type)
        .build()

    val request = Request.Builder()
        .url(url)
        .addHeader("Authorization", "Bearer $token")
        .get()
        .build()

    val response = httpClient.newCall(request).execute()

    // A missing body becomes "{}", so the page always receives JSON text.
    response.use { return@withContext it.body?.string() ?: "{}" }
}

// ── ACTIVITY ───────────────────────────────────────────────────────────────
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            App()
        }
    }
}

// ── ÉCRAN PRINCIPAL : attend le JSON du login ──────────────────────────────
@Composable
fun App() {
    var token       by remember { mutableStateOf<String?>(null) }
    var dataJson    by remember { mutableStateOf<JSONObject?>(null) } // JSON brut du login
    var loadError   by remember { mutableStateOf<String?>(null) }

    // The Unit key makes the login run once when App enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val result = autoLogin(DEFAULT_DOMAIN)
            val json = JSONObject(result.first)
            // optString never returns null, so any body that parses as a JSON object moves App to
            // ScanScreen, even without a "token" key.
            token    = json.optString("token")
            dataJson = json
        } catch (e: Exception) {
            // If the exception has no message, loadError stays null and the spinner keeps showing.
            loadError = e.message
        }
    }

    when {
        // The error branch is checked first, so a failure wins over partial data.
        loadError != null -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { Text("Erreur : $loadError") }

        // Delegated state properties cannot be smart-cast, hence the !! after the null checks.
        token != null && dataJson != null -> ScanScreen(
            domain     = DEFAULT_DOMAIN,
            token      = token!!,
            serverData = dataJson!!
        )

        else -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator() }
    }
}

// ── ÉCRAN SCAN ─────────────────────────────────────────────────────────────
@Composable
fun ScanScreen(domain: String, token: String, serverData: JSONObject) {
    // The cast holds only while this composable is hosted by MainActivity; any other host throws
    // ClassCastException.
    val ctx   = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()

    // Paramètres (fraisId, mois, type) du scan demandé par la page web
    val pendingScan = remember { mutableStateOf<Triple<String, String, String>?>(null) }

    // remember keeps a single WebView, so the scan callback and the AndroidView factory act on the
    // same instance.
    val webView = remember { WebView(ctx) }

    // contents is null when the user leaves the scanner without a result.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        if (result.contents == null) {
            webView.evaluateJavascript(
                "updateScanResult('<p style=\"text-align:center;color:#888\">Scan annulé</p>');", null)
            pendingScan.value = null
            return@rememberLauncherForActivityResult
        }

        val qr = result.contents
        // Without stored parameters (no startScan before the scan) the scanned code is dropped.
        pendingScan.value?.let { (fraisId, mois, type) ->
            scope.launch(Dispatchers.IO) {
                // Only IOException is caught, and it is turned into a JSON object with a "message"
                // key, so the page gets the same shape as a server reply.
                val responseJson = try {
                    sendScanToServer(domain, token, qr, fraisId, mois, type)
                } catch (e: IOException) {
                    JSONObject().put("message", "Erreur : ${e.message}").toString()
                }
                // evaluateJavascript has to run on the UI thread, while this coroutine runs on IO.
                ctx.runOnUiThread {
                    webView.evaluateJavascript(
                        "setStudentFromNative(${JSONObject.quote(responseJson)});", null)
                }
            }
        }
        // Clearing here is fine because the coroutine above has already taken its own copy of the
        // three values.
        pendingScan.value = null
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = {
            webView.configureWebView(serverData)
            webView.webChromeClient = WebChromeClient()
            webView.addJavascriptInterface(
                object {
                    // Only annotated methods are visible to the page; the WebView calls them on a
                    // background thread, hence runOnUiThread below.
                    @JavascriptInterface
                    fun startScan(fraisId: String, mois: String, type: String) {
                        // Stored before the scanner opens so the result callback can find them.
                        pendingScan.value = Triple(fraisId, mois, type)
                        ctx.runOnUiThread {
                            scanLauncher.launch(ScanOptions())
                        }
                    }
                },
                "AndroidScan"
            )
            webView.loadUrl("file:///android_asset/index.html")
            webView
        }
    )
}

// ── COMMUNIQUÉ ─────────────────────────────────────────────────────────────
suspend fun fetchCommunique(domain: String): String? = withContext(Dispatchers.IO) {
    val url = "https://$domain/api/get-latest-communique"
    val request = Request.Builder().url(url).get().build()
    val response = httpClient.newCall(request).execute()

    response.use {
        val body = it.body?.string()
        // The body is read before the check, but on a non-2xx status the caller only gets null.
        if (!it.isSuccessful) return@withContext null
        return@withContext body
    }
}
