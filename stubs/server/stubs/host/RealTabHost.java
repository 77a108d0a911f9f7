/*
 * Host adjustment (Robolectric is the app's host here): Robolectric's own TabHost shadow keeps tab indicators out of
 * the TabWidget, so MainActivity's tabs would not exist. These shadows implement nothing, so TabHost and its TabSpec run
 * as on a device.
 * robolectric.properties installs it for the tests and the start command.
 */
package stubs.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
