/*
 * A LinearLayout that can fade itself out and then hide, and that keeps its visibility across
 * saved instance state. The constructor reads the duration attribute and prepares a single fade
 * animation with that duration and a listener. fadeOut starts the fade, and the listener sets GONE
 * and clears the busy flag when it ends. SavedState writes the visibility into the parcel after
 * the parent's state, and restore applies it again.
 */
package com.dalnetor.ebony;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	/**
	 * Set by fadeOut and cleared only in onAnimationEnd, so it marks a fade in progress.
	 */
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel,0, 0);
		// Reads the duration attribute; 300 ms is used when the layout does not set it.
		duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
		array.recycle();

		// One Animation instance is shared by every fade, and setDuration makes the layout
		// attribute override whatever duration the anim resource declares.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Fades the panel out over the duration; it is GONE once the fade ends.
	 */
	public void fadeOut() {
		// A second call during a fade, or a call on a panel that is already INVISIBLE or GONE,
		// does nothing.
		if (!animating && (getVisibility() == View.VISIBLE)) {
			animating = true;
			startAnimation(fadeAnimation);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		// Only visibility is stored on top of the parent's state.
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// A panel that was faded out before saving comes back GONE.
		setVisibility(savedState.visibility);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel also gives up its space in the layout.
			setVisibility(View.GONE);
			animating = false;
		}

		@Override
		public void onAnimationStart(Animation animation) { }
	};


	static class SavedState extends BaseSavedState {

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}
					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};

		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Read order must match writeToParcel: parent fields first, then this int.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
	}

}
