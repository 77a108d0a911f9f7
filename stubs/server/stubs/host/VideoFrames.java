/*
 * Host adjustment (Robolectric is the app's host here): the JVM has no video decoder, so Robolectric's
 * MediaMetadataRetriever finds no frame in a video unless a test registered one, and the app's first-frame previews
 * (ImgViewPageUtils.videoFirstImage) would get none. A source with no registered frame gives a blank 16:9 frame, as a
 * decoder would for a dark first frame. robolectric.properties installs it for the tests and the start command.
 */
package stubs.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class VideoFrames extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        return frame != null ? frame : Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
    }
}
