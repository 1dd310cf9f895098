/*
 * Shows parent requests to access a student's journal, one row per request. The status chooses
 * what appears: an Approved or Declined label in green or red, or the approve and decline buttons
 * while the request is pending. The title is assembled as HTML with the escaped parent and student
 * names, and the email sits on the line below. Both buttons carry the row data as their tag, so a
 * click can be traced back to its request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PendingParentApprovalRowData;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;

public class PendingParentApprovalsAdapter extends ArrayAdapter<PendingParentApprovalRowData> {

  private LayoutInflater mLayoutInflater;

  public PendingParentApprovalsAdapter(Context context, List<PendingParentApprovalRowData> requests) {
    super(context, 0, requests);
    mLayoutInflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    ViewHolder viewHolder;
    if (rowView == null) {
      rowView = mLayoutInflater.inflate(R.layout.peding_parent_approval_row_layout, null);

      viewHolder = new ViewHolder();
      viewHolder.titleLabel = (TextView) rowView.findViewById(R.id.title_label);
      viewHolder.subtitleLabel = (TextView) rowView.findViewById(R.id.subtitle_label);
      viewHolder.resultLabel = (TextView) rowView.findViewById(R.id.result_label);
      viewHolder.declineButton = (Button) rowView.findViewById(R.id.decline_button);
      viewHolder.approveButton = (Button) rowView.findViewById(R.id.approve_button);

      rowView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }
    viewHolder.prepareForReuse();

    PendingParentApprovalRowData rowData = getItem(position);
    // Every case sets the visibility of both buttons and the result label, so a recycled row never
    // keeps the controls of a request it showed earlier.
    switch (rowData.status) {
      case APPROVED:
        viewHolder.declineButton.setVisibility(View.GONE);
        viewHolder.approveButton.setVisibility(View.GONE);

        viewHolder.resultLabel.setVisibility(View.VISIBLE);
        viewHolder.resultLabel.setText("Approved");
        // Colors are read from resources on each bind, so the result text tracks the app's green
        // and red color values.
        viewHolder.resultLabel.setTextColor(getContext().getResources().getColor(R.color.green_color));
        break;

      case DECLINED:
        viewHolder.declineButton.setVisibility(View.GONE);
        viewHolder.approveButton.setVisibility(View.GONE);

        viewHolder.resultLabel.setVisibility(View.VISIBLE);
        viewHolder.resultLabel.setText("Declined");
        viewHolder.resultLabel.setTextColor(getContext().getResources().getColor(R.color.red_color));
        break;

      case PENDING:
        viewHolder.declineButton.setVisibility(View.VISIBLE);
        viewHolder.approveButton.setVisibility(View.VISIBLE);
        viewHolder.resultLabel.setVisibility(View.GONE);
        break;
    }

    ParentApprovalRequest request = rowData.request;
    // Names are escaped so that user-entered markup is shown as text
    String title = String.format("<b>%s</b> wants to access <b>%s</b>'s journal.",
        TextUtils.htmlEncode(String.valueOf(request.parent.getDisplayName())),
        TextUtils.htmlEncode(String.valueOf(request.student.getDisplayName())));
    // Only the template's own <b> tags render. An encoded name such as Ann<i> arrives as
    // Ann&lt;i&gt; and shows literally.
    viewHolder.titleLabel.setText(Html.fromHtml(title));
    // The subtitle is plain text and not parsed as HTML, so the email needs no escaping here.
    viewHolder.subtitleLabel.setText(String.format("Parent Email: %s", request.parent.email));

    // The same row data goes on both buttons, so one handler can read the request and its status
    // from whichever button was pressed.
    viewHolder.approveButton.setTag(rowData);
    viewHolder.declineButton.setTag(rowData);

    return rowView;
  }

  static class ViewHolder {
    TextView titleLabel;
    TextView subtitleLabel;
    TextView resultLabel;
    Button declineButton;
    Button approveButton;

    public void prepareForReuse() {

    }
  }

}
