/*
 * Shows a vertical list of string items in a RecyclerView through ExitListAdapter, passing a label
 * map to the adapter alongside. onCreateView reads the items and labels from the arguments, builds
 * the adapter and layout manager, then publishes the labels to ExitSharedState.labels.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalletor.timelockphotos.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data arrives through newInstance, which also keeps it in the arguments bundle, so a fragment the
 * system re-creates with the no-argument constructor reads the same labels and items back.
 */
public class ExitFragment extends Fragment {
    HashMap<String, String> labels = new HashMap<String, String>();
    ArrayList<String> items  = new ArrayList<String>();

    RecyclerView recyclerView;
    ExitListAdapter adapter;

    public ExitFragment() {
    }

    @SuppressLint("ValidFragment")
    public ExitFragment(HashMap<String, String> labels, ArrayList<String> data) {
        this.labels = labels;
        this.items = data;
    }

    public static ExitFragment newInstance(HashMap<String, String> labels, ArrayList<String> data) {
        Bundle args = new Bundle();
        args.putSerializable("labels", labels);
        args.putStringArrayList("items", data);
        ExitFragment fragment = new ExitFragment(labels, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the "items" key is checked; without arguments the constructor values, or the empty
        // defaults for the no-argument constructor, are used.
        if (getArguments() != null && getArguments().containsKey("items")) {
            labels = (HashMap<String, String>) getArguments().getSerializable("labels");
            items = getArguments().getStringArrayList("items");
        }
        View v = inflater.inflate(R.layout.lib_exit_fargment_home, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        adapter = new ExitListAdapter(getActivity(), items, labels);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(adapter);
        // Set on each view creation, so the static field holds the labels of the most recently
        // created view.
        ExitSharedState.labels = labels;
        return v;
    }
}
