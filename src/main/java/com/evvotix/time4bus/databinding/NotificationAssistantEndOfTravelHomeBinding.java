/*
 * Binds the notification_assistant_end_of_travel_home layout, which has a RelativeLayout root
 * holding one ImageView and title and description TextViews. Both inflate overloads end in bind,
 * which finds each child by id and returns a fully populated binding, or throws a
 * NullPointerException naming the first id it could not find.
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

public final class NotificationAssistantEndOfTravelHomeBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final ImageView imageView;

    public final TextView textViewDescription;

    public final TextView textViewTitle;

    private NotificationAssistantEndOfTravelHomeBinding(RelativeLayout rootView, ImageView imageView,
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

    public static NotificationAssistantEndOfTravelHomeBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the resulting root is neither attached nor given container
        // layout params.
        return inflate(inflater, null, false);
    }

    public static NotificationAssistantEndOfTravelHomeBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The attach argument is always false, so the parent only supplies layout params; when
        // attachToParent is true, addView below attaches the view and needs a non-null parent.
        View root = inflater.inflate(R.layout.notification_assistant_end_of_travel_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks imageView, then textViewDescription, then textViewTitle; for example, with the
     * description missing, the block exits with id set to R.id.textViewDescription and
     * textViewTitle is never looked up.
     */
    public static NotificationAssistantEndOfTravelHomeBinding bind(View rootView) {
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

            // This cast throws ClassCastException if the view passed in is not a RelativeLayout.
            return new NotificationAssistantEndOfTravelHomeBinding((RelativeLayout) rootView,
                    imageView, textViewDescription, textViewTitle);
        }
        // Only a break reaches this point; the numeric id is turned into its resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
