/*
 * Shows a grid of the people tagged in one item. The item arrives as a JSON string in the launch
 * intent and is parsed with Gson. The title changes to show the tag count, and the grid gets a
 * TaggedStudentsAdapter. If the extra is missing, an error message is shown and the grid has no
 * adapter.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.google.gson.Gson;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.TaggedStudentsAdapter;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

public class TaggedStudentsActivity
        extends PushActivity
{
    /**
     * Intent extra key whose value must be an Item serialized as JSON.
     */
    public static String ITEM_JSON_KEY = "ITEM_JSON_KEY";

    private GridView mGridView;

    private void didFinishLoadingItem(Item item)
    {
        // Only counts above one take the plural. For example, 3 gives "3 tagged students", while
        // both 1 and 0 give the singular form.
        if (item.peopleTags.objects.size() > 1) // For proper English pluralization
            setTitle(String.format("%d tagged students", item.peopleTags.objects.size()));
        else
            setTitle(String.format("%d tagged student", item.peopleTags.objects.size()));

        mGridView.setAdapter(new TaggedStudentsAdapter(this, item));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tagged_students);
        // Placeholder title; didFinishLoadingItem replaces it once the item is parsed.
        setTitle(R.string.title_activity_tagged_students);

        mGridView = (GridView) findViewById(R.id.students_grid_view);

        final Intent intent;

        intent = getIntent();
        if (intent.hasExtra(ITEM_JSON_KEY))
        {
            final String json;
            final Item item;

            json = intent.getStringExtra(ITEM_JSON_KEY);
            // The parsed item must contain peopleTags.objects, because didFinishLoadingItem reads
            // its size.
            item = new Gson().fromJson(json, Item.class);
            didFinishLoadingItem(item);
        }
        else
        {
            DialogUtils.showErrorMessage(this, "Failed to load item.");
        }
    }
}
