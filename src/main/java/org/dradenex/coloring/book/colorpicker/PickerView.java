/*
 * Shows up to nine color buttons, split over one or two child groups, for a ColorPalette and
 * reports taps to a PickerChangedListener. onFinishInflate must run before setPalette, which draws
 * each button and fills the two color/id maps. checkButton, setCheckedColor and getCheckedColor
 * treat the buttons' selected state as the check state. On a stored palette, a tap may instead
 * open a color dialog whose result is saved, redrawn, reported and checked. animateToButton flies
 * a view onto a button and then broadcasts its color as a recent one.
 */
package org.dradenex.coloring.book.colorpicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.dradenex.coloring.book.R;

public class PickerView extends LinearLayout {
	// The radio groups must have an id
	// The buttons in the radio groups must each have an id

	public interface PickerChangedListener {
		/**
		 * Receives the color mapped to the tapped button, or a color just saved from a dialog.
		 */
		public void onColorPicked(PickerView pickerView, Integer color);

	}

	ColorPalette palette;

	PickerChangedListener pickerListener;

	ViewGroup radioGroup1;
	ViewGroup radioGroup2;

	/**
	 * setButtonDrawable fills this map and the next one together; if two buttons share a color,
	 * this map keeps the later button's id.
	 */
	HashMap<Integer, Integer> colorToButtonId = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> buttonIdToColor = new HashMap<Integer, Integer>();

