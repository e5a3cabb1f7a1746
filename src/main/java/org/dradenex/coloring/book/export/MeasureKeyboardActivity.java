/*
 * Opens a transparent screen with a text field, forces the soft keyboard up and, after each
 * layout, measures how far the field's bottom sits above the screen's bottom. When that distance
 * exceeds 60dp it is stored in the static measuredHeight and returned with the incoming "text"
 * extra as result code 1, and the activity finishes. A touch on the root view hides the keyboard
 * and finishes with RESULT_CANCELED. Finishing runs without a transition animation.
 */
package org.dradenex.coloring.book.export;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.DisplayUtils;

public class MeasureKeyboardActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Static so other classes can read the last measurement without the result intent; it keeps
     * its value across launches within the process.
     */
    public static int measuredHeight = 0;
    EditText textInput;
    View rootView;
    private String initialText;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);

    }

    public static String dialogTag = "InputTextDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_text_layout);
        rootView = findViewById(R.id.root_view);
        textInput = findViewById(R.id.text_input);
        initialText = getIntent().getStringExtra("text");
        // Transparent window and decor so the calling screen stays visible behind the field.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    // A forced toggle plus an explicit show request for the focused field.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);;
                } else {
                    imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                }
            }
        });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                setResult(RESULT_CANCELED);
                finish();
                // Returns false, so the touch is not consumed even though the activity is
                // finishing.
                return false;
            }
        });
        textInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] pos = new int[2];
                textInput.getLocationOnScreen(pos);
                // Distance from the field's bottom edge to the screen bottom; e.g. screen height
                // 1920, field top 1000 and height 120 give 800.
                int heightDiff = DisplayUtils.getScreenHeight(MeasureKeyboardActivity.this) - pos[1] - textInput.getHeight();
                // At or under 60dp this layout is ignored and the listener waits for the next one.
                if (heightDiff > DisplayUtils.dpToPx(MeasureKeyboardActivity.this, 60.0F)) {
                    measuredHeight = heightDiff;
                    Intent data = new Intent();
                    data.putExtra("height", measuredHeight);
                    data.putExtra("text", initialText);
                    MeasureKeyboardActivity.this.setResult(1, data);
                    finish();
                }
            }
        });
    }
}
