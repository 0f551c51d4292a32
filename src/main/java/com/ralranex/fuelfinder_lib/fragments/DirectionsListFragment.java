/*
 * Shows a route's steps as a numbered list, followed by a final row that holds the end address.
 * setDirections must be called before the view is created, because onCreateView copies the steps
 * into a fresh adapter that numbers each row as it is added. Tapping a row reports a zero-based
 * step index to the host through mInterface, which is inherited from BaseFragment. Without
 * directions the list stays empty.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleSteps;

/**
 * Fragment used to display step by step directions from source to
 * destination
 * 
 */
public class DirectionsListFragment extends BaseFragment {
    
    private ListView mDirectionsList;
    /**
     * Set by setDirections; while it is null, onCreateView adds no rows.
     */
    private GoogleDirections mDirections;
    private DirectionsListAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directions_list_fragment, container, false);
        mAppSettings = AppSettings.newInstance(getActivity());
        mDirectionsList = (ListView) view.findViewById(R.id.list_directions);
        // A new adapter is built each time the view is created, so its counter restarts at 1 and
        // the steps are renumbered.
        mAdapter = new DirectionsListAdapter((ApplicationEntryActivity) getActivity());
        
        if (mDirections != null) {
            for (GoogleSteps step : mDirections.getSteps()) {
                mAdapter.add(step);
            }
            // add endpoint in direction format
            GoogleSteps dest = new GoogleSteps();
            // The end address goes into the html field, so getView renders it like any other step,
            // numbered one after the last step.
            dest.setHtml(mDirections.getEndAddress());
            mAdapter.add(dest);
        }
        
        mAdapter.notifyDataSetChanged();
        mDirectionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDirectionsList.setOnItemClickListener(mAdapterClickedHandler);
        mDirectionsList.setAdapter(mAdapter);
        
        return view;
    }
    
    private class DirectionsListAdapter extends ArrayAdapter<GoogleSteps> {
        
        /**
         * Number given to the next added row, starting at 1.
         */
        private int mCnt = 1;
        
        public DirectionsListAdapter(ApplicationEntryActivity context) {
            super(context, R.layout.directions_list_item);
        }
        
        @Override
        public void add(GoogleSteps object) {
            // The number is written onto the step object itself. Three steps become 1, 2 and 3,
            // and the destination row becomes 4.
            object.setNumber(mCnt++);
            super.add(object);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is created on every call, but for a recycled view it is replaced by
            // the holder stored in the view's tag.
            ViewHolder holder = new ViewHolder();
            
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.directions_list_item, parent, false);
                
                holder.pLinear = ((LinearLayout) convertView.findViewById(R.id.directions_list_layout));
                holder.pTextDirection = ((TextView) convertView.findViewById(R.id.text_direction));
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Rows alternate by their step number: odd numbers get the plain background and even
            // numbers the greyed one, so rows 1 and 3 are plain and 2 and 4 are greyed.
            if (getItem(position).getNumber() % 2 == 0) {
                holder.pLinear.setBackgroundResource(R.color.list_item_bg_greyed);
            } else {
                holder.pLinear.setBackgroundResource(R.color.list_item_bg);
            }
            
            String dist = "";
            
            if (getItem(position).getDistance() != null) {
                // The distance is appended in bold, giving text such as 2. Turn left <b> 0.3
                // km</b>.
                dist = " <b> " + getItem(position).getDistance() + "</b>";
            }
            
            holder.pTextDirection.setText(Html.fromHtml(getItem(position).getNumber() + ". " + getItem(position).getHtml() + dist));
            
            return convertView;
        }
        
        private class ViewHolder {
            private LinearLayout pLinear;
            private TextView pTextDirection;
            private int pCnt;
        }
    }
    
    private AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            mInterface.flurry("Direction_Selected_From_List");
            // Subtracting 1 turns the 1-based row number into a zero-based index: with three
            // steps, tapping row 3 passes 2 and tapping the destination row 4 passes 3.
            mInterface.onTurnByTurnSelected(mAdapter.getItem(position).getNumber() - 1);
        }
    };
    
    /**
     * Must be called before onCreateView runs, since that is the only place the steps are copied
     * into the list.
     */
    public void setDirections(GoogleDirections dir) {
        mDirections = dir;
    }
}
