package com.brisalio;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The device's part Robolectric leaves out: removeStickyBroadcast takes the sticky intent back,
 * so a receiver registered later no longer gets it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StickyShadow extends ShadowContextImpl {
    @Implementation
    protected void removeStickyBroadcast(Intent intent) {
        Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
        Intent current = sticky.get(intent.getAction());
        if (current != null && current.filterEquals(intent))
            sticky.remove(intent.getAction());
    }
}
