/*
 * Renders a list of people, each with a name, a comma-joined list of the classes they attend, a
 * profile picture and a delete button, and lets callers drop a person's rows from the backing
 * list. getView reads a row wrapper and builds a view only for ITEM rows. It hands the Person to
 * getPersonView, which recycles rows through a ViewHolder stored in the view's tag. The row list
 * is the one passed to the constructor, so removeChild edits that same list.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.common.base.Joiner;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ListRowData;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class RemoveChildrenAdapter extends BaseAdapter {

    /**
     * Backing rows, held by reference; removeChild edits this list in place, so the caller's list
     * changes too.
     */
    private List<ListRowData<Person>> mRows;
    private LayoutInflater mLayoutInflater;
    /**
     * Rounded profile-picture display settings, built once in the constructor and reused for every
     * row's image load.
     */
    private DisplayImageOptions mProfilePicOptions;

    public RemoveChildrenAdapter(Context context, List<ListRowData<Person>> rows) {
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
        mRows = rows;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
     * the row view's tag.
     */
    static class ViewHolder {
        TextView nameTextView;
        TextView descriptionTextView;
        Button deleteButton;
        ImageView imageView;

        /**
         * Cancels any image load still pending for this ImageView, so a slow download started for
         * an earlier person cannot land on the row after it is reused.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }
    }

    private View getPersonView(View convertView, final Person person) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.remove_children_row_layout, null);
            viewHolder = new ViewHolder();

            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name_label);
            viewHolder.descriptionTextView = (TextView) convertView
                    .findViewById(R.id.description_label);
            viewHolder.deleteButton = (Button) convertView.findViewById(R.id.delete_button);
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.profile_pic_image_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Runs for fresh and recycled rows alike, and always before the new image request further
        // down is made.
        viewHolder.prepareForReuse();

        viewHolder.nameTextView.setText(person.getDisplayName());

        // Set the description label
        // Take list of classes and map to names.
        List<String> classNames = Lists.transform(person.getSortedAttendClassList(),
                new Function<MCClass, String>() {
                    @Override
                    public String apply(MCClass input) {
                        return input.name;
                    }
                });

        // Lists.transform returns a lazy view, so the name mapping runs when size and the join
        // read it. For classes named Art and Math the label shows "Art, Math". With no classes the
        // label is set to GONE, so no empty line is left.
        if (classNames.size() > 0) {
            String joinedClassNames = Joiner.on(", ").join(classNames);
            viewHolder.descriptionTextView.setText(joinedClassNames);
            viewHolder.descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.descriptionTextView.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView,
                mProfilePicOptions);

        // The delete button carries the Person it was last bound for, and the value is replaced
        // each time the row is rebound, so a click on it can tell which person the row shows.
        viewHolder.deleteButton.setTag(person);

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts every row wrapper, whatever its type.
        return mRows.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRowData<Person> rowData = getItem(position);
        // Only ITEM rows get a view here; any other row type yields null.
        switch (rowData.type) {
            case ITEM:
                return getPersonView(convertView, rowData.item);
            default:
                return null;
        }
    }

    @Override
    public ListRowData<Person> getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when rows before it are removed.
        return position;
    }

    /**
     * Removes every ITEM row whose person equals the argument, duplicates included, and keeps rows
     * of other types. It only changes the list and sends no change notification to the list view
     * itself.
     */
    public void removeChild(final Person person) {
        Iterables.removeIf(mRows, new Predicate<ListRowData<Person>>() {
            @Override
            public boolean apply(ListRowData<Person> input) {
                if (input.type != ListRowData.Type.ITEM) {
                    return false;
                } else if (input.item.equals(person)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

}
