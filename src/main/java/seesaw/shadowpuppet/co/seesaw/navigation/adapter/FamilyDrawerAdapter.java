/*
 * Builds the family drawer list. Position 0 is an add-child row, and each later position is a text
 * row whose string comes from the items list at that same position, with no offset.
 * getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills in the text and attaches click handlers. The add-child row launches the
 * barcode scanner for result, while text rows open account settings based on which localized
 * string they hold.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;

/**
 * Manages the RecyclerView items for the Family Drawer menu.
 */
public class FamilyDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String LOG_TAG = "FamilyDrawerAdapter";
    /**
     * View type for position 0, the add-child row.
     */
    private static final int ADD_CHILD = 1;
    /**
     * View type for every position after 0, each of which is a text row.
     */
    private static final int DRAWER_ITEM = 2;

    /**
     * Drawer entries. Index 0 belongs to the add-child row and is only checked for null; later
     * entries are shown as row text.
     */
    private List<String> mItems;

    public FamilyDrawerAdapter(List<String> items)
    {
        mItems = items;
    }

    /**
     * Launches the barcode scanner with a new CreateParentAccountWrapper flagged for add-child
     * mode, under the extra key "CreateParentAccountWrapperKey". It is started for result with
     * REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT, so the context must be the hosting Activity, which
     * receives the outcome. A null entry leaves the row without a click handler.
     */
    private void configureViewHolderAddChild(AddChildViewHolder holder, int pos)
    {
        String item = mItems.get(pos);
        final Context context = holder.itemView.getContext();

        if(item != null) {
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, CreateParentAccountBarcodeScannerActivity.class);
                CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
                wrapper.mIsInAddChildMode = true;
                intent.putExtra( "CreateParentAccountWrapperKey", wrapper );
                ((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT);
            });
        }
    }

    /**
     * The click handler compares the row text with the localized account_settings and
     * notification_settings strings. An entry that matches neither is shown but does nothing when
     * tapped. Both matches open AccountSettingsActivity; the notification entry also adds the
     * SCROLL_TO_NOTIFICATIONS_SETTINGS flag.
     */
    private void configureViewHolderTextItem(TextViewHolder holder, int pos)
    {
        final String item = mItems.get(pos);
        final Context context = holder.itemView.getContext();

        if(item != null) {
            holder.setText(item);

            holder.itemView.setOnClickListener(v -> {
                if(item.equals(context.getString(R.string.account_settings))) {
                    context.startActivity(new Intent(context, AccountSettingsActivity.class));
                } else if(item.equals(context.getString(R.string.notification_settings))) {
                    Intent intent = new Intent(context, AccountSettingsActivity.class);
                    intent.putExtra( "SCROLL_TO_NOTIFICATIONS_SETTINGS", true );
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        switch (holder.getItemViewType()) {
            case DRAWER_ITEM:
                // The adapter position is used directly as the list index, so item 0 never appears
                // as row text.
                configureViewHolderTextItem((TextViewHolder) holder, position);
                break;
            case ADD_CHILD:
                configureViewHolderAddChild((AddChildViewHolder) holder, position);
                break;
            default:
                // Reached only for a negative position, where getItemViewType returns -1.
                Log.e(LOG_TAG, "Item ViewType not found");
                throw new RuntimeException("FamilyDrawerAdapter RecyclerView Item ViewType not found.");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v;
        // Every case either assigns this or throws, so null is never returned.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch( viewType ) {
            case DRAWER_ITEM:
                v = inflater.inflate(R.layout.listrow_text_drawer_item, parent, false);
                viewHolder = new TextViewHolder(v);
                break;
            case ADD_CHILD:
                v = inflater.inflate(R.layout.listrow_add_child, parent, false);
                viewHolder = new AddChildViewHolder(v);
                break;
            default:
                Log.e(LOG_TAG, "Item ViewType not found");
                throw new RuntimeException("FamilyDrawerAdapter RecyclerView Item ViewType not found.");
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position)
    {
        // 0 maps to the add-child row and any positive position to a text row. A negative position
        // yields -1, which both the create and bind methods reject with a RuntimeException.
        if(position == 0) {
            return ADD_CHILD;
        } else if(position > 0) {
            return DRAWER_ITEM;
        }

        return -1;
    }


    public static class AddChildViewHolder extends RecyclerView.ViewHolder
    {
        public AddChildViewHolder(View v)
        {
            super( v );
        }
    }


    /**
     * Text row whose label is looked up once by id in the constructor.
     */
    public static class TextViewHolder extends RecyclerView.ViewHolder
    {
        private TextView label;

        public TextViewHolder(View v)
        {
            super(v);

            label = (TextView) v.findViewById(R.id.listrow_text_drawer_item);
        }

        public void setText(String text)
        {
            label.setText(text);
        }
    }
}
