// Stand-in for the app's support library app.support.feature, which no registry serves.
package app.support.feature.compress

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageCompressor {
    /**
     * The bitmap as JPEG bytes within maxBytes: the highest quality that fits, and where even the
     * lowest is too big, the bitmap halved until it fits.
     */
    fun compress(bitmap: Bitmap, maxBytes: Int): ByteArray {
        var scaled = bitmap
        while (true) {
            for (quality in 100 downTo 10 step 10) {
                val output = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                if (output.size() <= maxBytes) return output.toByteArray()
            }
            scaled = Bitmap.createScaledBitmap(scaled, (scaled.width / 2).coerceAtLeast(1), (scaled.height / 2).coerceAtLeast(1), true)
        }
    }
}
