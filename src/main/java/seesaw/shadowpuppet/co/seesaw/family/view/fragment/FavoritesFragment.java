/*
 * Shows a fixed empty-state screen: it inflates the shared empty-state layout and fills its image
 * and message with the no-posts-yet drawable and string, with no data loaded.
 */
package seesaw.shadowpuppet.co.seesaw.family.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;

public class FavoritesFragment extends Fragment {

    private ImageView mEmptyStateImage;
    private TextView mEmptyStateMessage;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Nullable
    @Override
    public View onCreateView
        (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.view_empty_state, container, false);
        mEmptyStateImage = (ImageView) fragmentView.findViewById(R.id.empty_state_image);
        mEmptyStateMessage = (TextView) fragmentView.findViewById(R.id.empty_state_message);
        // getActivity() is available here since onCreateView runs after the fragment is attached.
        mEmptyStateImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
            R.drawable.empty_state_journal_no_posts_yet));
        mEmptyStateMessage.setText(getString(R.string.empty_state_no_posts_yet));

        return fragmentView;
    }
}
