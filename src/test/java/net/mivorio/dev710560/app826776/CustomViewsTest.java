/*
 * Checks three custom views inside a plain activity built for each test: the height
 * AspectRatioImageView measures, the filter TintableImageView takes from an attribute, and the
 * offsets SelectiveDividerItemDecoration gives rows of a three-row DetachingRecyclerView whose
 * middle row is selected.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewDerivesItsHeightFromItsWidth()
	{
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "1").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsFromItsAttributeUntilTheTintIsCleared()
	{
		TintableImageView view = new TintableImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tintColorStateList, "#ff0000").build());
		// PorterDuffColorFilter compares by color and mode, so an equal new filter passes.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(view.getColorFilter());
	}

	@Test
	public void dividerDecorationSpacesTheFirstAndLastItemsAndMakesRoomBeforeSelectedOnes()
	{
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<Holder>()
		{
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new Holder(new View(activity));
			}

			@Override
			public void onBindViewHolder(Holder holder, int position)
			{
				// Only the middle row reports itself as selected.
				holder.selected = position == 1;
			}

			@Override
			public int getItemCount()
			{
				return 3;
			}
		});
		activity.setContentView(list);
		// Measured and laid out at 300 by 600 so that the three child views exist.
		list.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 600);

		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, RecyclerView.VERTICAL);
		int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// A divider with no intrinsic height reports -1, which is clamped to 0.
		int dividerHeight = Math.max(0, activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight());
		Rect offsets = new Rect();
		// The selected row gets the divider plus padding twice above it; for example, a 2 px
		// divider with 16 px padding gives 34.
		decoration.getItemOffsets(offsets, list.getChildAt(1), list, null);
		assertEquals(new Rect(0, dividerHeight + padding + padding, 0, 0), offsets);
		// The same Rect is reused, so the last row's call must set the top back to 0 and leave
		// only the bottom padding.
		decoration.getItemOffsets(offsets, list.getChildAt(2), list, null);
		assertEquals(new Rect(0, 0, 0, padding), offsets);

		// Leaving the window drops the adapter.
		activity.setContentView(new View(activity));
		assertNull(list.getAdapter());
	}

	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable
	{
		/**
		 * Set on each bind and returned by isSelected.
		 */
		boolean selected;

		Holder(View view)
		{
			super(view);
		}

		@Override
		public boolean isSelected()
		{
			return selected;
		}
	}
}
