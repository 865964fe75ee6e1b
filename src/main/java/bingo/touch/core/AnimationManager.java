/*
 * Builds the 300 ms horizontal slides used when one web page replaces another. getPairAnimation
 * returns a PairAnimation whose two TranslateAnimations move by whole view widths in the same
 * direction, and getOptSlideType names the opposite direction.
 */
package bingo.touch.core;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationManager {
	private static final long DURATION = 300;

	public static String getOptSlideType(String slideType) {
		// right gives left and left gives right; a name that is not an AnimationType constant
		// makes valueOf throw IllegalArgumentException.
		return AnimationType.valueOf(slideType) == AnimationType.left ? AnimationType.right.name() : AnimationType.left.name();
	}

	public static PairAnimation getPairAnimation(Context context, AnimationType type, boolean isBack) {
		// With left, side is 1: the new view enters from one width to the right (1 to 0) while the
		// old one leaves to one width left (0 to -1); right mirrors this.
		float side = type == AnimationType.left ? 1 : -1;
		return new PairAnimation(slide(side, 0), slide(0, -side));
	}

	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(DURATION);
		return animation;
	}
}
