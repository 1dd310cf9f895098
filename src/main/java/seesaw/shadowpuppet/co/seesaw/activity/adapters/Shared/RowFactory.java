/*
 * Builds shared error, loading and all-caught-up rows for list adapters, reusing a non-null
 * convertView and inflating only when it is null.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class RowFactory {
    /**
     * Labels are set on every call so a recycled row shows the current error; a reused convertView
     * must come from the error layout.
     */
    public static View getErrorView(LayoutInflater mLayoutInflater, View convertView, NetworkAdaptor.ErrorSummary errorSummary) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.shared_error_message_row_layout, null);
        }
        final TextView title = (TextView) convertView.findViewById(R.id.title_label);
        TextView description = (TextView) convertView.findViewById(R.id.description_label);
        title.setText(errorSummary.getTitle());
        description.setText(errorSummary.getDescription());
        return convertView;
    }

    public static View getLoadingView(LayoutInflater inflater, View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shared_loading_row_layout, null);
        }
        return convertView;
    }

    public static View getAllCaughtUpView(Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot false applies the parent's layout params but leaves attaching the row
            // to the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.feed_footer_all_caught_up, parent, false);
        }
        return convertView;
    }
}
