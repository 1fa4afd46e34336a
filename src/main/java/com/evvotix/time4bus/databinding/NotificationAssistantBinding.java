/*
 * Holds typed references to the views of the notification_assistant layout: two ImageViews and six
 * TextViews under a RelativeLayout root. Either inflate overload builds the layout and hands its
 * root to bind, and bind can also be called directly on an already inflated view. bind looks up
 * each child by id in a fixed order and stops at the first one that is absent, so a binding object
 * exists only when all eight views were found. Every field is final and set once in the private
 * constructor, so callers can read them without null checks.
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

/**
 * Implements ViewBinding so that generic code can get the root through getRoot without knowing the
 * layout.
 */
public final class NotificationAssistantBinding implements ViewBinding {
    /**
     * Root of the inflated tree; kept private and exposed through getRoot with its concrete
     * RelativeLayout type.
     */
    private final RelativeLayout rootView;

    public final ImageView imageViewNextStop;

    public final ImageView imageViewStopB;

    public final TextView textViewLocation;

    public final TextView textViewNext;

    public final TextView textViewNextStop;

    public final TextView textViewNextStopStatus;

    public final TextView textViewStopTarget;

    public final TextView textViewTargetTime;

    private NotificationAssistantBinding(RelativeLayout rootView, ImageView imageViewNextStop,
            ImageView imageViewStopB, TextView textViewLocation, TextView textViewNext,
            TextView textViewNextStop, TextView textViewNextStopStatus,
            TextView textViewStopTarget, TextView textViewTargetTime) {
        this.rootView = rootView;
        this.imageViewNextStop = imageViewNextStop;
        this.imageViewStopB = imageViewStopB;
        this.textViewLocation = textViewLocation;
        this.textViewNext = textViewNext;
        this.textViewNextStop = textViewNextStop;
        this.textViewNextStopStatus = textViewNextStopStatus;
        this.textViewStopTarget = textViewStopTarget;
        this.textViewTargetTime = textViewTargetTime;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static NotificationAssistantBinding inflate(LayoutInflater inflater) {
        // Passes no parent and false, so the view is created detached and gets no layout params
        // from a container.
        return inflate(inflater, null, false);
    }

    public static NotificationAssistantBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent is given only so the inflater can build matching layout params; attaching is
        // always false here and is done by hand below, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.notification_assistant, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order: if, say, textViewNext is absent, id holds R.id.textViewNext when
     * the block is left, and the three later views are never searched.
     */
    public static NotificationAssistantBinding bind(View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.imageViewNextStop;
            ImageView imageViewNextStop = rootView.findViewById(id);
            if (imageViewNextStop == null) {
                break missingId;
            }

            id = R.id.imageViewStopB;
            ImageView imageViewStopB = rootView.findViewById(id);
            if (imageViewStopB == null) {
                break missingId;
            }

            id = R.id.textViewLocation;
            TextView textViewLocation = rootView.findViewById(id);
            if (textViewLocation == null) {
                break missingId;
            }

            id = R.id.textViewNext;
            TextView textViewNext = rootView.findViewById(id);
            if (textViewNext == null) {
                break missingId;
            }

            id = R.id.textViewNextStop;
            TextView textViewNextStop = rootView.findViewById(id);
            if (textViewNextStop == null) {
                break missingId;
            }

            id = R.id.textViewNextStopStatus;
            TextView textViewNextStopStatus = rootView.findViewById(id);
            if (textViewNextStopStatus == null) {
                break missingId;
            }

            id = R.id.textViewStopTarget;
            TextView textViewStopTarget = rootView.findViewById(id);
            if (textViewStopTarget == null) {
                break missingId;
            }

            id = R.id.textViewTargetTime;
            TextView textViewTargetTime = rootView.findViewById(id);
            if (textViewTargetTime == null) {
                break missingId;
            }

            // This cast throws ClassCastException if the root passed in is not a RelativeLayout,
            // even when every child was found.
            return new NotificationAssistantBinding((RelativeLayout) rootView, imageViewNextStop,
                    imageViewStopB, textViewLocation, textViewNext, textViewNextStop,
                    textViewNextStopStatus, textViewStopTarget, textViewTargetTime);
        }
        // Reached only through a break; getResourceName turns the numeric id into its resource
        // name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
