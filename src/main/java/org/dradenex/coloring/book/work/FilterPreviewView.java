/*
 * Shows a filtered preview of a coloring page. loadTemplate fetches the displayed image and the
 * template, resized to it, on SavedWork.executor, then posts applyFilter to the thread that built
 * the view. applyFilter gives GPUImage a base bitmap chosen by borderStyle, built lazily from both
 * bitmaps and cached, plus a filter chain, and shows the result. When the filter item has a
 * thumbnail URL, that image is fetched first and joins the chain. Detaching recycles the cached
 * bitmaps and makes applyFilter return early.
 */
package org.dradenex.coloring.book.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.dradenex.coloring.book.util.TemplateItem;

public class FilterPreviewView extends ImageView {
	private Bitmap srcBitmap;
	private Bitmap tplBitmap;

	private TemplateItem template;

	private GPUImage gpuImage;
	// 2: no border, 1: white border, otherwise black border
	private int borderStyle = 0;

	private Bitmap previewBmp;
	private Bitmap blackBorderBmp;
	private Bitmap whiteBorderBmp;
	private Bitmap noBorderBmp;
	private boolean vignette;
	private boolean detached;

	private Handler handler = new Handler();

	private FilterItem filterItem;

	/**
	 * Kept in a field because Picasso holds its Target only weakly; a failed load leaves the
	 * preview as it was.
	 */
	private Target loadCallback = new Target() {
		// bitmap loaded
		@Override
		public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom loadedFrom) {
			gpuImage.deleteImage();
			// borderStyle is read when the thumbnail arrives, so a change made meanwhile takes
			// effect.
			if (borderStyle == 2) {
				gpuImage.setImage(getNoBorderBmp());
			} else if (borderStyle == 1) {
				gpuImage.setImage(getWhiteBorderBmp());
			} else {
				gpuImage.setImage(getBlackBorderBmp());
			}
			String filterName = filterItem == null ? null : filterItem.label;
			// The loaded thumbnail, border style and vignette flag go into the chain; without a
			// filter item the name is null.
			gpuImage.setFilter(FilterItem.buildFilterChain(filterName, bmp, borderStyle, isVignette()));
			setImageBitmap(gpuImage.getBitmapWithFilterApplied());
		}

		@Override
		public void onBitmapFailed(Drawable drawable) {

		}

