/*
 * Wraps a web app served from a computer on the local network in a full-screen WebView, with two
 * native screens stacked over it: a setup screen and a no-connection screen. The base address
 * lives in SharedPreferences under CHAVE_BASE and is set by scanning a QR code or typing it. If no
 * address is saved, the setup screen shows at start. A main-frame load error shows the
 * no-connection screen and schedules tentarDeNovo, which repeats after each new error until a page
 * finishes. A network callback also retries at once, and the semConexao flag shared by these paths
 * limits retries to the offline state.
 */
package com.valravel.gestaoretifica

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var telaAjuste: LinearLayout
    private lateinit var telaSemConexao: LinearLayout
    private lateinit var textoStatus: TextView
    /**
     * Pending file-chooser callback from the page, kept until the picker returns; it is nulled
     * after being answered so a later result never reaches an old callback.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    private val prefs by lazy { getSharedPreferences("gestao-retifica", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from when the no-connection screen shows until a page finishes or the setup screen
     * opens; the network callback reloads only while it is true.
     */
    private var semConexao = false
    /**
     * Kept so onDestroy can unregister the same callback object.
     */
    private var observadorRede: ConnectivityManager.NetworkCallback? = null

    // Upload de arquivo pedido pela página
    private val escolherArquivo = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        uploadCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        )
        uploadCallback = null
    }

    // Leitura do QR code gerado pelo computador
    private val lerQr = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { aoLerQr(it) }
    }

    // Pede a câmera e abre o leitor na sequência
    private val pedirCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permitiu ->
        if (permitiu) {
            abrirLeitorQr()
        } else {
            Toast.makeText(this, "Permita o uso da câmera para ler o QR code, ou digite o endereço.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        montarTela()
        configurarWeb()

        val salvo = prefs.getString(CHAVE_BASE, null)
        // With no saved base the setup screen shows; otherwise carregar reveals the WebView and
        // loads the saved base directly.
        if (salvo == null) mostrarAjuste() else carregar(salvo)

        observarRede()
    }

    // ---------- telas ----------

    private fun montarTela() {
        // The three children fill the same FrameLayout and later-added views draw on top, so
        // telaAjuste covers telaSemConexao, which covers web; visibility alone decides what the
        // user sees.
        val raiz = FrameLayout(this)

        web = WebView(this).apply { visibility = View.GONE }
        raiz.addView(web, FrameLayout.LayoutParams(MATCH, MATCH))

        // Starts hidden; its button opens the setup screen without clearing the saved address.
        telaSemConexao = coluna().apply { visibility = View.GONE }.also { t ->
            t.setPadding(48, 48, 48, 48)
            t.setBackgroundColor(0xFFF4F4F5.toInt())
            textoStatus = TextView(this).apply {
                textSize = 18f
                gravity = Gravity.CENTER
                setTextColor(0xFF18181B.toInt())
            }
            t.addView(textoStatus, LinearLayout.LayoutParams(MATCH, WRAP))
            t.addView(
                botao("Trocar computador") { mostrarAjuste() },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = 32 }
            )
        }
        raiz.addView(telaSemConexao, FrameLayout.LayoutParams(MATCH, MATCH))

        telaAjuste = coluna().apply { visibility = View.GONE }.also { t ->
            t.setPadding(48, 48, 48, 48)
            t.setBackgroundColor(0xFFF4F4F5.toInt())
            t.addView(
                TextView(this).apply {
                    text = "Gestão Retífica\n\nNo computador, abra Configurações → " +
                        "Celulares e clique em Gerar código. Depois leia o QR code aqui."
                    textSize = 17f
                    gravity = Gravity.CENTER
                    setTextColor(0xFF18181B.toInt())
                },
                LinearLayout.LayoutParams(MATCH, WRAP)
            )
            t.addView(
                botao("Ler QR code do computador") { pedirCameraOuLer() },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = 32 }
            )
            t.addView(
                botao("Digitar endereço") { perguntarEndereco() },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = 16 }
            )
        }
        raiz.addView(telaAjuste, FrameLayout.LayoutParams(MATCH, MATCH))

        setContentView(raiz)
    }

    private fun coluna(): LinearLayout =
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }

    private fun botao(texto: String, aoClicar: () -> Unit): Button =
        Button(this).apply {
            text = texto
            textSize = 18f
            minHeight = 160
            setBackgroundColor(0xFFC8102E.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener { aoClicar() }
        }

    private fun mostrarWeb() {
        telaAjuste.visibility = View.GONE
        telaSemConexao.visibility = View.GONE
        web.visibility = View.VISIBLE
    }

    /**
     * Cancelling the pending retry and clearing semConexao stops both the timer and the network
     * callback from reloading the page behind the setup screen; the loaded page is only hidden.
     */
    private fun mostrarAjuste() {
        handler.removeCallbacks(tentarDeNovo)
        semConexao = false
        web.visibility = View.GONE
        telaSemConexao.visibility = View.GONE
        telaAjuste.visibility = View.VISIBLE
    }

    private fun mostrarSemConexao() {
        // web is left visible underneath; only the overlay is shown on top of it.
        semConexao = true
        textoStatus.text = "Sem conexão com o computador.\nTentando de novo automaticamente…"
        telaSemConexao.visibility = View.VISIBLE
        // Tenta recarregar a página em 3 segundos
        handler.removeCallbacks(tentarDeNovo)
        handler.postDelayed(tentarDeNovo, 3000)
    }

    // ---------- QR code ----------

    private fun pedirCameraOuLer() {
        // Permission is requested only when not yet granted; the pedirCamera result opens the
        // scanner if the user allows it.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            abrirLeitorQr()
        } else {
            pedirCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun abrirLeitorQr() {
        lerQr.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Aponte a câmera para o QR code do computador")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    private fun aoLerQr(conteudo: String) {
        // Sem esquema http(s) ou host o QR code não é um endereço válido
        val url = Uri.parse(conteudo)
        val esquema = url.scheme?.lowercase()
        if ((esquema != "http" && esquema != "https") || url.host.isNullOrEmpty()) {
            Toast.makeText(this, "Este QR code não é do Gestão Retífica.", Toast.LENGTH_LONG).show()
            return
        }
        val base = origemDe(url)
        prefs.edit().putString(CHAVE_BASE, base).apply()
        carregar(conteudo)
    }

    /** Extrai a origem (esquema, host e porta) do endereço, terminando em "/" */
    private fun origemDe(uri: Uri): String {
        val porta = if (uri.port > 0) ":${uri.port}" else ""
        return "${uri.scheme}://${uri.host}$porta/"
    }

    // ---------- endereço manual ----------

    private fun perguntarEndereco() {
        val campo = EditText(this).apply {
            hint = ""
            setText(prefs.getString(CHAVE_BASE, "")?.removePrefix("http://")?.trimEnd('/') ?: "")
        }
        AlertDialog.Builder(this)
            .setTitle("Endereço do computador")
            .setMessage("Digite o endereço que aparece em Configurações → Usar no celular.")
            .setView(campo)
            .setPositiveButton("Conectar") { _, _ ->
                val ip = campo.text.toString().trim().removePrefix("http://").trimEnd('/')
                if (ip.isNotEmpty()) {
                    val base = if (ip.startsWith("https://")) "$ip/" else "http://$ip/"
                    prefs.edit().putString(CHAVE_BASE, base).apply()
                    carregar(base)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ---------- navegador interno ----------

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurarWeb() {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)

        val s: WebSettings = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // Lets an https page load http resources.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        web.webViewClient = object : WebViewClient() {
            // Per-load flag: reset when a load starts and set by a main-frame error. WebView still
            // calls onPageFinished after a failed load, so without this check mostrarWeb would
            // hide the no-connection screen and stop the retries.
            private var erroNaPagina = false
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                erroNaPagina = false
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                if (erroNaPagina) return
                semConexao = false
                handler.removeCallbacks(tentarDeNovo)
                mostrarWeb()
            }
            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // main document counts as lost connection.
                if (!request.isForMainFrame) return
                erroNaPagina = true
                mostrarSemConexao()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // An earlier callback still waiting is answered with null (cancelled) before being
                // replaced, so the page is not left waiting on it.
                uploadCallback?.onReceiveValue(null)
                uploadCallback = callback
                // Returning true tells WebView the callback will be answered through
                // escolherArquivo; if the picker intent cannot be launched, the callback is
                // dropped and false is returned.
                return try {
                    escolherArquivo.launch(params.createIntent())
                    true
                } catch (e: Exception) {
                    uploadCallback = null
                    false
                }
            }
        }
    }

    /**
     * The WebView is shown before loading so the setup screen disappears at once; a failed load
     * then brings up the no-connection overlay through onReceivedError.
     */
    private fun carregar(url: String) {
        mostrarWeb()
        web.loadUrl(url)
    }

    /**
     * Reloads the saved base rather than the last page visited, and does nothing if no base is
     * saved; it is rescheduled only by a fresh error in mostrarSemConexao.
     */
    private val tentarDeNovo = Runnable {
        prefs.getString(CHAVE_BASE, null)?.let { web.loadUrl(it) }
    }

    // Quando uma rede fica disponível e a página estava sem conexão, tenta na hora
    private fun observarRede() {
        val gerente = getSystemService(ConnectivityManager::class.java)
        gerente.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // onAvailable runs off the main thread, so the check and the reload are posted
                    // to the main-thread handler, where semConexao and the WebView are used.
                    handler.post {
                        if (semConexao) prefs.getString(CHAVE_BASE, null)?.let { web.loadUrl(it) }
                    }
                }
            }.also { observadorRede = it }
        )
    }

    // ---------- botão voltar ----------

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back walks the page history when the WebView is visible and has history; otherwise
        // default handling applies.
        if (web.visibility == View.VISIBLE && web.canGoBack()) web.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancelling the timer and unregistering the callback keep either from reaching the
        // WebView after the activity is destroyed.
        handler.removeCallbacks(tentarDeNovo)
        observadorRede?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    companion object {
        /**
         * Every value stored under this key ends in "/", since both origemDe and the manual dialog
         * append it.
         */
        private const val CHAVE_BASE = "base"
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
