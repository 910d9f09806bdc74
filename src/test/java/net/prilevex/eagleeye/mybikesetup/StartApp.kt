/*
 * Launches the app next to local sync and shop servers and prints the title, the drawer entries
 * and the start page tiles. The server addresses reach the app only through system properties set
 * before launch. Both servers are stopped in finally, even when a wait or a save fails. Native
 * graphics mode is what lets the window be drawn into a real bitmap.
 */
package net.prilevex.eagleeye.mybikesetup

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import net.prilevex.eagleeye.mybikesetup.stubs.ShopServer
import net.prilevex.eagleeye.mybikesetup.stubs.SyncServer
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here (README): MainActivity in Robolectric, its host, with the stand-in servers
 * of stubs/server on loopback. Prints the first screen and saves it as target/start-screen.png,
 * and the open drawer as target/start-drawer.png. Run with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val sync = SyncServer().apply { start() }
        val shop = ShopServer().apply { start() }
        System.setProperty("sync.url", sync.baseUrl)
        System.setProperty("shop.url", shop.url)
        println("sync server: ${sync.baseUrl}\nshop server: ${shop.url}")
        try {
            val activity = launch()
            idleUntil("start page") { page(activity) is StartPageFragment }
            val grid = activity.findViewById<GridView>(R.id.gridview)
            // Waits until the grid has one tile per drawer entry, so the tile list printed next is
            // complete.
            idleUntil("tiles") { grid.adapter.count == drawer(activity).entries.size }
            println("title: ${activity.title}")
            println("drawer menu: ${drawerTexts(activity).joinToString(" | ")}")
            println("start page tiles: " + (0 until grid.adapter.count).joinToString(" | ") {
                grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.text).text
            })
            // The first capture is taken before the drawer opens; opening without animation and
            // then idling lets the second capture show it fully open.
            save(activity.window.decorView, "start-screen.png")
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
            idleUntil { true }
            save(activity.window.decorView, "start-drawer.png")
        } finally {
            sync.stop()
            shop.stop()
        }
    }

    /**
     * Draws the view at its laid-out size into an ARGB_8888 bitmap and writes it as lossless PNG,
     * for which the quality of 100 has no effect; the target directory must already exist, because
     * the output stream does not create it.
     */
    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
