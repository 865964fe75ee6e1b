/*
 * Holds the two halves of one page change, the animation for the view coming in and the one for
 * the view going out, which BTActivity starts together.
 */
package bingo.touch.core;

import android.view.animation.Animation;

public class PairAnimation {
	private final Animation inAnimation;
	private final Animation outAnimation;

	public PairAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}
}
