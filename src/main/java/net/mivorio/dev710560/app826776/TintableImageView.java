/*
 * ImageView that tints its drawable with a ColorStateList through a color filter, picking the
 * color for the current drawable state. The list comes from the tintColorStateList attribute at
 * construction or from setTint. drawableStateChanged reapplies the filter whenever a stateful list
 * may map the new state to a new color.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that supports tinting using ColorStateList instances.
 */

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        loadTintAttributes(context, attributeSet, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        loadTintAttributes(context, attributeSet, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry yields 0, which is transparent under the default
            // SRC_IN mode.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(final Context context, final AttributeSet attributeSet, final int defStyle) {
        if (context == null) {
            return;
        }
        try {
            final TintTypedArray tintArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
            final int list = tintArray.getResourceId(R.styleable.TintableImageView_tintColorStateList, 0);
            // A resource reference is resolved through AppCompatResources, which also handles
            // themed color lists on older platforms; a literal color falls back to
            // getColorStateList.
            this.tintList = list != 0 ? AppCompatResources.getColorStateList(context, list) : tintArray.getColorStateList(R.styleable.TintableImageView_tintColorStateList);
            tintArray.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
            // Leave the view untinted
        }
    }

    /**
     * Sets a new tint list and mode on this image view.
     * @param list   the new tint list
     * @param mode   the new tint mode
     */
    public final void setTint(final ColorStateList list, final PorterDuff.Mode mode) {
        this.tintList = list;
        this.tintMode = mode;
        // A null list removes the filter entirely instead of leaving the last color in place.
        if (list != null) {
            super.setColorFilter(list.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives one color for every state, so it needs no reapplying.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
