/*
 * Starts MainActivity under Robolectric with native graphics, prints the text of every visible
 * TextView in its window by walking the view tree from the decor view, then draws that window into
 * a bitmap and saves it as target/tela.png.
 */
package com.valravel.gestaoretifica

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Inicia o app como o celular (mvn -q test -Dtest=Iniciar): imprime os textos da tela e grava target/tela.png */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {
    @Test
    fun iniciar() {
        val raiz = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        imprimir(raiz)
        // The size comes from the layout pass that setup() has already run, so the bitmap matches
        // the window as laid out.
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        // PNG is lossless, so the quality argument of 100 has no effect here.
        File("target/tela.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela gravada em target/tela.png")
    }

    private fun imprimir(v: View) {
        // Returning here skips the whole subtree, so children of a hidden parent are never printed
        // even if they are marked visible.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) imprimir(v.getChildAt(i))
    }
}
