/*
 * Counterpart of the slide-in listener: it moves the view from zero toward minus the offset and
 * marks the holder HIDING until the fraction is exactly 1, then HIDDEN.
 */
package com.valrovo.async;

import com.nineoldandroids.animation.ValueAnimator;

final class SlideOutUpdateListener
	implements ValueAnimator.AnimatorUpdateListener
{
	final SyncManager.SlideHolder holder;

	SlideOutUpdateListener(SyncManager.SlideHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation)
	{
		holder.state =
				animation.getAnimatedFraction() == 1.0F
						? SyncManager.SlideState.HIDDEN
						: SyncManager.SlideState.HIDING;
		// An offset of 300 at fraction 0.25 gives -75; at the end the view sits at -300.
		holder.owner.slideView.setTranslationX(holder.offset * -1 * animation.getAnimatedFraction());
	}
}
