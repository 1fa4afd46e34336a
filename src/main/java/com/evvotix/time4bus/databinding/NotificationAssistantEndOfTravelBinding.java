/*
 * Binds the three views of the notification_assistant_end_of_travel layout, an ImageView plus
 * title and description TextViews, under a RelativeLayout root. inflate builds the layout and
 * forwards its root to bind, which searches each child by id and either returns a binding with all
 * three set or throws naming the first missing id.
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

public final class NotificationAssistantEndOfTravelBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final ImageView imageView;

    public final TextView textViewDescription;

    public final TextView textViewTitle;

    private NotificationAssistantEndOfTravelBinding(RelativeLayout rootView, ImageView imageView,
            TextView textViewDescription, TextView textViewTitle) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.textViewDescription = textViewDescription;
        this.textViewTitle = textViewTitle;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static NotificationAssistantEndOfTravelBinding inflate(LayoutInflater inflater) {
        // A null parent and a false flag create the view detached and without parent layout
        // params.
        return inflate(inflater, null, false);
    }

    public static NotificationAssistantEndOfTravelBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view; addView below does that, and it needs a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.notification_assistant_end_of_travel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The search order is imageView, textViewDescription, textViewTitle; if several are absent,
     * only the first one is reported.
     */
    public static NotificationAssistantEndOfTravelBinding bind(View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.imageView;
            ImageView imageView = rootView.findViewById(id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.textViewDescription;
            TextView textViewDescription = rootView.findViewById(id);
            if (textViewDescription == null) {
                break missingId;
            }

            id = R.id.textViewTitle;
            TextView textViewTitle = rootView.findViewById(id);
            if (textViewTitle == null) {
                break missingId;
            }

            // The root must be a RelativeLayout, or this cast throws ClassCastException after all
            // lookups succeed.
            return new NotificationAssistantEndOfTravelBinding((RelativeLayout) rootView, imageView,
                    textViewDescription, textViewTitle);
        }
        // id still holds the id of the lookup that failed, so its resource name identifies the
        // missing view in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
