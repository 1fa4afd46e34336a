/*
 * Binds a recycler_view_stop_item layout: a ConstraintLayout root, which is also exposed as
 * container, with a direction ImageView and stop direction and stop name TextViews. inflate
 * creates the layout and calls bind, which finds directionImage, stopDirection and stopName by id
 * in that order and returns a binding only when all three exist, and otherwise throws a
 * NullPointerException naming the first id not found.
 */
package com.evvotix.time4bus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvotix.time4bus.R;

public final class RecyclerViewStopItemBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    /**
     * The same object as rootView; it is taken from the root itself instead of a lookup, so it can
     * never be the missing view.
     */
    public final ConstraintLayout container;

    public final ImageView directionImage;

    public final TextView stopDirection;

    public final TextView stopName;

    private RecyclerViewStopItemBinding(ConstraintLayout rootView, ConstraintLayout container,
            ImageView directionImage, TextView stopDirection, TextView stopName) {
        this.rootView = rootView;
        this.container = container;
        this.directionImage = directionImage;
        this.stopDirection = stopDirection;
        this.stopName = stopName;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static RecyclerViewStopItemBinding inflate(LayoutInflater inflater) {
        // Creates the item view detached, with no parent for layout params.
        return inflate(inflater, null, false);
    }

    public static RecyclerViewStopItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attaching is never requested from the inflater; when attachToParent is true the view is
        // added below, which requires a non-null parent.
        View root = inflater.inflate(R.layout.recycler_view_stop_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RecyclerViewStopItemBinding bind(View rootView) {
        // The root view doubles as the container.
        ConstraintLayout container = (ConstraintLayout) rootView;

        // The container cast has already run, so a root that is not a ConstraintLayout fails with
        // ClassCastException before any child is checked.
        int id;
        missingId: {
            id = R.id.directionImage;
            ImageView directionImage = rootView.findViewById(id);
            if (directionImage == null) {
                break missingId;
            }

            id = R.id.stopDirection;
            TextView stopDirection = rootView.findViewById(id);
            if (stopDirection == null) {
                break missingId;
            }

            id = R.id.stopName;
            TextView stopName = rootView.findViewById(id);
            if (stopName == null) {
                break missingId;
            }

            // All three children are non-null here, so callers can use every field without checks.
            return new RecyclerViewStopItemBinding((ConstraintLayout) rootView, container,
                    directionImage, stopDirection, stopName);
        }
        // For example, with stopDirection absent, id still holds R.id.stopDirection and stopName
        // was never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
