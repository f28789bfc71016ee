package com.cyvivo.gwlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void firstLaunch() {
        LiteActivity a = Robolectric.buildActivity(LiteActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPreferences.class.getName(), next.getComponent().getClassName());
        assertEquals(a.getString(R.string.prompt_to_configure), ShadowToast.getTextOfLatestToast());
    }
}
