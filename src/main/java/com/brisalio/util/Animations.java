package com.brisalio.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Contains convenience methods for building and chaining view animations.
 */
public abstract class Animations {

	/**
	 * host may be null when the event fires before the builder has a host.
	 */
	public interface AnimationEvent {
		void fired(Animation animation, View host);
	}

	/**
	 * Wraps one Animation and owns its only listener. setAnimationListener replaces any listener
	 * the animation already had.
	 */
	public static class AnimationBuilder {

		public static class AnimationResultListener implements Animation.AnimationListener {
			/**
			 * Linked lists keep handlers in the order they were added.
			 */
			private final List<AnimationEvent> onStartTasks = Lists.newLinkedList();
			private final List<AnimationEvent> onEndTasks = Lists.newLinkedList();
			private final List<AnimationEvent> onRepeatTasks = Lists.newLinkedList();
			private View host;
			
			public AnimationResultListener(View host) {
				this.host = host;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				for (AnimationEvent event : onStartTasks) {
					event.fired(animation, host);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				for (AnimationEvent event : onEndTasks) {
					event.fired(animation, host);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				for (AnimationEvent event : onRepeatTasks) {
					event.fired(animation, host);
				}
			}
		}
		
		private final Set<Predicate<View>> skipIfPredicates = Sets.newHashSet();
		private final Animation animation;
		private final AnimationResultListener listener;
		private View host;
		
		private AnimationBuilder(Animation animation) {
			this.animation = animation;
			
			// host is still null here until start() sets it. This is why the stock handlers check
			// host != null.
			listener = new AnimationResultListener(host);
			animation.setAnimationListener(listener);
		}
		
		private AnimationBuilder(Animation animation, View host) {
			this.host = host;
			this.animation = animation;
			
			listener = new AnimationResultListener(host);
			animation.setAnimationListener(listener);
		}
		
		public AnimationBuilder skipIf(Predicate<View> skipIfPredicate) {
			this.skipIfPredicates.add(skipIfPredicate);
			return this;
		}
		
		/**
		 * Clears all the conditions for skipping this animation.
		 * @see #skipIf(Predicate)
		 * @see #skipStart()
		 */
		public AnimationBuilder noSkip() {
			this.skipIfPredicates.clear();
			return this;
		}
		
		public Animation animation() {
			return animation;
		}
		
		public AnimationBuilder fillAfter() {
			animation().setFillAfter(true);
			return this;
		}
		
		public AnimationBuilder repeatInfinitely() {
			return repeat(Animation.INFINITE);
		}
		
		/**
		 * repeatMode takes Animation.RESTART or Animation.REVERSE.
		 */
		public AnimationBuilder repeatInfinitely(int repeatMode) {
			return repeat(Animation.INFINITE, repeatMode);
		}
		
		public AnimationBuilder repeat(int repeatCount) {
			return repeat(repeatCount, Animation.RESTART);
		}
		
		public AnimationBuilder repeat(int repeatCount, int repeatMode) {
			animation().setRepeatCount(repeatCount);
			animation().setRepeatMode(repeatMode);
			return this;
		}
		
		/**
		 * Runs the event handler when the animation starts, or right away if the
		 * animation has already started.
		 * @param startHandler
		 * @return This animation builder; for easy chained calls.
		 * @see #start(View)
		 */
		public AnimationBuilder before(AnimationEvent startHandler) {
			// Once the animation has started, the handler runs immediately with the current host
			// instead of being queued.
			if (animation().hasStarted()) {
				startHandler.fired(animation(), host);
			}
			else {
				listener.onStartTasks.add(startHandler);
			}
			return this;
		}
		
		/**
		 * Runs the event handler when the animation ends, or right away if the
		 * animation has already ended.
		 * @param endHandler
		 * @return This animation builder; for easy chained calls.
		 * @see #start(View)
		 */
		public AnimationBuilder afterwards(AnimationEvent endHandler) {
			// Once the animation has ended, the handler runs immediately instead of being queued.
			if (animation().hasEnded()) {
				endHandler.fired(animation(), host);
			}
			else {
				listener.onEndTasks.add(endHandler);
			}
			return this;
		}
		
		/**
		 * After the animation has repeated, runs the event handler.
		 * @param repeatHandler
		 * @return This animation builder; for easy chained calls.
		 * @see #start(View)
		 * @see #repeat(int)
		 * @see #repeat(int, int)
		 */
		public AnimationBuilder each(AnimationEvent repeatHandler) {
			// Repeat handlers are only queued. There is no immediate call.
			listener.onRepeatTasks.add(repeatHandler);
			return this;
		}
		
		/**
		 * Starts the animation on the host. If the animation has zero duration and does
		 * not fill after, or one of the skip predicates matches, the animation is not
		 * started and the end handlers run right away instead.
		 * @param host
		 * @see #sequence(Animation)
		 * @return <tt>true</tt> if the animation was started, <tt>false</tt> otherwise.
		 */
		public boolean start(View host) {
			this.host = host;
			// The listener keeps its own host copy, so it must be updated for queued handlers to
			// see this view.
			this.listener.host = host;
			final Animation animation = animation();
			// A zero-duration animation without fillAfter would show nothing, so it is skipped.
			// For example, delay(0) ends at once.
			boolean notSkipped = animation.getDuration() > 0 || animation.getFillAfter();
			
			notSkipped = notSkipped && !skipStart();
			// Detaches any previous animation from the host after the skip check, which looks at
			// it, and before the start.
			host.setAnimation(null);
			if (notSkipped) {
				host.startAnimation(animation);
			}
			else {
				// A skipped animation fires only its end handlers, so sequences and final
				// visibility changes still happen. Start handlers do not run.
				listener.onAnimationEnd(animation);
			}
			return notSkipped;
		}
		
		/**
		 * Test each {@link #skipIfPredicates} to determine if the animation should start.
		 * @return <tt>true</tt> if any of the predicate tests are true.
		 * {@code false} otherwise.
		 */
		private boolean skipStart() {
			for (Predicate<View> skipIfPredicate : skipIfPredicates) {
				if (skipIfPredicate.apply(host)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Starts the given builder on the host once the current animation has ended.
		 * Requires that this animation has been started.
		 * @param nextAnimation
		 * @return The given animation builder.
		 */
		public AnimationBuilder sequence(final AnimationBuilder nextAnimation) {
			// host is set only by start() or by the builder returned from sequence(Animation).
			Preconditions.checkNotNull(host, "Start the animation first.");
			afterwards(new AnimationEvent() {
				@Override
				public void fired(Animation animation, View host) {
					// The next builder is started on the host passed to this event, so its own
					// skip checks apply.
					nextAnimation.start(host);
				}
			});
			return nextAnimation;
		}
		
		/**
		 * Starts the given animation on this builder's host once the current animation
		 * has ended. Requires that this animation has been started.
		 * @param nextAnimation
		 * @return A new animation builder for the given animation on the same host.
		 */
		public AnimationBuilder sequence(final Animation nextAnimation) {
			Preconditions.checkNotNull(host, "Start the animation first.");
			afterwards(new AnimationEvent() {
				@Override
				public void fired(Animation animation, View host) {
					// Started directly on the host, so skipIf predicates on the returned builder
					// are not consulted. Its before/afterwards handlers still fire through the
					// listener its constructor attached.
					AnimationBuilder.this.host.startAnimation(nextAnimation);
				}
			});
			// The returned builder already has the host, so it can be chained further without
			// calling start().
			return new AnimationBuilder(nextAnimation, host);
		}
		
	}
	
	public static AnimationBuilder fadeIn() {
		// Fades default to 300 ms. Slides and scales default to 200 ms.
		return fadeIn(300);
	}
	
	public static AnimationBuilder fadeIn(long duration) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.skipIf(new Predicate<View>() {
				@Override
				public boolean apply(View view) {
					// Fading in is skipped when the view is already visible with a non-zero size.
					boolean shown = view.getVisibility() == View.VISIBLE &&
						view.getWidth() > 0 && 
						view.getHeight() > 0;
					
					if (shown) {
						final Animation animation = view.getAnimation();
						if (animation != null) {
							final Transformation transformation = new Transformation();
							// getTransformation returns true while the current animation is still
							// running. The view then counts as shown only at full alpha.
							if (animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation)) {
								shown = transformation.getAlpha() == 1f;
							}
						}
					}
					return shown;
				}
			})
			.before(new AnimationEvent() {
				@Override
				public void fired(Animation animation, View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			});
	}
	
	public static AnimationBuilder fadeOut() {
		return fadeOut(300);
	}
	
	public static AnimationBuilder fadeOut(long duration) {
		return fadeOut(duration, View.GONE);
	}
	
	/**
	 * Fades the view out over the specified duration, then sets the view to the
	 * given visibility unless the animation fills after. The fade is skipped when
	 * the view is already {@link View#GONE}.
	 * @param duration
	 * @param finalVisibility Use a &lt; 0 value to specify no visibility change
	 * after the animation
	 */
	public static AnimationBuilder fadeOut(long duration, final int finalVisibility) {
		final AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.skipIf(new Predicate<View>() {
				@Override
				public boolean apply(View view) {
					// True means skip: a view that is already GONE is not faded out.
					return view.getVisibility() == View.GONE;
				}
			})
			.afterwards(new AnimationEvent() {
				@Override
				public void fired(Animation animation, View host) {
					// A negative finalVisibility leaves visibility alone. With fillAfter the last
					// frame is kept, so the visibility is not changed.
					if (host != null && finalVisibility >= 0 && 
							!animation.getFillAfter()) {
						host.setVisibility(finalVisibility);
					}
				}
			});
	}
	
	public static AnimationBuilder fade(boolean fadeIn) {
		return fade(fadeIn, 300);
	}
	
	public static AnimationBuilder fade(boolean fadeIn, long duration) {
		return fadeIn ?
			fadeIn(duration) :
			fadeOut(duration);
	}
	
	public static AnimationBuilder slideFrom(int dx, int dy) {
		return slideFrom(200, dx, dy);
	}
	
	public static AnimationBuilder slideFrom(long duration, int dx, int dy) {
		// Moves from an offset of (dx, dy) back to the view's own position.
		TranslateAnimation animation = new TranslateAnimation(dx, 0, dy, 0);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.before(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			});
	}
	
	public static AnimationBuilder slideTo(int dx, int dy) {
		return slideTo(200, dx, dy);
	}
	
	public static AnimationBuilder slideTo(long duration, int dx, int dy) {
		return slideTo(duration, View.GONE, dx, dy);
	}
	
	public static AnimationBuilder slideTo(long duration, final int finalVisibility, int dx, int dy) {
		// Moves from the view's position to an offset of (dx, dy).
		TranslateAnimation animation = new TranslateAnimation(0f, dx, 0f, dy);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.before(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			})
			.afterwards(new AnimationEvent() {
				@Override
				public void fired(Animation animation, View host) {
					if (host != null && finalVisibility >= 0 && 
							!animation.getFillAfter()) {
						host.setVisibility(finalVisibility);
					}
				}
			});
	}
	
