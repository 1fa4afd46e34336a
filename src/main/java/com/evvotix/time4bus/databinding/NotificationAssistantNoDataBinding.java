/*
 * Binds the single TextView of the notification_assistant_no_data layout under its RelativeLayout
 * root. inflate creates the layout and passes the root to bind, which returns a binding holding
 * the text view or throws naming its id when the view is absent.
 */
package com.evvotix.time4bus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.evvotix.time4bus.R;

public final class NotificationAssistantNoDataBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView textViewNext;

    private NotificationAssistantNoDataBinding(RelativeLayout rootView, TextView textViewNext) {
        this.rootView = rootView;
        this.textViewNext = textViewNext;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Creates the view detached, with no parent to supply layout params.
     */
    public static NotificationAssistantNoDataBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static NotificationAssistantNoDataBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; a true attachToParent adds the view with
        // addView below, so parent must be non-null in that case.
        View root = inflater.inflate(R.layout.notification_assistant_no_data, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NotificationAssistantNoDataBinding bind(View rootView) {
        // With only one required view there is no labelled block: the id is resolved to its name
        // and the exception is thrown straight from the null check.
        int id = R.id.textViewNext;
        TextView textViewNext = rootView.findViewById(id);
        if (textViewNext == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // This cast throws ClassCastException if the root is not a RelativeLayout.
        return new NotificationAssistantNoDataBinding((RelativeLayout) rootView, textViewNext);
    }
}
