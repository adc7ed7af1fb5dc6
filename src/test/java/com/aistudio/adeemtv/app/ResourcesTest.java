/*
 * Robolectric check that the player layout inflates under the app's Cinema theme into a media3
 * PlayerView, so a theme or layout change that breaks inflation or swaps the root view fails here.
 */
package com.aistudio.adeemtv.app;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import androidx.media3.ui.PlayerView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void playerLayoutInflatesToPlayerViewInAppTheme() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Cinema);
        View view = LayoutInflater.from(themed).inflate(R.layout.view_exo_player, null, false);
        assertTrue(view instanceof PlayerView);
    }
}
