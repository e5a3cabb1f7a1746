/*
 * A zoomable PhotoView that colours a template by flood fill. The template's near-transparent
 * pixels make up the fillable mask. A tap is mapped through the inverse display matrix to a pixel,
 * recorded as a stroke in a SavedWork, flooded into the pixels array and copied to the work
 * bitmap, while onDraw lays the template lines on top. load must come before the bitmaps, since
 * setting the second bitmap builds the mask and replays the work's strokes; save writes a copy of
 * the work bitmap on SavedWork.executor.
 */
package org.dradenex.coloring.book.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.fill.FloodFill;
import org.dradenex.coloring.book.fill.Point2;
import org.dradenex.coloring.book.util.TemplateItem;

import uk.co.senab.photoview.PhotoView;

public class ColoringImageView extends PhotoView {
	/**
	 * Working ARGB pixels, row-major, so (x, y) is at y * width + x; width and height come from
	 * the template.
	 */
	private int[] pixels;
	private byte[] maskBuffer;
	/**
	 * Holds 1 where the template is fillable and 0 on its lines.
	 */
	private byte[] filledMask;
	private int width;
	private int height;

	private Bitmap tplBitmap;
	private Bitmap workBitmap;
	private Bitmap cachedBitmap;

	private boolean dirty = false;

	private Handler handler = new Handler();

	private SavedWork work;
	private TemplateItem item;
	/**
	 * Set by load when a work is handed in; redrawFromWork clears it.
	 */
	private boolean pending = false;
	private SavedWork.DoneListener reColoringCallback;

	public ColoringImageView(Context context) {
		super(context);
	}

	public ColoringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColoringImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void fillAt(int color, int x, int y) {
		paintAt(color, x, y, false);
	}

	private void paintAt(int color, int x, int y, boolean silent) {
		// Only fillable pixels not already in the target colour start a fill, so a repeat tap is
		// ignored and records nothing.
		if (filledMask[y * width + x] == 1 && pixels[y * width + x] != color) {
			dirty = true;
			if (!silent) {
				int c = pixels[y * width + x];
				// The recorded colour has its alpha forced to 255: 0x80FF0000 becomes 0xFFFF0000.
				int opaqueC = Color.argb(255, Color.red(c), Color.green(c), Color.blue(c));
				work.addStroke(x, y, color, opaqueC);
			}
			// floodFill works on this fresh copy, so whatever it does to the mask never reaches
			// filledMask.
			System.arraycopy(filledMask, 0, maskBuffer, 0, width * height);
			FloodFill.floodFill(new Point2(x, y), maskBuffer, pixels, width, height, color);
			workBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			invalidate();
		}
	}

	private void initBitmaps(Bitmap tplBitmap, Bitmap workBitmap) {
		if (tplBitmap == null || workBitmap == null) {
			return;
		}

		Bitmap bmp = workBitmap;
		// A work whose size differs from the template is set aside, and the template becomes the
		// base.
		if (tplBitmap.getWidth() != workBitmap.getWidth() || tplBitmap.getHeight() != workBitmap.getHeight()) {
			bmp = tplBitmap;
		}

		this.workBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
		width = tplBitmap.getWidth();
		height = tplBitmap.getHeight();

		pixels = new int[tplBitmap.getWidth() * tplBitmap.getHeight()];
		tplBitmap.getPixels(pixels, 0, tplBitmap.getWidth(), 0, 0, tplBitmap.getWidth(), tplBitmap.getHeight());
		filledMask = new byte[tplBitmap.getWidth() * tplBitmap.getHeight()];
		for (int i = 0; i < pixels.length; i++) {
			float alpha = pixels[i] >>> 24;
			// have alpha < 20%
			if (alpha < 255 * 0.20f) {
				// 255 * 0.20 is 51: alpha 0 to 50 is fillable and set to opaque white, while alpha
				// 51 and up is line and keeps its colour.
				filledMask[i] = 1;
				pixels[i] = 0xffffffff;
			} else {
				filledMask[i] = 0;
			}
		}
		maskBuffer = new byte[pixels.length];
		// From the template, the whitened pixels go to the work bitmap. Otherwise pixels are
		// reloaded from the saved work so later fills continue from its colours. A work not saved
		// yet shows the template, loaded apart, so it counts as the template too.
		if (tplBitmap == bmp || TextUtils.isEmpty(item.workImagePath)) {
			this.workBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} else {
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		}
		super.setImageBitmap(this.workBitmap);
		redrawFromWork();
	}

	/**
	 * Like paintAt, but it neither records a stroke nor updates the bitmap. The caller must call
	 * setPixels afterwards. Only the replay of a work handed in (pending) marks the view dirty: a
	 * work loaded from its file holds no unsaved change.
	 */
	private void fillSilently(int color, int x, int y) {
		if (filledMask[y * width + x] == 1 && pixels[y * width + x] != color) {
			dirty |= pending;
			System.arraycopy(filledMask, 0, maskBuffer, 0, width * height);
			FloodFill.floodFill(new Point2(x, y), maskBuffer, pixels, width, height, color);
		}
	}

