/*
 * Starts the launcher activity and checks that it records itself as the activity context and shows
 * a visible splash image whose bitmap is 360 pixels wide.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brisalio.Host;
import com.brisalio.acoustiguidemobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutourTest {
    @Test
    public void launcherShowsSplash() {
        Host host = new Host();
        Autour autour = (Autour) host.start(Autour.class);
        assertEquals(autour, Autour.getActivityContext());
        ImageView splash = (ImageView) autour.findViewById(R.id.splash);
        assertTrue(splash.isShown());
        assertEquals(360, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
    }
}
