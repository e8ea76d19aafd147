/*
 * Builds a message page from an event id and text carried in the fragment's arguments. Both
 * buttons finish the hosting activity. The hide button first writes the id and a false flag to the
 * shared "WALLPAPER" preferences, under keys that HighLightMessageActivity defines.
 */
package mobi.zalmelin.iwp.anime.hightlightmessage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.model.HighLightEvent;

/**
 * Shows a highlight event's message. Close only ends the screen; hiding also stores the event's
 * id with "hl_enable" false, so HighLightMessageActivity does not show that event again.
 */
public class HighLightFragment extends Fragment {
    private static final String ARG_ID = "id";
    private static final String ARG_MESSAGE = "message";

    /**
     * Only the event's ID and MESSAGE are kept, in the arguments bundle, which the framework
     * restores when it recreates the fragment.
     */
    public static HighLightFragment newInstance(FragmentActivity activity, HighLightEvent event) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, event.ID);
        args.putString(ARG_MESSAGE, event.MESSAGE);
        HighLightFragment fragment = new HighLightFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hlevent_fragment, container, false);
        ((TextView) view.findViewById(R.id.hl_message)).setText(getArguments().getString(ARG_MESSAGE));
        view.findViewById(R.id.hl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.hl_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id and the flag go into one edit, so both are applied together. There is a
                // single id key, so hiding another event replaces the one stored before.
                getActivity().getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit()
                        .putString(HighLightMessageActivity.KEY_ID, getArguments().getString(ARG_ID))
                        .putBoolean(HighLightMessageActivity.KEY_ENABLE, false)
                        .apply();
                getActivity().finish();
            }
        });
        return view;
    }
}
