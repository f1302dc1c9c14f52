package host

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/** The phone's camera, as the preview shows it: the picture the phone was last given. */
@Implements(value = PreviewView::class, isInAndroidSdk = false)
class ShadowPreviewView : ShadowViewGroup() {

    @Implementation
    fun getBitmap(): Bitmap? = Phone.camera?.let { it.copy(it.config, true) }
}
