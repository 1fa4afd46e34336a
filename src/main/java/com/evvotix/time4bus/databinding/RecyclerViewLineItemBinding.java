/*
 * Binds a recycler_view_line_item layout: its ConstraintLayout root, which is also exposed as
 * lineContainer, plus an icon ImageView and a name TextView. inflate builds the layout and calls
 * bind, which looks up lineIcon and then lineName by id and returns a binding only when both
 * exist, and otherwise throws naming the first missing id.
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

public final class RecyclerViewLineItemBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    /**
     * Holds the same object as rootView, because bind passes the root for both fields.
     */
    public final ConstraintLayout lineContainer;

    public final ImageView lineIcon;

    public final TextView lineName;

    private RecyclerViewLineItemBinding(ConstraintLayout rootView, ConstraintLayout lineContainer,
            ImageView lineIcon, TextView lineName) {
        this.rootView = rootView;
        this.lineContainer = lineContainer;
        this.lineIcon = lineIcon;
        this.lineName = lineName;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static RecyclerViewLineItemBinding inflate(LayoutInflater inflater) {
        // With no parent and a false flag, the item view comes back detached and without container
        // layout params.
        return inflate(inflater, null, false);
    }

    public static RecyclerViewLineItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent only provides layout params; attaching is done below with addView, so parent
        // must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.recycler_view_line_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RecyclerViewLineItemBinding bind(View rootView) {
        // The root view doubles as the line container.
        ConstraintLayout lineContainer = (ConstraintLayout) rootView;

        // The root cast above runs before any lookup, so a root of another type throws
        // ClassCastException before a missing child could be reported.
        int id;
        missingId: {
            id = R.id.lineIcon;
            ImageView lineIcon = rootView.findViewById(id);
            if (lineIcon == null) {
                break missingId;
            }

            id = R.id.lineName;
            TextView lineName = rootView.findViewById(id);
            if (lineName == null) {
                break missingId;
            }

            return new RecyclerViewLineItemBinding((ConstraintLayout) rootView, lineContainer,
                    lineIcon, lineName);
        }
        // id holds whichever of lineIcon or lineName was absent, and its resource name goes into
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
