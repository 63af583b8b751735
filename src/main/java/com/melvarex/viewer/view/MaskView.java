/*
 * Shows one image clipped to a zone's shape. initView disables the view and adds a ShapedImageView
 * child, and both setters then use that child. setZoneShape passes the shape to the child, and
 * setImagePath loads the image on the thread pool. For any shape other than RECTANGLE, activate
 * has the child paint the adapter's background color inside the shape and clears this view's own
 * background.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.utils.BitmapWorkerTask;
import com.melvarex.viewer.view.widget.ShapedImageView;

public class MaskView extends BaseEnrichmentView
{
	private ShapedImageView shapedImageView;
	private PlacementZone.ZoneShape zoneShape;

	public MaskView(Context context)
	{
		super(context);
	}

	@Override
	public void activate()
	{
		super.activate();
		// A null zoneShape also takes this branch, because the test only compares against
		// RECTANGLE.
		if (zoneShape != PlacementZone.ZoneShape.RECTANGLE)
		{
			// non-rectangular shapes draw their own background
			shapedImageView.drawShapeWithBackgroundColor(enrichmentViewAdapter.backgroundColor);
			setBackgroundColor(Color.TRANSPARENT);
		}

	}

	public ShapedImageView getShapedImageView()
	{
		return shapedImageView;
	}

	@Override
	void initView()
	{
		super.initView();
		setEnabled(false);

		shapedImageView = new ShapedImageView(getContext());
		addView(shapedImageView);
	}

	@Override
	public boolean isLayoutMaskable()
	{
		return false;
	}

	public void setImagePath(String imagePath)
	{
		BitmapWorkerTask task = new BitmapWorkerTask(shapedImageView);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
	}

	public void setZoneShape(PlacementZone.ZoneShape zoneShape)
	{
		this.zoneShape = zoneShape;
		shapedImageView.setZoneShape(zoneShape);
	}
}
