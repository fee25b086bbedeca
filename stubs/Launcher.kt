// Stand-in for the device's launcher: Robolectric is the app's host here. It starts MainActivity,
// lets it run for a moment and saves what its window shows as a PNG. Run it with the README's
// start command (mvn -q -B test -Dtest=Launcher).
package de.galverio.klangknete

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = shadowOf(Looper.getMainLooper())
        val content = activity.window.decorView
        val shot = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        // Each copy draws the window, and with it a frame of the blob.
        repeat(10) {
            main.idleFor(Duration.ofMillis(100))
            PixelCopy.request(activity.window, shot, { check(it == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
            main.idle()
        }
        val file = File("target/klangknete.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Klangknete is running; its window is saved in $file")
    }
}
