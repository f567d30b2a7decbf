/*
 * Shows a fixed-size vertical list filled by ADGangstaAdapter and reports each opening of the
 * screen as a content-view event. onCreateView starts the crash and analytics kit first if it
 * isn't running yet, so the logging call that follows has an initialized kit, then inflates the
 * layout, wires the RecyclerView and returns the view.
 */
package ru.elrelix.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import ru.elrelix.app.R;
import ru.elrelix.app.adapter.ADGangstaAdapter;

public class ADGangsta extends Fragment{
    // ================== Recycle View ==========================================
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fabric.with is skipped when an earlier screen already initialized the kit, so opening
        // this fragment again does not start it a second time.
        if (!Fabric.isInitialized()) {
            Fabric.with(getActivity(), new Crashlytics());
        }
        // The custom attribute key names this screen, so its opens can be told apart from other
        // screens' events.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putCustomAttribute("ADGangsta", "open"));
        View v = inflater.inflate(R.layout.fragment_adgangsta, container, false);

        // ================== Layout ================================================================
        // List View
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // ============ Data ========================================================================
        ADGangstaAdapter adapter = new ADGangstaAdapter(getActivity());
        // Vertical and not reversed, so the adapter's first item appears at the top.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(adapter);

        return v;
    }
}
