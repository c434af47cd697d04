package com.valrovo.reader.engine.engine;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns pages by sliding the outgoing page off while the incoming one, held in place, fades in
 * and grows from three quarters of its size.
 */
public final class ScanPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // Pages a full page away or more are hidden. The page on the left, at position (-1, 0], is
        // drawn unchanged.
        if (position <= 0 || position >= 1) {
            page.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
            return;
        }
        // Only the incoming page is transformed. At 0.5 it has alpha 0.5 and scale 0.875, and it
        // is shifted left by half its width so that it stays in place.
        float scale = 0.75f + 0.25f * (1 - position);
        page.setAlpha(1 - position);
        page.setTranslationX(page.getWidth() * -position);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
