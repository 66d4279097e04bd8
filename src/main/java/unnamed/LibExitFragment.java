/*
 * Fragment that shows a list of strings in a vertical RecyclerView, with ExitListAdapter given
 * both the ordered items and a string-to-string map. newInstance stores both in the arguments
 * bundle and also passes them to the constructor. onCreateView reloads them from the arguments
 * when the items key is present, so a fragment recreated through the no-argument constructor still
 * has its data. The map it ends up with is also written to the static ExitSharedState.itemMap,
 * where other code can read it.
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
 * Lists items in a vertical RecyclerView through ExitListAdapter.
 */
public class LibExitFragment extends Fragment {


	HashMap<String,String> itemMap = new HashMap<>();
	ArrayList<String> items = new ArrayList<>();
	RecyclerView recyclerView;
	ExitListAdapter adapter;




	/**
	 * The framework uses this constructor when it recreates the fragment. Such an instance reads
	 * items and itemMap back from the arguments bundle that newInstance filled.
	 */
	public LibExitFragment() {

	}

	@SuppressLint("ValidFragment")
	public LibExitFragment(final HashMap<String,String> itemMap, final ArrayList<String> items) {
		this.itemMap = itemMap;
		this.items = items;
	}

	public static LibExitFragment newInstance(final HashMap<String,String> itemMap, final ArrayList<String> items) {
		final Bundle args = new Bundle();
		args.putSerializable("itemMap", itemMap);
		args.putStringArrayList("items", items);
		final LibExitFragment fragment = new LibExitFragment(itemMap,items);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments override the constructor values. Without arguments, a fragment built with the
		// two-argument constructor keeps its fields, and a default one keeps its empty
		// collections.
		if (getArguments() != null && getArguments().containsKey("items")) {
			itemMap = (HashMap<String, String>) getArguments().getSerializable("itemMap");
			items = getArguments().getStringArrayList("items");
		}
		View exitView = inflater.inflate(R.layout.lib_exit_fargment_home, container, false);
		recyclerView = (RecyclerView) exitView.findViewById(R.id.recycler_view);
		adapter = new ExitListAdapter(getActivity(),items,itemMap);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adapter);

		ExitSharedState.itemMap = itemMap;


		return exitView;
	}
}