		@Override
		public void onPrepareLoad(Drawable drawable) {

		}
	};

	public FilterPreviewView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public FilterPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public FilterPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		gpuImage = new GPUImage(context);
	}

	/**
	 * Synchronized with getNoBorderBmp, so a build in progress finishes before the bitmaps are
	 * freed.
	 */
	private synchronized void recycleBitmaps() {
		if (previewBmp != null) {
			previewBmp.recycle();
			previewBmp = null;
		}
		if (blackBorderBmp != null) {
			blackBorderBmp.recycle();
			blackBorderBmp = null;
		}
		if (whiteBorderBmp != null) {
			whiteBorderBmp.recycle();
			whiteBorderBmp = null;
		}
		if (noBorderBmp != null) {
			noBorderBmp.recycle();
			noBorderBmp = null;
		}
	}

	public void applyFilter() {
		// Does nothing until loadTemplate has set both bitmaps, nor once detached (a load still
		// running then posts it).
		if (tplBitmap == null || srcBitmap == null || detached) {
			return;
		}
		if (filterItem != null && !TextUtils.isEmpty(filterItem.thumbUrl)) {
			// The thumbnail is fitted inside the source's size before loadCallback applies it.
			Picasso.with(getContext())
					.load(filterItem.thumbUrl)
					.config(Bitmap.Config.ARGB_8888)
					.resize(srcBitmap.getWidth(), srcBitmap.getHeight())
					.centerInside()
					.into(loadCallback);
		} else {
			gpuImage.deleteImage();
			if (borderStyle == 2) {
				gpuImage.setImage(getNoBorderBmp());
			} else if (borderStyle == 1) {
				gpuImage.setImage(getWhiteBorderBmp());
			} else {
				gpuImage.setImage(getBlackBorderBmp());
			}
			// With no thumbnail, the chain gets neither a filter name nor an extra bitmap.
			gpuImage.setFilter(FilterItem.buildFilterChain(null, null, borderStyle, isVignette()));
			setImageBitmap(gpuImage.getBitmapWithFilterApplied());
		}
	}

	public void loadTemplate(TemplateItem item) {
		this.template = item;
		SavedWork.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The source loads first because its size fixes the template's resize; any
					// failure is dropped and leaves the preview empty.
					FilterPreviewView.this.srcBitmap = Picasso.with(getContext()).load(item.getDisplayUrl()).get();
					FilterPreviewView.this.tplBitmap = Picasso.with(getContext())
							.load(item.getTemplateUrl())
							.resize(srcBitmap.getWidth(), srcBitmap.getHeight())
							.centerCrop()
							.get();

					handler.post(new Runnable() {
						@Override
						public void run() {
							applyFilter();
						}
					});

					// Builds the no-border bitmap off the main thread. getNoBorderBmp is
					// synchronized, so a call from applyFilter waits for it rather than building a
					// second copy, and so does the recycling at detach, after which none is built.
					synchronized (FilterPreviewView.this) {
						if (!detached) getNoBorderBmp();
					}
				} catch (Exception ignored) {

				}
			}
		});
	}

	public boolean isVignette() {
		return vignette;
	}

	public Bitmap getBlackBorderBmp() {
		// Built on first use from both bitmaps and cached until detach recycles it.
		blackBorderBmp = blackBorderBmp == null ? FilterItem.drawOver(getContext(), srcBitmap, tplBitmap) : blackBorderBmp;
		return blackBorderBmp;
	}

	public int getBorderStyle() {
		return borderStyle;
	}

	public FilterItem getFilterItem() {
		return filterItem;
	}

	public synchronized Bitmap getNoBorderBmp() {
		noBorderBmp = noBorderBmp == null ? FilterItem.applyTexture(getContext(), srcBitmap, tplBitmap) : noBorderBmp;
		return noBorderBmp;
	}

	public Bitmap getPreviewBmp() {
		return previewBmp;
	}

	public Bitmap getSrcBmp() {
		return srcBitmap;
	}

	public Bitmap getTplBmp() {
		return tplBitmap;
	}

	public Bitmap getWhiteBorderBmp() {
		whiteBorderBmp = whiteBorderBmp == null ? FilterItem.maskWithBackground(getContext(), srcBitmap, tplBitmap) : whiteBorderBmp;
		return whiteBorderBmp;
	}

	@Override
	protected void onDetachedFromWindow() {
		// detached is set before recycling, so a posted applyFilter or the background build skips
		// the freed bitmaps.
		detached = true;
		recycleBitmaps();
		if (template != null) {
			// Drops Picasso's cache entries for both URLs whose bitmaps this view used.
			Picasso.with(getContext()).invalidate(template.getDisplayUrl());
			Picasso.with(getContext()).invalidate(template.getTemplateUrl());
		}
		super.onDetachedFromWindow();
	}

	public void setBlackBorderBmp(Bitmap blackBorderBmp) {
		this.blackBorderBmp = blackBorderBmp;
	}

	/**
	 * Setters only store the value; applyFilter must be called again to show the change.
	 */
	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	public void setFilterItem(FilterItem filterItem) {
		this.filterItem = filterItem;
	}

	@Override
	public void setImageBitmap(Bitmap bmp) {
		// Each new preview recycles the previous one unless it is the same bitmap; setPreviewBmp,
		// by contrast, only assigns.
		if (previewBmp != bmp && previewBmp != null) {
			previewBmp.recycle();
		}
		previewBmp = bmp;
		super.setImageBitmap(previewBmp);
	}

	public void setNoBorderBmp(Bitmap noBorderBmp) {
		this.noBorderBmp = noBorderBmp;
	}

	public void setPreviewBmp(Bitmap previewBmp) {
		this.previewBmp = previewBmp;
	}

	public void setSrcBmp(Bitmap srcBitmap) {
		this.srcBitmap = srcBitmap;
	}

	public void setTplBmp(Bitmap tplBitmap) {
		this.tplBitmap = tplBitmap;
	}

	public void setVignette(boolean vignette) {
		this.vignette = vignette;
	}

	public void setWhiteBorderBmp(Bitmap whiteBorderBmp) {
		this.whiteBorderBmp = whiteBorderBmp;
	}
}
