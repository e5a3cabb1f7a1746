package org.dradenex.coloring.book.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.a.ae;
import com.squareup.a.v;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.dradenex.coloring.book.util.TemplateItem;

/**
 * Builds the preview with GPUImage on a base bitmap chosen by borderStyle. The border bitmaps are
 * built lazily from srcBitmap and tplBitmap and cached until detach.
 */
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

	private Handler handler = new Handler();

	private FilterItem filterItem;

	private ae loadCallback = new ae() {
		// bitmap loaded
		@Override
		public void a(Bitmap bmp, v.d_2 loadedFrom) {
			gpuImage.b();
			// Any value other than 1 or 2 gives the black-border base.
			if (borderStyle == 2) {
				gpuImage.a(getNoBorderBmp());
			} else if (borderStyle == 1) {
				gpuImage.a(getWhiteBorderBmp());
			} else {
				gpuImage.a(getBlackBorderBmp());
			}
			// With no filter selected, the name is null.
			String filterName = filterItem == null ? null : filterItem.label;
			gpuImage.a(FilterItem.buildFilterChain(filterName, bmp, borderStyle, isVignette()));
			Bitmap bmpPreview = gpuImage.c();
			setImageBitmap(bmpPreview);
		}

		@Override
		public void a(Drawable drawable) {

		}

		@Override
		public void b(Drawable drawable) {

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

	private void recycleBitmaps() {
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
		// Does nothing until loadTemplate has set both bitmaps.
		if (tplBitmap == null || srcBitmap == null) {
			return;
		}
		// A filter with a thumbUrl loads another bitmap first, and the preview is then built in
		// loadCallback. Otherwise it is built right away.
		if (filterItem != null && !TextUtils.isEmpty(filterItem.thumbUrl)) {
			v.a(getContext())
					.a(filterItem.thumbUrl)
					.a(Bitmap.Config.ARGB_8888)
					.a(srcBitmap.getWidth(), srcBitmap.getHeight())
					.b()
					.a(loadCallback);
		} else {
			gpuImage.b();
			if (borderStyle == 2) {
				gpuImage.a(getNoBorderBmp());
			} else if (borderStyle == 1) {
				gpuImage.a(getWhiteBorderBmp());
			} else {
				gpuImage.a(getBlackBorderBmp());
			}
			gpuImage.a(FilterItem.buildFilterChain(null, null, borderStyle, isVignette()));
			setImageBitmap(gpuImage.c());
		}
	}

	public void loadTemplate(TemplateItem item) {
		this.template = item;
		SavedWork.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Both loads block, so they run on SavedWork.executor. srcBitmap must load
					// first because its size is passed to the template load.
					FilterPreviewView.this.srcBitmap = v.a(getContext()).a(item.getDisplayUrl()).f();
					FilterPreviewView.this.tplBitmap = v.a(getContext())
							.a(item.getTemplateUrl())
							.a(srcBitmap.getWidth(), srcBitmap.getHeight())
							.c()
							.f();

					// applyFilter sets the image, so it is posted to the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							applyFilter();
						}
					});

					// Builds the no-border bitmap off the main thread. getNoBorderBmp is
					// synchronized, so a call from applyFilter waits for it rather than building a
					// second copy.
					getNoBorderBmp();
				} catch (Exception ignored) {

				}
			}
		});
	}

	public boolean isVignette() {
		return vignette;
	}

	public Bitmap getBlackBorderBmp() {
		// Built on first use and then cached. The setters replace the cache without recycling the
		// old bitmap.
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
		recycleBitmaps();
		if (template != null) {
			v.a(getContext()).b(template.getDisplayUrl());
			v.a(getContext()).b(template.getTemplateUrl());
		}
		super.onDetachedFromWindow();
	}

	public void setBlackBorderBmp(Bitmap blackBorderBmp) {
		this.blackBorderBmp = blackBorderBmp;
	}

	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	public void setFilterItem(FilterItem filterItem) {
		this.filterItem = filterItem;
	}

	@Override
	public void setImageBitmap(Bitmap bmp) {
		// The previous preview is recycled only when a different bitmap arrives. setPreviewBmp
		// skips this recycling.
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
