/*
 * Binds the stop_departures_list_item_widget layout: departure hour and line TextViews, an overlay
 * RelativeLayout and a vehicle ImageView, with the RelativeLayout root also exposed as
 * listitemBackground. inflate creates the layout and calls bind, which looks up departureHour,
 * line, listitem_overlay and vehicleImageView in that order and throws naming the first id it
 * cannot find.
 */
package com.evvotix.time4bus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.evvotix.time4bus.R;

public final class StopDeparturesListItemWidgetBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView departureHour;

    public final TextView line;

    /**
     * The same object as rootView; bind takes it from the root instead of a lookup, so it is never
     * reported missing.
     */
    public final RelativeLayout listitemBackground;

    /**
     * Found by the id listitem_overlay; the field name drops the underscore.
     */
    public final RelativeLayout listitemOverlay;

    public final ImageView vehicleImageView;

    private StopDeparturesListItemWidgetBinding(RelativeLayout rootView, TextView departureHour,
            TextView line, RelativeLayout listitemBackground, RelativeLayout listitemOverlay,
            ImageView vehicleImageView) {
        this.rootView = rootView;
        this.departureHour = departureHour;
        this.line = line;
        this.listitemBackground = listitemBackground;
        this.listitemOverlay = listitemOverlay;
        this.vehicleImageView = vehicleImageView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static StopDeparturesListItemWidgetBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the row is detached and has no container layout params.
        return inflate(inflater, null, false);
    }

    public static StopDeparturesListItemWidgetBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params; a true attachToParent attaches the view with
        // addView below and needs a non-null parent.
        View root = inflater.inflate(R.layout.stop_departures_list_item_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static StopDeparturesListItemWidgetBinding bind(View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.departureHour;
            TextView departureHour = rootView.findViewById(id);
            if (departureHour == null) {
                break missingId;
            }

            id = R.id.line;
            TextView line = rootView.findViewById(id);
            if (line == null) {
                break missingId;
            }

            // This cast sits between the lookups, so a root that is not a RelativeLayout throws
            // ClassCastException only after departureHour and line were both found; if either is
            // missing, the missing-view error comes first.
            RelativeLayout listitemBackground = (RelativeLayout) rootView;

            id = R.id.listitem_overlay;
            RelativeLayout listitemOverlay = rootView.findViewById(id);
            if (listitemOverlay == null) {
                break missingId;
            }

            id = R.id.vehicleImageView;
            ImageView vehicleImageView = rootView.findViewById(id);
            if (vehicleImageView == null) {
                break missingId;
            }

            // By this point every child is non-null, and listitemBackground and rootView refer to
            // the same view.
            return new StopDeparturesListItemWidgetBinding((RelativeLayout) rootView, departureHour,
                    line, listitemBackground, listitemOverlay, vehicleImageView);
        }
        // For example, if vehicleImageView is absent, id still holds R.id.vehicleImageView here,
        // and its resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
