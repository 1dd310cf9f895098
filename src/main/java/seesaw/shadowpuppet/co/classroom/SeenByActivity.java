/*
 * Shows a list of the members passed in the launching intent as a serialized APIObjectList, one
 * row per entry of its objects through SeenByAdapter, under a toolbar with a back button and a
 * fixed title.
 */
package seesaw.shadowpuppet.co.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SeenByAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class SeenByActivity extends ToolbarBaseActivity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seen_by);

        Intent intent = getIntent();
        APIObjectList seenByMembers = null;
        // The extra is optional, so the list stays null when the launcher did not supply it.
        if (intent.hasExtra("INTENT_SEEN_BY_MEMBER_LIST")) {
            seenByMembers = (APIObjectList)
                    intent.getSerializableExtra("INTENT_SEEN_BY_MEMBER_LIST");
        }
        listView = (ListView) findViewById(R.id.seen_by_list_view);
        // Without the extra no adapter is set, and the list view shows no rows instead of failing.
        if (seenByMembers != null) {
            listView.setAdapter(new SeenByAdapter(this, seenByMembers.objects));
        }
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_seen_by_title);
    }
}
