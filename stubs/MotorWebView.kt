// Stand-in for the phone's WebView engine (WebViewFactoryProvider), which Robolectric lacks: it is a
// renderer and isn't rebuilt here. It does only parseFileChooserResult's work, which
// WebChromeClient.FileChooserParams.parseResult hands to the engine. The tests put it in
// WebViewFactory's provider slot with instalar().
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers

object MotorWebView {
    fun instalar() {
        val estaticos = proxy(WebViewFactoryProvider.Statics::class.java) { nome, args ->
            if (nome != "parseFileChooserResult") throw UnsupportedOperationException(nome)
            arquivosDe(args[0] as Int, args[1] as Intent?)
        }
        // Every provider method except getStatics throws UnsupportedOperationException here,
        // unlike a real WebView engine, so only file-chooser parsing works.
        val motor = proxy(WebViewFactoryProvider::class.java) { nome, _ ->
            if (nome != "getStatics") throw UnsupportedOperationException(nome)
            estaticos
        }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", motor)
    }

    /** Os arquivos escolhidos, quando a escolha terminou com RESULT_OK; senão null */
    private fun arquivosDe(resultado: Int, dados: Intent?): Array<Uri>? =
        if (resultado == Activity.RESULT_OK) dados?.data?.let { arrayOf(it) } else null

    private fun <T> proxy(tipo: Class<T>, metodo: (String, Array<Any?>) -> Any?): T =
        tipo.cast(Proxy.newProxyInstance(tipo.classLoader, arrayOf(tipo)) { _, m, args ->
            metodo(m.name, args ?: arrayOf())
        })
}
