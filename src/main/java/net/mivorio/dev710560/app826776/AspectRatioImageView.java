/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using styled attributes that the
 * constructor reads once. onMeasure starts from the parent's offered size minus padding. It can
 * shrink that box to a fraction of a chosen ancestor's size. It then derives one or both
 * dimensions from the drawable and hands EXACTLY specs to the ImageView measurement. With no
 * drawable, no mode bits, or a non-positive intrinsic size, the parent's specs pass through
 * unchanged.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView 
{
	/**
	 * Set from mode bit 1; when set alone, the measured height follows the available width.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Resource id of the ancestor whose size caps the available box; View.NO_ID when the attribute
	 * is absent, which turns the cap off.
	 */
	private final int ratioTargetViewId;
	/**
	 * Fraction of the ancestor's width allowed, default 1.0; when both ratios are 1.0 the ancestor
	 * walk is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The mode is a bit mask. Bit 1 derives height from width, bit 2 derives width from
		// height, and 3 fits the drawable inside the available box.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		ratioTargetViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int px = getPaddingLeft() + getPaddingRight();
		final int py = getPaddingTop() + getPaddingBottom();
		
		// The spec size is taken whatever its mode, so an UNSPECIFIED spec of size 0 gives w = -px
		// here.
		double w = MeasureSpec.getSize(widthMeasureSpec) - px;
		double h = MeasureSpec.getSize(heightMeasureSpec) - py;
				
		// Limit the available size to a fraction of the target ancestor's size
		if ((ratioTargetViewId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up the parent chain until a view's id matches the target; the break means only
			// the nearest matching ancestor is used.
			View view = (View)getParent();
			while (view != null)
			{
				if (view.getId() == ratioTargetViewId)
				{
					ViewGroup.LayoutParams lp;
					lp = view.getLayoutParams();
					if (lp != null)
					{
						final double maxWidth, maxHeight;
						// A fixed lp size is used when positive. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead. Example:
						// 400 px wide, ratio 0.5, padding 20 gives maxWidth = 180.
						maxWidth = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - px;
						maxHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - py;
						// A non-positive cap, such as an ancestor measured as 0 or padding larger
						// than the allowed fraction, is ignored; caps only shrink w and h and
						// never grow them.
						if (maxWidth > 0 && w > maxWidth)
							w = maxWidth;
						if (maxHeight > 0 && h > maxHeight)
							h = maxHeight;
					}
					break;
				}
				
				view = (View)view.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) 
		{
			if (useWidthRatio && useHeightRatio)
			{
				final double dw = d.getIntrinsicWidth();
		        final double dh = d.getIntrinsicHeight();
		        if (dw > 0 && dh > 0)
		        {
		            // Takes the smaller scale so the drawable fits both bounds: a 300x200 box with
		            // a 100x100 drawable gives min(3, 2) = 2, so 200x200 plus padding; adding 0.5
		            // rounds to the nearest pixel.
		            double ratio = Math.min(Math.abs(w / dw), Math.abs(h / dh));
		            super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dw * ratio) + 0.5) + px, MeasureSpec.EXACTLY), 
		            				MeasureSpec.makeMeasureSpec((int)((dh * ratio) + 0.5) + py, MeasureSpec.EXACTLY));
		        }
		        else
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (useWidthRatio)
			{
				final double dw = d.getIntrinsicWidth();
		        if (dw > 0)
		            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((w * d.getIntrinsicHeight() / dw) + 0.5) + py, MeasureSpec.EXACTLY));
		        else
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (useHeightRatio)
			{
				final double dh = d.getIntrinsicHeight();
		        if (dh > 0)
		            super.onMeasure(MeasureSpec.makeMeasureSpec((int)((h * d.getIntrinsicWidth() / dh) + 0.5) + px, MeasureSpec.EXACTLY), heightMeasureSpec);
		        else
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	    else 
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