	public static AnimationBuilder scaleFrom(float fromScale, View anchorCenterOfView) {
		// Pivots on the view's center in pixels; for example, a 200x100 view pivots at (100, 50).
		return scaleFrom(fromScale, anchorCenterOfView.getWidth()/2, anchorCenterOfView.getHeight()/2);
	}
	
	public static AnimationBuilder scaleFrom(float fromScale, int pivotXPixels, int pivotYPixels) {
		return scaleFrom(200, fromScale, pivotXPixels, pivotYPixels);
	}
	
	public static AnimationBuilder scaleFrom(long duration, float fromScale, View anchorCenterOfView) {
		return scaleFrom(duration, fromScale, anchorCenterOfView.getWidth()/2, anchorCenterOfView.getHeight()/2);
	}
	
	public static AnimationBuilder scaleFrom(long duration, float fromScale, int pivotXPixels, int pivotYPixels) {
		// The pivot values are absolute pixels from the view's top-left corner.
		ScaleAnimation animation = new ScaleAnimation(fromScale, 1f, fromScale, 1f, pivotXPixels, pivotYPixels);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.before(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			});
	}
	
	public static AnimationBuilder scaleTo(float toScale, View anchorCenterOfView) {
		return scaleTo(toScale, anchorCenterOfView.getWidth()/2, anchorCenterOfView.getHeight()/2);
	}
	
