/*
 * Animator update listener that slides a view in and records progress in the holder's state; the
 * state becomes SHOWN only when the animated fraction is exactly 1.
 */
package com.valrovo.async;

import com.nineoldandroids.animation.ValueAnimator;

final class SlideInUpdateListener
	implements ValueAnimator.AnimatorUpdateListener
{
	final SyncManager.SlideHolder holder;

	SlideInUpdateListener(SyncManager.SlideHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation)
	{
		holder.state =
				animation.getAnimatedFraction() == 1.0F
						? SyncManager.SlideState.SHOWN
						: SyncManager.SlideState.SHOWING;
		// An offset of 300 at fraction 0.25 gives -300 * 0.75 = -225, and the view reaches 0 at
		// the end.
		holder.owner.slideView.setTranslationX(holder.offset * -1 * (1.0f - animation.getAnimatedFraction()));
	}
}
