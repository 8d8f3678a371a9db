package com.belmevex.workhour.activities.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belmevex.workhour.R;

/**
 * The app's menu. A click hands the item's number to the activity (see Callbacks).
 */
public class MasterFragment extends Fragment {
    /**
     * The numbers of the items of R.array.master_items, in order.
     */
    private static final int[] ITEMS = {1, 3, 4, 5, 6, 7, 8, 9};

    public interface Callbacks {
        void onMasterItemClicked(int type);
    }

    private Callbacks callbacks;

    /**
     * The menu is the same for every language, function right and type.
     */
    public static MasterFragment newInstance(String language, String functionRight, int type) {
        return new MasterFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (Callbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.master_items)));
        list.setOnItemClickListener((parent, view, position, id) -> callbacks.onMasterItemClicked(ITEMS[position]));
        return list;
    }
}