	private void recycleBitmaps() {
		if (tplBitmap != null) {
			tplBitmap.recycle();
			tplBitmap = null;
		}
		if (workBitmap != null) {
			workBitmap.recycle();
			workBitmap = null;
		}
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	/**
	 * Returns the work pixel's colour with alpha forced opaque, or -1 when the point lies outside
	 * the image on screen or the display matrix can't be inverted; at zoom 2 with no offset, view
	 * point (100, 50) reads pixel (50, 25).
	 */
	public int getColorAt(float x, float y) {
		RectF r = new RectF(0, 0, width, height);
		getDisplayMatrix().mapRect(r);
		int ix = (int) x;
		int iy = (int) y;
		if (r.contains(ix, iy)) {
			Matrix inverse = new Matrix();
			if (getDisplayMatrix().invert(inverse)) {
				float[] points = new float[]{ix, iy};
				inverse.mapPoints(points);
				int c = getImageBitmap().getPixel((int) points[0], (int) points[1]);
				return Color.rgb(Color.red(c), Color.green(c), Color.blue(c));
			}
		}
		return -1;
	}

	public void undo() {
		// Repaints silently, so undo records no new stroke: the popped stroke's bottom field is
		// filled back at (left, top). Nothing happens when popStroke gives null.
		Stroke stroke = work.popStroke();
		if (stroke != null) {
			paintAt(stroke.bottom, stroke.left, stroke.top, true);
		}
	}

	/**
	 *
	 * @param color fill color
	 * @param x view coordinates
	 * @param y view coordinates
	 */
	public void fillAtPoint(int color, float x, float y) {
		RectF r = new RectF(0, 0, width, height);
		getDisplayMatrix().mapRect(r);
		int ix = (int) x;
		int iy = (int) y;
		if (r.contains(ix, iy)) {
			Matrix inverse = new Matrix();
			if (getDisplayMatrix().invert(inverse)) {
				float[] points = new float[]{ix, iy};
				inverse.mapPoints(points);
				fillAt(color, (int) points[0], (int) points[1]);
			}
		}
	}

	public void load(TemplateItem item, SavedWork work) {
		this.item = item;
		// A work handed in is taken as is and replayed later with pending set. Otherwise a stored
		// work is loaded by category, id and name, and only when none exists does a new one get
		// the template URL, category and name.
		if (work != null) {
			this.work = work;
			pending = true;
		} else {
			if (TextUtils.isEmpty(item.workId)) {
				this.work = new SavedWork();
			} else {
				this.work = SavedWork.load(item.category, item.workId, item.name);
				if (this.work == null) {
					this.work = new SavedWork();
				} else {
					// A work loaded from its file keeps its own imagePath, category and name.
					return;
				}
			}
			this.work.imagePath = item.getTemplateUrl();
			this.work.category = item.category;
			this.work.name = item.name;
		}
	}

	/**
	 * The save runs on SavedWork.executor, on a copy of the work bitmap, which a detach may recycle
	 * meanwhile. The listener is posted through handler, so it runs on the thread that built this
	 * view.
	 */
	public void save(final SavedWork.SaveListener listener) {
		// Null when no work bitmap exists, as after a detach; saveWork then gets that null.
		final Bitmap bitmap = workBitmap == null ? null : workBitmap.copy(Bitmap.Config.ARGB_8888, false);
		SavedWork.executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean saved = work.saveWork(bitmap, item);
				if (bitmap != null) bitmap.recycle();
				// Drops Picasso's cached image for this item so the next load shows the saved
				// result.
				Picasso.with(ColoringApplication.getInstance()).invalidate(item.getDisplayUrl());
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSaved(saved);
						}
					});
				}
			}
		});
	}

	public boolean isDirty() {
		return dirty;
	}

	public void redrawFromWork() {
		if (work == null || work.strokes == null) {
			pending = false;
			return;
		}
		try {
			synchronized (work) {
				for (Stroke stroke : work.strokes) {
					fillSilently(stroke.right, stroke.left, stroke.top);
				}
			}
			if (workBitmap != null) {
				workBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}
		} catch (Exception ignored) {
		} finally {
			// pending is cleared even when a replay throws; the exception is dropped and the
			// callback still runs.
			pending = false;
		}
		invalidate();
		if (reColoringCallback != null) {
			reColoringCallback.onDone();
		}
	}

	public Bitmap getImageBitmap() {
		return workBitmap;
	}

	public Bitmap getTplBitmap() {
		return tplBitmap;
	}

	public SavedWork getWork() {
		return work;
	}

	@Override
	protected void onDetachedFromWindow() {
		recycleBitmaps();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tplBitmap == null) {
			return;
		}
		if (width == 0 || height == 0) {
			return;
		}
		// super drew the work bitmap; the template is drawn over it with the same padding and
		// display matrix so its lines line up.
		int saved = canvas.getSaveCount();
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		if (getDisplayMatrix() != null) {
			canvas.concat(getDisplayMatrix());
		}

		canvas.drawBitmap(tplBitmap, 0, 0, null);
		canvas.restoreToCount(saved);
	}

	public void setReColoringCallback(SavedWork.DoneListener reColoringCallback) {
		this.reColoringCallback = reColoringCallback;
	}

	public void setTplBmp(Bitmap tplBmp) {
		if (tplBitmap != null && tplBitmap != tplBmp) {
			tplBitmap.recycle();
		}
		this.tplBitmap = tplBmp;
		// initBitmaps runs once both bitmaps are present, whichever one is set second. The work
		// bitmap held before gives way to its copy.
		if (workBitmap != null) {
			Bitmap old = workBitmap;
			initBitmaps(tplBitmap, workBitmap);
			// If the previous work bitmap is the very bitmap now used as the template, recycling
			// it would break the template.
			if (old != tplBmp) old.recycle();
		}
	}

	public void setWorkBmp(Bitmap workBmp) {
		if (cachedBitmap != null && cachedBitmap != workBmp) {
			cachedBitmap.recycle();
		}
		if (workBitmap != null && workBitmap != workBmp) {
			workBitmap.recycle();
		}
		this.workBitmap = workBmp;
		if (tplBitmap != null) {
			initBitmaps(tplBitmap, workBmp);
		}
	}

}
