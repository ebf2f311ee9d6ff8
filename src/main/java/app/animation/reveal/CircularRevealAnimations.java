package app.animation.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Static helpers that pair an animation of the widget's reveal info with the framework circular
 * reveal.
 */
public final class CircularRevealAnimations {

	/**
	 * Returns a listener that builds the widget's reveal cache when the animation starts
	 * and destroys it when the animation ends.
	 */
	public static Animator.AnimatorListener createListener(CircularRevealWidget cw) {
		// The cache lives only while the animation runs. A cancelled animator still reaches
		// onAnimationEnd, so the cache is released then too. An animator that never starts never
		// builds it.
		return new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				cw.destroyCircularRevealCache();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				cw.buildCircularRevealCache();
			}
		};
	}

	/**
	 * On LOLLIPOP and later, the widget must already hold reveal info and must be a View, or this
	 * throws.
	 */
	public static Animator createCircularReveal(
	  CircularRevealWidget cw, float x, float y, float finalRadius) {
		// Animates the widget's reveal info towards the given center and radius.
		ObjectAnimator animator =
		  ObjectAnimator.ofObject(
			cw,
			CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
			CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
			new CircularRevealWidget.RevealInfo(x, y, finalRadius));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The framework reveal runs together with it, starting from the current radius.
			CircularRevealWidget.RevealInfo info = cw.getRevealInfo();
			// The framework reveal starts from the current radius, so the caller has to set the
			// info first.
			if (info == null) {
				throw new IllegalStateException(
				  "Caller must set a non-null RevealInfo before calling this.");
			}
			float initialRadius = info.radius;
			// The center is truncated to int, so 10.7 becomes 10. The framework clip can sit up to
			// a pixel off the animated info.
			Animator framework =
			  ViewAnimationUtils.createCircularReveal(
				(View) cw, (int) x, (int) y, initialRadius, finalRadius);
			AnimatorSet set = new AnimatorSet();
			// Playing both together keeps the reveal info and the framework clip on one timeline.
			set.playTogether(animator, framework);
			return set;
		} else {
			return animator;
		}
	}
}
