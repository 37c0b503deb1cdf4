package com.telrevia;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test helper (use with {@code @Config(shadows = RealViewAnimator.class)}): lets ViewAnimator and
 * ViewFlipper run Android's own code. Robolectric's default shadow keeps a displayed-child index of
 * its own that removeAllViews and removeView leave as it was, so a view that the app pushes after a
 * pop (showNext) is not the one shown, as it is on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
