/*
 * Runs the app under Robolectric against a stub backend and records where it ends up. start points
 * the app at the stub and launches the launcher activity. It then keeps idling the main looper and
 * building each activity the app starts. It stops once no activity has started for a quiet period
 * or an overall limit passes. report takes the last screen built and any dialogs showing, writes
 * their visible text to screen.txt and stdout, and draws screen.png. The drawing uses
 * Robolectric's native canvas, or otherwise AWT from each view's bounds, background colour and
 * text.
 */
package com.solroren.lm.wmsmobile.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import stub.backend.StubServer

/**
 * The README's start command, not a test (surefire's default name patterns leave it out): starts the
 * stub backend, points the app at it (wms.backend), launches the app as a device does (the
 * Application, the sticky connectivity broadcast, the launcher activity), follows each activity
 * that is started, and leaves the screen it reaches in app/target/start/screen.png with its visible
 * text printed and in screen.txt. Without Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE,
 * x86_64 and macOS only) the PNG is a plain drawing of the laid-out views: boxes, colours and texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // The two BackendTestBase calls come around StubServer.start in this order. The app is
        // pointed at the server's URL through wms.backend before any activity exists.
        com.solroren.lm.wmsmobile.BackendTestBase.retrofitOnTheMainThread()
        // start.port defaults to 0, which leaves the port choice to StubServer; the URL it ends up
        // with is printed below.
        val server = StubServer.start(Integer.getInteger("start.port", 0))
        com.solroren.lm.wmsmobile.BackendTestBase.serverWritesToTheRealtimeDatabase()
        System.setProperty("wms.backend", server.url())
        println("backend: ${server.url()}")
        try {
            val app = RuntimeEnvironment.getApplication()
            @Suppress("DEPRECATION")
            app.sendStickyBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            // The launcher intent names an activity of this package, so launch returns one here.
            var screen = launch(launcher)!!
            val quiet = Integer.getInteger("start.quietMs", 6_000)
            val end = System.currentTimeMillis() + Integer.getInteger("start.maxMs", 60_000)
            var last = System.currentTimeMillis()
            // Stops when start.maxMs (default 60 s) has passed, or when start.quietMs (default 6
            // s) has gone by with no activity started. An activity started at 10 s keeps the loop
            // going to at least 16 s.
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < quiet) {
                // Each turn advances the looper's clock by 100 ms and sleeps 50 ms of real time,
                // so delayed posts come due and work off the main thread has time to post back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                // One started intent is taken per turn. With none, the loop goes on without
                // resetting the quiet clock.
                val next = shadowOf(app).nextStartedActivity ?: continue
                last = System.currentTimeMillis()
                // screen moves only when launch builds an activity; an intent for another app
                // leaves it on the previous screen.
                launch(next)?.let { screen = it }
            }
            // A final idle runs any tasks already due before the report reads the views.
            shadowOf(Looper.getMainLooper()).idle()
            report(screen)
        } finally {
            // The server is stopped even when launching or reporting throws.
            server.stop()
        }
    }

    /** Builds and shows the started activity; intents for other apps (store, browser) are only printed. */
    private fun launch(intent: Intent): Activity? {
        val name = intent.component?.className
        println("started: ${name ?: intent.toString()}")
        // An intent with no component, or one naming another package, returns null before any
        // class lookup.
        if (name == null || intent.component!!.packageName != RuntimeEnvironment.getApplication().packageName) return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are attached and laid out for the report.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun report(screen: Activity) {
        // Checks every dialog shown during the run and keeps only those still showing with a
        // window.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing && it.window != null }
        val roots = listOf(screen.window.decorView) + dialogs.map { it.window!!.decorView }
        val text = StringBuilder("screen: ${screen.javaClass.name}\n")
        roots.forEach { visibleText(it, text) }
        // start.out defaults to target/start, relative to the working directory; mkdirs creates it
        // when missing.
        val dir = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        File(dir, "screen.txt").writeText(text.toString())
        print(text)
        val png = File(dir, "screen.png")
        // The choice follows Robolectric's configured graphics mode for this run.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) nativePng(screen, dialogs, png)
        else drawnPng(screen.window.decorView, dialogs, png)
        println("drawn: ${png.absolutePath}")
    }

    private fun visibleText(v: View, out: StringBuilder) {
        // An invisible view hides its whole subtree, so its children are never reached.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) {
            // An empty EditText reports its hint instead, so form fields still show what they ask
            // for. Blank texts are skipped, and each text kept is trimmed onto its own line.
            val t = if (v.text.isNullOrEmpty() && v is EditText) v.hint else v.text
            if (!t.isNullOrBlank()) out.append(t.toString().trim()).append('\n')
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleText(v.getChildAt(i), out)
    }

    private fun nativePng(screen: Activity, dialogs: List<Dialog>, png: File) {
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (d in dialogs) {
            val v = d.window!!.decorView
            // Each dialog first dims everything drawn so far with black at alpha 0x66, about 40 %.
            // save and restore keep its translation from reaching the next dialog.
            canvas.drawColor(0x66000000)
            canvas.save()
            // Centres the dialog: a root 822 px wide and a dialog 600 px wide give an x offset of
            // (822 − 600) / 2 = 111.
            canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        // The quality argument of 100 is ignored for PNG, which is lossless.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A plain drawing of the view tree: background colours, image boxes, texts in their colours. */
    private fun drawnPng(root: View, dialogs: List<Dialog>, png: File) {
        // BufferedImage rejects a zero width or height, so a root that was never laid out still
        // gives a 1×1 image.
        val w = maxOf(root.width, 1)
        val h = maxOf(root.height, 1)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        fun draw(v: View, x: Int, y: Int) {
            // Skips invisible views, and views with neither width nor height unless they are
            // TextViews; && binds tighter than ||.
            if (v.visibility != View.VISIBLE || v.width <= 0 && v.height <= 0 && v !is TextView) return
            val bg = v.background
            val color = when (bg) {
                is ColorDrawable -> bg.color
                is GradientDrawable -> bg.color?.defaultColor
                else -> null
            }
            // A background is filled in its own colour only when its alpha byte is non-zero, so
            // 0x00FFFFFF is skipped. A leaf view with any other background gets a light grey box,
            // while a ViewGroup gets none.
            if (color != null && (color ushr 24) > 0) {
                g.color = Color(color, true)
                g.fillRect(x, y, v.width, v.height)
            } else if (bg != null && v !is ViewGroup) {
                g.color = Color(0xDDDDDD)
                g.fillRect(x, y, v.width, v.height)
            }
            if (v is ImageView && v.drawable != null) {
                g.color = Color(0x9E9E9E)
                g.stroke = BasicStroke(2f)
                // Images are only outlined in grey, inset by one pixel so the 2 px stroke stays
                // inside the view; sizes under 2 px clamp to 0.
                g.drawRect(x + 1, y + 1, maxOf(v.width - 2, 0), maxOf(v.height - 2, 0))
            }
            if (v is TextView) {
                val hint = v.text.isNullOrEmpty() && v is EditText
                val t = (if (hint) v.hint else v.text)?.toString().orEmpty()
                if (t.isNotBlank()) {
                    // The true argument makes Color read the int as ARGB, so the text keeps its
                    // own alpha.
                    g.color = Color(if (hint) v.currentHintTextColor else v.currentTextColor, true)
                    // textSize is already in pixels; sizes below 10 are raised to 10, and bold
                    // follows the typeface.
                    g.font = Font(Font.SANS_SERIF, if (v.typeface?.isBold == true) Font.BOLD else Font.PLAIN, maxOf(v.textSize.toInt(), 10))
                    val fm = g.fontMetrics
                    // drawString takes a baseline, so the first line sits one ascent below the top
                    // padding. Each further line of the text moves down by the font's height.
                    var line = y + v.paddingTop + fm.ascent
                    for (part in t.lines()) {
                        g.drawString(part, x + v.paddingLeft, line)
                        line += fm.height
                    }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) {
                val c = v.getChildAt(i)
                // A child's left and top are relative to its parent, and the parent's scroll
                // shifts them, so scrolled content is drawn where it shows.
                draw(c, x + c.left - v.scrollX, y + c.top - v.scrollY)
            }
        }
        draw(root, 0, 0)
        for (d in dialogs) {
            val v = d.window!!.decorView
            // The same 0x66 black covers the whole image before each dialog is drawn centred, as
            // on the native path.
            g.color = Color(0, 0, 0, 0x66)
            g.fillRect(0, 0, w, h)
            draw(v, (w - v.width) / 2, (h - v.height) / 2)
        }
        g.dispose()
        ImageIO.write(image, "png", png)
    }
}
