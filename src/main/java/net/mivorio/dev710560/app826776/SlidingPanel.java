/*
 * LinearLayout that reads a slide duration from its slideDuration attribute, using 300 when it is
 * unset, and loads the fade animation. It also holds a listener that hides the panel with
 * View.GONE once an animation it is attached to ends.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean expanded = false;

    private Animation animation = null;

    /**
     * Parcelable view state that carries a single int after the superclass state; the read order
     * in the constructor must match the write order in writeToParcel.
     */
    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * The Parcelable contract needs this so the framework can rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideOnAnimationEnd = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) { }
        public final void onAnimationRepeat(Animation animation) { }
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };
}