	public static AnimationBuilder scaleTo(float toScale, int pivotXPixels, int pivotYPixels) {
		return scaleTo(200, toScale, pivotXPixels, pivotYPixels);
	}
	
	public static AnimationBuilder scaleTo(long duration, float toScale, View anchorCenterOfView) {
		return scaleTo(duration, toScale, anchorCenterOfView.getWidth()/2, anchorCenterOfView.getHeight()/2);
	}
	
	public static AnimationBuilder scaleTo(long duration, float toScale, int pivotXPixels, int pivotYPixels) {
		return scaleTo(duration, View.GONE, toScale, pivotXPixels, pivotYPixels);
	}
	
	public static AnimationBuilder scaleTo(long duration, final int finalVisibility, float toScale, int pivotXPixels, int pivotYPixels) {
		ScaleAnimation animation = new ScaleAnimation(1f, toScale, 1f, toScale, pivotXPixels, pivotYPixels);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.before(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			})
			.afterwards(new AnimationEvent() {
				@Override
				public void fired(Animation animation, View host) {
					if (host != null && finalVisibility >= 0 && 
							!animation.getFillAfter()) {
						host.setVisibility(finalVisibility);
					}
				}
			});
	}
	
	public static AnimationBuilder parallel(final Animation... animations) {
		return parallel(true, animations);
	}
	
