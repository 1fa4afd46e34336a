/*
 * Wraps the inflated stop-departures configure screen and hands out its root and eight child views
 * as public fields. Callers either inflate the layout through one of the two inflate overloads or
 * pass an already inflated root to bind. Both paths end in bind, which looks each view up by id
 * and then either builds the holder or throws, naming the first id it could not find. Instances
 * come only from bind, since the constructor is private.
 */
package com.evvotix.time4bus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evvotix.time4bus.R;

/**
 * Holds the views of the stop_departures_widget_configure layout.
 */
public final class StopDeparturesWidgetConfigureBinding implements ViewBinding {
    /**
     * Kept private and handed out through getRoot typed as LinearLayout; bind casts the root to
     * this type before storing it.
     */
    private final LinearLayout rootView;

    public final Button addWidgetButton;

    public final ConstraintLayout constraintLayoutStop;

    public final TextView directionName;

    public final EditText editTextSearchStop;

    public final RecyclerView lines;

    public final RecyclerView recyclerView;

    public final ImageView stopImage;

    public final TextView stopName;

    /**
     * Only bind calls this, and only after every lookup has returned a view, so none of the fields
     * is ever null.
     */
    private StopDeparturesWidgetConfigureBinding(LinearLayout rootView, Button addWidgetButton,
            ConstraintLayout constraintLayoutStop, TextView directionName,
            EditText editTextSearchStop, RecyclerView lines, RecyclerView recyclerView,
            ImageView stopImage, TextView stopName) {
        this.rootView = rootView;
        this.addWidgetButton = addWidgetButton;
        this.constraintLayoutStop = constraintLayoutStop;
        this.directionName = directionName;
        this.editTextSearchStop = editTextSearchStop;
        this.lines = lines;
        this.recyclerView = recyclerView;
        this.stopImage = stopImage;
        this.stopName = stopName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static StopDeparturesWidgetConfigureBinding inflate(LayoutInflater inflater) {
        // Shorthand for the three-argument form with a null parent and no attaching.
        return inflate(inflater, null, false);
    }

    public static StopDeparturesWidgetConfigureBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached and only added by hand when asked; the parent,
        // if any, still supplies layout params. With attachToParent true, a null parent ends in a
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.stop_departures_widget_configure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks the views up in a fixed order, addWidgetButton first and stopName last, so when
     * several are missing only the earliest in that order is reported.
     */
    public static StopDeparturesWidgetConfigureBinding bind(View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            // id is set before each lookup so that, after a break, it still holds the id whose
            // view was null.
            id = R.id.addWidgetButton;
            Button addWidgetButton = rootView.findViewById(id);
            if (addWidgetButton == null) {
                break missingId;
            }

            id = R.id.constraintLayoutStop;
            ConstraintLayout constraintLayoutStop = rootView.findViewById(id);
            if (constraintLayoutStop == null) {
                break missingId;
            }

            id = R.id.directionName;
            TextView directionName = rootView.findViewById(id);
            if (directionName == null) {
                break missingId;
            }

            id = R.id.editTextSearchStop;
            EditText editTextSearchStop = rootView.findViewById(id);
            if (editTextSearchStop == null) {
                break missingId;
            }

            id = R.id.lines;
            RecyclerView lines = rootView.findViewById(id);
            if (lines == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = rootView.findViewById(id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.stopImage;
            ImageView stopImage = rootView.findViewById(id);
            if (stopImage == null) {
                break missingId;
            }

            id = R.id.stopName;
            TextView stopName = rootView.findViewById(id);
            if (stopName == null) {
                break missingId;
            }

            // The cast runs only after all eight views are found, so a root that has every view
            // but is not a LinearLayout ends in a ClassCastException rather than the missing-view
            // error.
            return new StopDeparturesWidgetConfigureBinding((LinearLayout) rootView,
                    addWidgetButton, constraintLayoutStop, directionName, editTextSearchStop,
                    lines, recyclerView, stopImage, stopName);
        }
        // getResourceName gives the full package:type/entry form, for example
        // com.evvotix.time4bus:id/addWidgetButton, which is how the message ends.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
