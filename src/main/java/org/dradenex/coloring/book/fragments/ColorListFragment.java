/*
 * Colours come from an integer array resource id carried in the fragment arguments. newInstance
 * stores the id, and onCreateView reads it back and hands it to setupSwatches, which paints, wires
 * and preselects the swatches. Each click clears every swatch's highlight before selecting the
 * tapped one. The back button asks the host to select item 2.
 */
package org.dradenex.coloring.book.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.EditActivity;

/**
 * Fixed grid of 15 colour swatches. The chosen colour is passed to EditActivity.onColorSelected.
 */
public class ColorListFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds -1 until onCreateView copies the id from the arguments.
     */
    private int colorArrayRes = -1;
    /**
     * Filled by setupSwatches; onClick returns before reporting while it is still null.
     */
    int colors[] = null;

    private View swatch01, swatch02, swatch03, swatch04, swatch05;
    private View swatch06, swatch07, swatch08, swatch09, swatch10;
    private View swatch11, swatch12, swatch13, swatch14, swatch15;
    /**
     * The id travels in the arguments Bundle rather than a field, so the system can restore it
     * when it recreates the fragment.
     */
    public static ColorListFragment newInstance(int colorArrayRes) {
        ColorListFragment f = new ColorListFragment();
        Bundle args = new Bundle();
        args.putInt("colorArrayRes", colorArrayRes);
        f.setArguments(args);
        return f;
    }

    public void setupSwatches(View v, int colorArrayRes) {

        // Indices 0 to 14 are read below, so an array shorter than fifteen colours throws
        // ArrayIndexOutOfBoundsException.
        colors = getContext().getResources().getIntArray(colorArrayRes);
		/*
		 * Set references to your views here
		 */
        swatch01 = v.findViewById(R.id.colorItem01);
        swatch02 = v.findViewById(R.id.colorItem02);
        swatch03 = v.findViewById(R.id.colorItem03);
        swatch04 = v.findViewById(R.id.colorItem04);
        swatch05 = v.findViewById(R.id.colorItem05);
        swatch06 = v.findViewById(R.id.colorItem06);
        swatch07 = v.findViewById(R.id.colorItem07);
        swatch08 = v.findViewById(R.id.colorItem08);
        swatch09 = v.findViewById(R.id.colorItem09);
        swatch10 = v.findViewById(R.id.colorItem10);
        swatch11 = v.findViewById(R.id.colorItem11);
        swatch12 = v.findViewById(R.id.colorItem12);
        swatch13 = v.findViewById(R.id.colorItem13);
        swatch14 = v.findViewById(R.id.colorItem14);
        swatch15 = v.findViewById(R.id.colorItem15);

		/*
		 * Set intial colors here
		 */
        swatch01.setBackgroundColor(colors[0]);
        swatch02.setBackgroundColor(colors[1]);
        swatch03.setBackgroundColor(colors[2]);
        swatch04.setBackgroundColor(colors[3]);
        swatch05.setBackgroundColor(colors[4]);
        swatch06.setBackgroundColor(colors[5]);
        swatch07.setBackgroundColor(colors[6]);
        swatch08.setBackgroundColor(colors[7]);
        swatch09.setBackgroundColor(colors[8]);
        swatch10.setBackgroundColor(colors[9]);
        swatch11.setBackgroundColor(colors[10]);
        swatch12.setBackgroundColor(colors[11]);
        swatch13.setBackgroundColor(colors[12]);
        swatch14.setBackgroundColor(colors[13]);
        swatch15.setBackgroundColor(colors[14]);
		
		/*
		 * Set onclick listeners here
		 */
        swatch01.setOnClickListener(this);
        swatch02.setOnClickListener(this);
        swatch03.setOnClickListener(this);
        swatch04.setOnClickListener(this);
        swatch05.setOnClickListener(this);
        swatch06.setOnClickListener(this);
        swatch07.setOnClickListener(this);
        swatch08.setOnClickListener(this);
        swatch09.setOnClickListener(this);
        swatch10.setOnClickListener(this);
        swatch11.setOnClickListener(this);
        swatch12.setOnClickListener(this);
        swatch13.setOnClickListener(this);
        swatch14.setOnClickListener(this);
        swatch15.setOnClickListener(this);

        // Setup also reports colors[0] right away, so each time the list is shown the host's
        // current colour becomes the first swatch, matching the highlighted default.
        if (getActivity() instanceof EditActivity) {
            ((EditActivity) getActivity()).onColorSelected(colors[0]);
            swatch01.setSelected(true);    //set default selected
        }
    }

    @Override
    public void onClick(View v) {

		/*
		 * Now that a color has been clicked lets remove the highlighting
		 */
        swatch01.setSelected(false);
        // Clearing every swatch first keeps exactly one highlighted, whichever was selected
        // before.
        swatch02.setSelected(false);
        swatch03.setSelected(false);
        swatch04.setSelected(false);
        swatch05.setSelected(false);
        swatch06.setSelected(false);
        swatch07.setSelected(false);
        swatch08.setSelected(false);
        swatch09.setSelected(false);
        swatch10.setSelected(false);
        swatch11.setSelected(false);
        swatch12.setSelected(false);
        swatch13.setSelected(false);
        swatch14.setSelected(false);
        swatch15.setSelected(false);

        /*
		 *Here we select the selected color and highlight it within the UI
		 */
        v.setSelected(true);

        // The highlight changes even outside EditActivity; only the colour report needs the host.
        if (getActivity() instanceof EditActivity) {
            if (colors == null) return;
            EditActivity mainActivity = ((EditActivity) getActivity());
            int newColor = 0;

            // Swatch n maps to colors[n - 1], so swatch07 reports colors[6]; a view that matches
            // no swatch returns before anything is reported.
            if (swatch01.equals(v)) {
                newColor = colors[0];
            } else if (swatch02.equals(v)) {
                newColor = colors[1];
            } else if (swatch03.equals(v)) {
                newColor = colors[2];
            } else if (swatch04.equals(v)) {
                newColor = colors[3];
            } else if (swatch05.equals(v)) {
                newColor = colors[4];
            } else if (swatch06.equals(v)) {
                newColor = colors[5];
            } else if (swatch07.equals(v)) {
                newColor = colors[6];
            } else if (swatch08.equals(v)) {
                newColor = colors[7];
            } else if (swatch09.equals(v)) {
                newColor = colors[8];
            } else if (swatch10.equals(v)) {
                newColor = colors[9];
            } else if (swatch11.equals(v)) {
                newColor = colors[10];
            } else if (swatch12.equals(v)) {
                newColor = colors[11];
            } else if (swatch13.equals(v)) {
                newColor = colors[12];
            } else if (swatch14.equals(v)) {
                newColor = colors[13];
            } else if (swatch15.equals(v)) {
                newColor = colors[14];
            } else {
                return;
            }
            mainActivity.onColorSelected(newColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_color_list, null);
        // The view is inflated without a parent, so match-parent params are set by hand.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // This relies on the fragment being created through newInstance, which is what puts the
        // key into the arguments.
        colorArrayRes = getArguments().getInt("colorArrayRes");
        setupSwatches(view, colorArrayRes);
        
        View backView = view.findViewById(R.id.backBtn);
        // The back button does not pop the back stack itself; it asks the host EditActivity to
        // select item 2.
        backView.setOnClickListener(
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View view) {
        				if (getActivity() instanceof EditActivity) {
        					((EditActivity) getActivity()).onItemSelected(2);
        				}
        			}
        		}
        	);
        
        
        return view;
    }
}