	public static AnimationBuilder parallel(long combinedRuntimeDuration, final Animation... animations) {
		final AnimationBuilder builder = parallel(true, animations);
		// Overrides the duration computed by parallel(boolean, ...).
		builder.animation().setDuration(combinedRuntimeDuration);
		return builder;
	}
	
	public static AnimationBuilder parallel(boolean interpolationEqualsAccurateTime, final Animation... animations) {
		final AnimationSet animationSet = new AnimationSet(interpolationEqualsAccurateTime);
		// The set lasts as long as its longest child, but at least 300 ms. For example, children
		// of 200 and 500 ms give 500, while 100 and 200 ms give 300.
		long duration = 300;
		for (Animation animation : animations) {
			animationSet.addAnimation(animation);
			duration = Math.max(duration, animation.getDuration());
		}
		
		// The set's interpolator and duration only apply when the interpolator is shared
		if (interpolationEqualsAccurateTime) {
			// The set uses the first animation's interpolator for every child, so at least one
			// animation is required.
			animationSet.setInterpolator(animations[0].getInterpolator());
			animationSet.setDuration(duration);
		}
		return new AnimationBuilder(animationSet);
	}
	
	public static AnimationBuilder serial(final Animation... animations) {
		AnimationBuilder nextAnimation = null;
		for (Animation animation : animations) {
			if (nextAnimation == null) {
				nextAnimation = new AnimationBuilder(animation);
			}
			else {
				nextAnimation = nextAnimation.sequence(animation);
			}
		}
		// Returns the builder for the last animation, or null when no animations are given.
		return nextAnimation;
	}
	
	public static Animation delay(final long delay) {
		// No transformation is applied, so this only takes time. It pads sequences and parallel
		// sets.
		return new Animation() {{
			setDuration(delay);
		}}; 
	}
	
}
