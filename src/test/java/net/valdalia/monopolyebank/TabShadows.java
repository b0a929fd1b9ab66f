package net.valdalia.monopolyebank;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec are fakes that never attach the
 * tab contents. These empty shadows replace them (robolectric.properties) so the real Android tab
 * code runs.
 */
public class TabShadows {

    /**
     * No methods are declared, so every TabActivity call reaches the real framework code.
     */
    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class ShadowRealTabHost extends ShadowViewGroup {
    }

    /**
     * TabSpec extends Object directly, so this shadow has no superclass shadow.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
