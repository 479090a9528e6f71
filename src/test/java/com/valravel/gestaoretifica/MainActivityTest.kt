/*
 * Drives MainActivity under Robolectric and checks which of three parts is visible (the setup
 * panel, the no-connection panel or the WebView) after a saved computer, a QR scan, a typed
 * address, page errors, network changes, uploads and the back key. Views are found by their exact
 * text and walked up through parents, and the page state is read from the WebView shadow's last
 * loaded URL. Every test must call iniciar first, because all the view helpers read from tela.
 * Saved state lives under the "base" key of the same preferences the activity reads.
 */
package com.valravel.gestaoretifica

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests write and read "base" here to seed the saved computer and to check what the
     * activity stored.
     */
    private val prefs = app.getSharedPreferences("gestao-retifica", Context.MODE_PRIVATE)
    private lateinit var tela: MainActivity

    private fun iniciar(base: String? = null) {
        // commit writes synchronously, so the value is stored before setup() runs onCreate.
        if (base != null) prefs.edit().putString("base", base).commit()
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and laid out.
        tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Pre-order list of every view under the root, hidden ones included, so lookups also find
     * views that are GONE.
     */
    private fun views(v: View = tela.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

    /**
     * first throws if no TextView has exactly this text, which makes a missing label fail the
     * test.
     */
    private fun achar(texto: String) = views().first { it is TextView && it.text == texto }
    private fun clicar(texto: String) = achar(texto).performClick()
    /**
     * single() also fails the test if the activity ever holds zero WebViews or more than one.
     */
    private val web get() = views().filterIsInstance<WebView>().single()
    /**
     * The panels have no ids here, so each is reached as the parent of a button with known text.
     */
    private val ajuste get() = achar("Digitar endereço").parent as View
    private val semConexao get() = achar("Trocar computador").parent as ViewGroup
    private val status get() = semConexao.getChildAt(0) as TextView
    /**
     * Null until something calls loadUrl, which lets tests assert that nothing was loaded.
     */
    private val carregado get() = shadowOf(web).lastLoadedUrl
    /**
     * Moves the paused main looper's clock forward and runs tasks due by then; esperar(0) runs
     * only tasks already due.
     */
    private fun esperar(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    /**
     * Order is setup panel, no-connection panel, WebView; for example [true, false, false] means
     * only the setup panel shows.
     */
    private fun visiveis() = listOf(ajuste, semConexao, web).map { it.visibility == View.VISIBLE }

    /**
     * Calls the activity's own WebViewClient as if loading BASE failed with ERROR_CONNECT;
     * principal sets isForMainFrame, and the tests show only main-frame errors switch panels.
     */
    private fun erro(principal: Boolean) = shadowOf(web).webViewClient.onReceivedError(web,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(BASE)
            override fun isForMainFrame() = principal
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        },
        object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "recusada"
        })

    /**
     * Assumes camera permission is already granted; it checks that the scanner launched is the
     * zxing CaptureActivity limited to QR codes, then returns the text as a RESULT_OK scan.
     */
    private fun lerQr(conteudo: String) {
        clicar("Ler QR code do computador")
        val pedido = shadowOf(tela).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, pedido.component?.className)
        assertEquals("QR_CODE", pedido.getStringExtra(Intents.Scan.FORMATS))
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, conteudo))
    }

    @Test
    fun semComputadorSalvoMostraAjusteEMantemTelaLigada() {
        iniciar()
        // With nothing saved, only the setup panel shows, and the window keeps the screen on.
        assertEquals(listOf(true, false, false), visiveis())
        assertTrue(tela.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun comComputadorSalvoCarregaNaHora() {
        iniciar(BASE)
        assertEquals(BASE, carregado)
        assertEquals(listOf(false, false, true), visiveis())
    }

    @Test
    fun qrCodeSoDeEnderecoHttpSalvaAOrigemECarregaOLido() {
        // Granting before start makes the button open the scanner at once instead of asking for
        // permission.
        shadowOf(app).grantPermissions(CAMERA)
        iniciar()
        // A non-http scheme and plain text are both rejected: nothing is saved, nothing is loaded
        // and a toast is shown.
        for (lido in listOf("ftp://127.0.0.1/", "abc")) {
            lerQr(lido)
            assertNull(prefs.getString("base", null))
            assertNull(carregado)
            assertEquals("Este QR code não é do Gestão Retífica.", ShadowToast.getTextOfLatestToast())
        }
        // For a valid read, only the origin plus "/" is saved, while the full URL with path and
        // query is loaded.
        lerQr("${BASE}celular?codigo=x1")
        assertEquals(BASE, prefs.getString("base", null))
        assertEquals("${BASE}celular?codigo=x1", carregado)
    }

    @Test
    fun semPermissaoPedeCameraEAbreLeitorSoSePermitida() {
        // Each pass starts a fresh activity, first answering the camera request with denial and
        // then with a grant.
        for (permitiu in listOf(false, true)) {
            iniciar()
            clicar("Ler QR code do computador")
            val pedido = shadowOf(tela).lastRequestedPermission
            // Popping this entry makes the read below see only what onRequestPermissionsResult
            // starts, which is null on denial.
            shadowOf(tela).nextStartedActivityForResult // o diálogo de permissão
            assertEquals(listOf(CAMERA), pedido.requestedPermissions.toList())
            if (permitiu) shadowOf(app).grantPermissions(CAMERA)
            val resposta = if (permitiu) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            tela.onRequestPermissionsResult(pedido.requestCode, arrayOf(CAMERA), intArrayOf(resposta))
            val leitor = shadowOf(tela).nextStartedActivityForResult
            // On denial leitor is null, so the comparison is false and matches permitiu.
            assertEquals(permitiu, leitor?.intent?.component?.className == CaptureActivity::class.java.name)
            if (!permitiu) assertEquals(
                "Permita o uso da câmera para ler o QR code, ou digite o endereço.", ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * Opens the address dialog, checks its pre-filled text, replaces it, presses OK and runs the
     * work that click posted.
     */
    private fun digitar(texto: String, esperado: String) {
        clicar("Digitar endereço")
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        val campo = shadowOf(dialogo).view as EditText
        assertEquals(esperado, campo.text.toString())
        campo.setText(texto)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar(0)
    }

    @Test
    fun enderecoDigitadoSalvaECarregaSeNaoVazio() {
        iniciar()
        // Text that is only spaces is ignored: nothing saved or loaded.
        digitar("  ", "")
        assertNull(prefs.getString("base", null))
        assertNull(carregado)
        digitar(" 127.0.0.1:8080/ ", "")
        assertEquals(BASE, prefs.getString("base", null))
        assertEquals(BASE, carregado)
        // The dialog shows the saved http base without its scheme and trailing slash.
        digitar("", "127.0.0.1:8080")
        // Changed behind the activity's back, so this shows the dialog reads the preference each
        // time it opens.
        prefs.edit().putString("base", "https://127.0.0.1:8443/").commit()
        // An https address keeps its scheme in the dialog and is saved with a single trailing
        // slash.
        digitar("https://127.0.0.1:8443", "https://127.0.0.1:8443")
        assertEquals("https://127.0.0.1:8443/", prefs.getString("base", null))
        assertEquals("https://127.0.0.1:8443/", carregado)
    }

    @Test
    fun paginaCarregadaMostraAWeb() {
        iniciar(BASE)
        // An error followed by a fresh start and finish of BASE ends with only the WebView
        // showing.
        erro(principal = true)
        shadowOf(web).webViewClient.run { onPageStarted(web, BASE, null); onPageFinished(web, BASE) }
        assertEquals(listOf(false, false, true), visiveis())
    }

    @Test
    fun erroDaPaginaMostraSemConexaoETentaDeNovoEm3s() {
        iniciar(BASE)
        web.loadUrl(PAGINA)
        // A sub-frame error leaves the no-connection panel hidden.
        erro(principal = false)
        assertEquals(View.GONE, semConexao.visibility)
        erro(principal = true)
        shadowOf(web).webViewClient.onPageFinished(web, PAGINA)
        assertEquals(View.VISIBLE, semConexao.visibility)
        assertEquals("Sem conexão com o computador.\nTentando de novo automaticamente…", status.text)
        // After 2 s nothing new was loaded; by 3 s the retry has loaded the saved base, not the
        // page that failed.
        esperar(2)
        assertEquals(PAGINA, carregado)
        esperar(1)
        assertEquals(BASE, carregado)
    }

    /**
     * Callbacks the activity registered with ConnectivityManager.
     */
    private val redes get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
    private fun redeVoltou() {
        // Announces a network to every registered callback, then runs any work they posted to the
        // main thread.
        redes.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        esperar(0)
    }

    @Test
    fun trocarComputadorVaiAoAjusteSemNovaTentativa() {
        iniciar(BASE)
        web.loadUrl(PAGINA)
        erro(principal = true)
        clicar("Trocar computador")
        assertEquals(listOf(true, false, false), visiveis())
        // Waiting past the 3 s retry and a network return still loads nothing, so leaving for
        // setup cancels retries.
        esperar(5)
        redeVoltou()
        assertEquals(PAGINA, carregado)
        assertEquals(listOf(true, false, false), visiveis())
    }

    @Test
    fun redeDeVoltaRecarregaSoSemConexao() {
        iniciar(BASE)
        // Without an error the network coming back leaves PAGINA loaded; after a main-frame error
        // it reloads BASE.
        for (caiu in listOf(false, true)) {
            web.loadUrl(PAGINA)
            if (caiu) erro(principal = true)
            redeVoltou()
            assertEquals(if (caiu) BASE else PAGINA, carregado)
        }
        // A second activity built and destroyed leaves one callback, so destroying an activity
        // unregisters its own.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(1, redes.size)
    }

    /**
     * Minimal chooser parameters; the request checked below carries the ACTION_GET_CONTENT intent
     * that createIntent builds.
     */
    private class Escolha : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun uploadEntregaOsArquivosEscolhidosAPagina() {
        stubs.MotorWebView.instalar()
        iniciar(BASE)
        val recebidos = mutableListOf<List<Uri>?>()
        // Records each delivery to the page as a list, or null when the page receives null.
        fun pedir() = shadowOf(web).webChromeClient.onShowFileChooser(
            web, ValueCallback { recebidos += it?.toList() }, Escolha())
        val arquivo = Uri.parse("content://arquivos/nota.pdf")
        // OK hands the page [arquivo]; CANCELED hands it null even though the returned intent
        // carries the same file.
        for (resultado in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(pedir())
            val pedido = shadowOf(tela).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pedido.action)
            shadowOf(tela).receiveResult(pedido, resultado, Intent().setData(arquivo))
        }
        assertEquals(listOf(listOf(arquivo), null), recebidos)
        // Two requests with no answer: the second makes the first callback receive null, so the
        // list grows from 2 to 3 with null last.
        pedir()
        pedir()
        assertNull(recebidos.last())
        assertEquals(3, recebidos.size)
        // From here startActivity throws when no activity resolves the intent, and pedir must then
        // return false.
        shadowOf(app).checkActivities(true)
        assertFalse(pedir())
    }

    @Test
    fun voltarRecuaNaWebOuFechaOApp() {
        iniciar(BASE)
        // Two history entries: the first back press steps back in the WebView, after which it
        // cannot go back, so the second finishes the activity.
        listOf(BASE, PAGINA).forEach { shadowOf(web).pushEntryToHistory(it) }
        tela.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(tela.isFinishing)
        tela.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(tela.isFinishing)
    }

    companion object {
        /**
         * Origin with a trailing slash, the form the activity saves under "base".
         */
        private const val BASE = "http://127.0.0.1:8080/"
        private const val PAGINA = "${BASE}pecas"
    }
}