	/**
	 * Moves the view's center onto button i's center and scales it to that button's size, all over
	 * 300 ms; i must be 0 to 8, since getButton returns null otherwise.
	 */
	public void animateToButton(final View view, int i,
			final long colorToShow) {
		int[] start = new int[2];

		view.getLocationInWindow(start);

		int[] end = new int[2];
		ImageButton button = getButton(i);
		button.getLocationInWindow(end);

		// Center-to-center distance in window coordinates, e.g. view at x 100 width 40 (center
		// 120) and button at x 300 width 20 (center 310) gives 190, added to any translation
		// already applied.
		float translateX = end[0]+button.getWidth()/2.0f - (start[0]+view.getWidth()/2.0f);
		float translateY = end[1]+button.getHeight()/2.0f - (start[1]+view.getHeight()/2.0f);

		ObjectAnimator oa1 = ObjectAnimator.ofFloat(view,
				"translationX", view.getTranslationX(), view.getTranslationX() + translateX);
		oa1.setDuration(300);
		oa1.setInterpolator(new AccelerateDecelerateInterpolator());

		ObjectAnimator oa2 = ObjectAnimator.ofFloat(view,
			"translationY", view.getTranslationY(), view.getTranslationY() + translateY);
		oa2.setDuration(300);
		oa2.setInterpolator(new AccelerateDecelerateInterpolator());

		ObjectAnimator oa3 = ObjectAnimator.ofFloat(view,
				"scaleX", 1f, (float)button.getWidth()/(float)view.getWidth()).setDuration(300);
		oa3.setInterpolator(new AccelerateDecelerateInterpolator());

		ObjectAnimator oa4 = ObjectAnimator.ofFloat(view,
				"scaleY", 1f, (float)button.getHeight()/(float)view.getHeight()).setDuration(300);
		oa4.setInterpolator(new AccelerateDecelerateInterpolator());
		oa4.setDuration(300);


		AnimatorSet set = new AnimatorSet();
		set.play(oa1).with(oa2).with(oa3).with(oa4);

		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				// The swatch is sized to the view's own width, so scaling shrinks it along with
				// the view.
				view.setBackgroundDrawable(SwatchPalette.drawableForColor((int) colorToShow, getResources(), view.getWidth()));

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Zero scale hides the view but keeps its translation, so a later call starts from
				// the button position.
				view.setScaleX(0);
				view.setScaleY(0);

				// broadcast the color as a recent one

				Intent intent = new Intent(Intent.ACTION_EDIT);
				// The color travels as the URI's hex part, e.g. 0xFF00FF00L becomes "ff00ff00",
				// and the "recent" extra marks it as a recent color.
				intent.setData(Uri.fromParts("color", Long.toHexString(colorToShow), null));
				intent.putExtra("recent", true);
				RecentPaletteFragment.indexForRecentColor((int) colorToShow);

				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}

		});

		set.start();

	}

	public PickerView(Context context) {
		super(context);
	}

	public PickerView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate () {
		super.onFinishInflate();
		// radioGroup2 may be absent; getButton then reads every index from radioGroup1.
		radioGroup1 = findViewById(R.id.radioGroup1);
		radioGroup2  = findViewById(R.id.radioGroup2);
	}

	private boolean isNearWhite(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Saturation at most 0.03 and value at least 0.96, e.g. 0xFFF8F8F8 has saturation 0 and
		// value about 0.973, so it counts as near white.
		return (hsv[1] <= 0.03 && hsv[2] >= 0.96);
	}


	private void setButtonDrawable(ImageButton button, ColorPalette palette, int i) {
		int color = palette.colors [i];
		// Only palettes without a storage key get full alpha forced, e.g. 0x00FF0000 is stored as
		// 0xFFFF0000; stored palettes keep the value as is.
		if (palette.storageKey == null && color >>> 24 == 0) {
			color |= 0xff000000;
		}
		// Both maps use the adjusted color, so setCheckedColor must be given the same value.
		buttonIdToColor.put(button.getId(), color);
		colorToButtonId.put(color, button.getId());

		// A null result falls through to the picker_button shape below.
		Drawable drawable = palette.getDrawable (i, getResources(), getResources().getDimensionPixelSize(R.dimen.color_picker_button_size));

		boolean nearWhite = isNearWhite(color);
		// The dark gray outline applies only to a GradientDrawable from the palette; the fallback
		// below uses a lighter gray.
		if (nearWhite) {
			if(drawable instanceof GradientDrawable) {
				((GradientDrawable)drawable).setStroke(
					getResources().getDimensionPixelSize(R.dimen.color_picker_button_stroke_width),
					0xFF888888);
			}
		}

		if (drawable == null) {
			// mutate keeps setColor and setStroke from changing the shared picker_button drawable
			// used by other buttons.
			GradientDrawable gd = (GradientDrawable)ContextCompat.getDrawable(getContext(), R.drawable.picker_button).mutate();
			drawable = gd;
			gd.setColor(color);
			if (nearWhite) {
				gd.setStroke(getResources().getDimensionPixelSize(R.dimen.color_picker_button_stroke_width), 0xFFCCCCCC);
			}
		}

		if (drawable != null) {
			StateListDrawable states = new StateListDrawable();

			Drawable selectionRing = ResourcesCompat.getDrawable(
					getResources(),
					nearWhite ? R.drawable.picker_button_gray_selected : R.drawable.picker_button_selected,
					null);
			// The selected state shows the swatch with a ring drawn on top; near-white swatches
			// get the gray ring so it stays visible.
			LayerDrawable layers = new LayerDrawable(new Drawable[] {drawable, selectionRing});
			states.addState(new int[] {android.R.attr.state_selected}, layers);
			// StateListDrawable uses the first matching state, so the wildcard must be added after
			// the selected state.
			states.addState(StateSet.WILD_CARD, drawable);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(states);
			} else {
				button.setBackgroundDrawable(states);
			}
		}
	}

	private ImageButton getButton(int i) {
		if (i < 0 || i >= 9) return null;
		if (radioGroup2 == null) {
			return (ImageButton)radioGroup1.getChildAt(i);
		}

		// with two groups, odd indices are in the first group and even ones in the second
		return (ImageButton)((i & 1) == 1 ? radioGroup1 : radioGroup2).getChildAt(i / 2);
	}

	public void clearCheck() {
		Log.d("PickerView", "clearCheck");

		// Every index 0 to 8 must have a button here.
		for (int i = 0; i < 9; ++i) {
			getButton(i).setSelected(false);
		}

		Log.d("PickerView", "clearCheck done");
	}

	/**
	 * Selection is exclusive: only the button with this id is selected, and an id matching none
	 * clears every button.
	 */
	public void checkButton(int buttonId) {
		for (int i = 0; i < 9; ++i) {
			ImageButton button = getButton(i);

			if (button.getId() == buttonId) {
                button.setSelected(true);
			} else {
				button.setSelected(false);
			}
		}
	}

	void setCheckedColor(int color) {
		Log.d("PickerView", "setCheckedColor " + Integer.toHexString(color));
		// Lookup is by exact int, so a color not in the current palette leaves the selection
		// unchanged.
		Integer buttonId = colorToButtonId.get(color);
		if (buttonId != null) {
			checkButton(buttonId);
		}

		Log.d("PickerView", "setCheckedColor done");
	}

	public Integer getCheckedColor() {
		ImageButton button = getCheckedRadioButton();
		// Returns -1 when no button is selected; otherwise returns the mapped color, or null if
		// the button's id was never mapped.
		if (button == null) return -1;
		return buttonIdToColor.get(button.getId());
	}

	public void setPickerChangedListener(PickerChangedListener pickerListener) {
		this.pickerListener = pickerListener;
	}


	public ImageButton getCheckedRadioButton() {
		for (int i = 0; i < 9; ++i) {
			ImageButton button = getButton(i);
			if (button.isSelected()) {
				return button;
			}
		}

		return null;
	}

	/**
	 * Color i is wired to button i, so palette.colors must have at most nine entries.
	 */
	public void setPalette(final ColorPalette palette) {
		this.palette = palette;
		((TextView)findViewById(R.id.picker_title)).setText(palette.title);
		final int buttonSize = getResources().getDimensionPixelSize(R.dimen.color_picker_button_size);

		for (int i = 0; i < palette.colors.length; ++i) {
			final ImageButton button = getButton(i);

			setButtonDrawable(button, palette, i);
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On a stored palette, this branch may replace the normal select-and-report
					// path with a color dialog.
					if (palette instanceof StoredPalette) {
						// a stored color below the saved-times threshold, or tapped again while selected, is edited in a picker
						if (((StoredPalette)palette).savedTimes[index] < 100 || v.isSelected()) {
							// A fully opaque color opens the library dialog, seeded with the
							// current color; other colors open ColorPickerDialog.
							if ((palette.colors[index] >>> 24) == 0xff) {
								com.azeesoft.lib.colorpicker.ColorPickerDialog picker = com.azeesoft.lib.colorpicker.ColorPickerDialog.createColorPickerDialog(getContext(), R.style.CustomColorPicker);
								picker.setLastColor(palette.colors[index]);
								picker.setOnColorPickedListener(new com.azeesoft.lib.colorpicker.ColorPickerDialog.OnColorPickedListener() {
									@Override
									public void onColorPicked (int color, String hex) {
										// The library result is forced opaque before saving, so
										// the next tap takes this branch again.
										color |= 0xff000000;
										((StoredPalette) palette).saveColor(index, color);
										// The redraw also updates both maps, so the listener and
										// checkButton see the new color.
										setButtonDrawable(button, palette, index);
										pickerListener.onColorPicked(PickerView.this, color);
										checkButton(button.getId());
									}
								});

								// Switching pickers opens ColorPickerDialog, whose result is saved
								// without forcing alpha.
								picker.setOnSwitchPickerListener(new com.azeesoft.lib.colorpicker.ColorPickerDialog.OnSwitchPickerListener() {
									@Override
									public void onSwitchPicker (int color) {
										final ColorPickerDialog picker  = ColorPickerDialog.create(getContext(), R.style.CustomColorPicker);

										picker.setListener (new ColorPickerDialog.OnColorChangedListener() {
											@Override
											public void onColorChanged(int color) {
												((StoredPalette) palette).saveColor(index, color);
												setButtonDrawable(button, palette, index);
												pickerListener.onColorPicked(PickerView.this, color);
												checkButton(button.getId());
											}
										});
										picker.show();
									}
								});
								picker.show();
								// Returning here means the button is checked only after a color is
								// chosen in a dialog.
								return;
							}

							final ColorPickerDialog picker  = ColorPickerDialog.create(getContext(), R.style.CustomColorPicker);

							picker.setListener (new ColorPickerDialog.OnColorChangedListener() {
								@Override
								public void onColorChanged(int color) {
									((StoredPalette) palette).saveColor(index, color);
									setButtonDrawable(button, palette, index);
									pickerListener.onColorPicked(PickerView.this, color);
									checkButton(button.getId());
								}
							});
							picker.show();
							return;
						}
					}

					// Normal path: check the tapped button and report the color mapped to its id.
					int id = v.getId();
					checkButton(id);
					if (pickerListener != null) {
						pickerListener.onColorPicked(PickerView.this, buttonIdToColor.get(id));
					}
				}
			});
		}
	}
}
