/*
 * Shows a list of fuel stations given through setStations, binding each one to a row with its
 * name, distance, address, phone, favorite marker, brand logo and filter icons. When the view is
 * created, the stations are sent with mOrigin and the chosen unit to ApiHandler.getDistance. A
 * successful callback replaces mStations, and recreateAdapter rebuilds the rows from stations with
 * a positive id, sorted by Station.StationComparator. setStations, setOrigin and
 * setFiltersListItems feed onCreateView and getView, so they belong before the view is built. A
 * tapped row goes to mInterface.onStationListSelected, and onCreateAnimation picks its animations
 * from the value given to setNextFragment.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.interfaces.GetDistanceCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The Class StationsListFragment.
 */
public class StationsListFragment extends BaseFragment {
    /**
     * Set by setNextFragment and read by onCreateAnimation, which resets it to MAP after every
     * enter animation.
     */
    private NextFragment mNextFragment;
    /**
     * Full station list as last set by setStations or returned by the distance callback; it may
     * hold stations with an id of zero or less, which the adapter skips.
     */
    private ArrayList<Station> mStations;

    private ListView mStationList;
    private StationsListAdapter mAdapter;
    private ArrayList<FiltersListItem> mFilters;
    /**
     * Point that distances are measured from; setOrigin ignores null, so the earlier value is
     * kept.
     */
    private LatLng mOrigin;
    /**
     * mIsFavorites and mIsList are set together by setFavorite and setListNormal, which leave them
     * opposite; both are false until one of those runs.
     */
    private boolean mIsFavorites;
    private boolean mIsList;
    /**
     * Notifies the interface when a station list item is selected.
     */
    private android.widget.AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener() {
        @SuppressWarnings("rawtypes")
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Mark the pressed item as selected
            view.setSelected(true);
            // Redraws the rows so the selected state of the pressed view is shown.
            mAdapter.notifyDataSetChanged();
            // The position indexes the adapter's filtered and sorted rows, not mStations, so it
            // matches the row the user sees.
            mInterface.onStationListSelected(mAdapter.getItem(position));
        }
    };
    /**
     * One-shot flag read by onCreateAnimation: an enter with SELF while it is true plays the empty
     * animation and clears it.
     */
    private boolean mIsBehind;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stations_list_fragment,
                container, false);
        // Settings are loaded here because getDistance reads the unit choice from them.
        mAppSettings = AppSettings.newInstance(getActivity());
        mStationList = (ListView) view.findViewById(R.id.list_stations);
        mStationList.setVisibility(View.VISIBLE);
        mAdapter = new StationsListAdapter((ApplicationEntryActivity) getActivity());
        if (mStations != null && !mStations.isEmpty()) {
            // Requests distances for the list; a successful callback swaps in the returned list
            // and rebuilds the rows through recreateAdapter.
            getDistance(mStations);
            // Stations with an id of zero or less are left out, here and in recreateAdapter.
            for (Station s : mStations) {
                if (s.getId() > 0) {
                    mAdapter.add(s);
                }
            }
            // The adapter's sort override uses Station.StationComparator whatever comparator is
            // passed.
            mAdapter.sort(Station.StationComparator);
        }
        mAdapter.notifyDataSetChanged();
        // Single choice mode lets only one row at a time be checked.
        mStationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mStationList.setOnItemClickListener(mAdapterClickedHandler);
        mStationList.setAdapter(mAdapter);
        return view;
    }

    /**
     * Re-sorts and redraws the current rows; does nothing until onCreateView has built the
     * adapter.
     */
    public void notifyUpdate() {
        if (mAdapter != null) {
            mAdapter.sort(Station.StationComparator);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the adapter and refills it from mStations with the same positive-id rule as
     * onCreateView, then sorts through notifyUpdate. It does nothing before the adapter exists,
     * and a null mStations leaves the list empty.
     */
    public void recreateAdapter() {
        if (mAdapter != null) {
            mAdapter.clear();
            if (mStations != null) {
                for (Station station : mStations) {
                    if (station.getId() > 0) {
                        mAdapter.add(station);
                    }
                }
            }
            notifyUpdate();
        }
    }

    /**
     * Stores the list reference; it is read only when the view is created or recreateAdapter runs.
     */
    public void setStations(ArrayList<Station> mStations) {
        this.mStations = mStations;

    }

    public void setOrigin(LatLng latLng) {
        if (latLng != null) {
            mOrigin = latLng;
        }
    }

    /**
     * Builds the request from the url_distance string resource, a unit label and mOrigin. For
     * example, IMPERIAL gives "mi" and any other unit gives "km". It calls getActivity, so it
     * needs the fragment to be attached.
     */
    private void getDistance(ArrayList<Station> stations) {

        final String serviceRoot = getActivity().getResources().getString(
                R.string.url_distance);
        String units = mAppSettings.getUnits().compareTo(Constants.Units.IMPERIAL) == 0 ? "mi"
                : "km";
        ApiHandler.getDistance(serviceRoot, units, mOrigin,
                stations, getActivity(), new GetDistanceCallback() {
                    @Override
                    public void success(ArrayList<Station> stations) {
                        // A null result is ignored, so the rows added in onCreateView stay as they
                        // are.
                        if (stations != null) {
                            mStations = stations;
                            recreateAdapter();
                        }
                    }

                    // On failure nothing changes; the rows keep the stations as they were first
                    // added.
                    @Override
                    public void fail() {
                    }
                });
    }

    /**
     * Marks that the next SELF enter animation should play the empty animation.
     */
    public void setBehind(boolean isBelind) {
        this.mIsBehind = isBelind;
    }

    public boolean isBehind() {
        return mIsBehind;
    }

    /**
     * The Enum NextFragment.
     */
    public static enum NextFragment {

        /** The next fragment is the details frame. */
        DETAILS,
        /** The next fragment is the infront. */
        SELF,
        /** The next fragment is the map fragment. */
        MAP
    }

    /**
     * Sets the next fragment.
     *
     * @param newFrag
     *            the new next fragment
     */
    public void setNextFragment(NextFragment newFrag) {
        mNextFragment = newFrag;
    }

    /**
     * Enter: DETAILS, SELF while not behind, or no choice slide in from the right; SELF while
     * behind and MAP play nothing. Exit: DETAILS and SELF slide out right, MAP slides out left and
     * no choice uses slide_in_left_overshoot. Every exit except DETAILS accelerates. Example:
     * setNextFragment(SELF) and setBehind(true), then enter gives the empty animation, clears the
     * flag and sets MAP, so a later exit slides out left with acceleration.
     */
    @Override
    @SuppressLint("NewApi")
    public Animation onCreateAnimation(int transit, final boolean enter,
            int nextAnim) {
        Animation anim = null;
        if (enter) {
            if (mNextFragment == NextFragment.DETAILS)
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_in_right_overshoot);
            else if (mNextFragment == NextFragment.SELF) {
                if (isBehind()) {
                    anim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.nothing);
                    setBehind(false);
                } else
                    anim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_in_right_overshoot);
            }
            else if (mNextFragment == NextFragment.MAP)
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.nothing);
            else
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_in_right_overshoot);
            // The reset makes MAP the default for the next transition when setNextFragment is not
            // called again.
            mNextFragment = NextFragment.MAP;
        } else {
            if (mNextFragment == NextFragment.DETAILS)
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_out_right_overshoot);
            else if (mNextFragment == NextFragment.SELF)
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_out_right_overshoot);
            else if (mNextFragment == NextFragment.MAP)
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_out_left_overshoot);
            else
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_in_left_overshoot);
            if (mNextFragment != NextFragment.DETAILS)
                anim.setInterpolator(new AccelerateInterpolator());


        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Catalog that getView matches station filter ids against; each match contributes its selected
     * bitmap as an icon.
     */
    public void setFiltersListItems(ArrayList<FiltersListItem> filtersListItems) {
        mFilters = filtersListItems;
    }

    /**
     * The Class StationsListAdapter.
     */
    private class StationsListAdapter extends ArrayAdapter<Station> {

        
        /** The m context. */
        private Context mContext;

        
        /**
         * True until the first row with a filter list is bound; that binding captures the baseline
         * height and bottom padding.
         */
        private boolean mFirstTimeHeight;
        /**
         * Baseline bottom padding that every sized row is reset to, plus 100 for the last row.
         */
        private int mPaddingBottom;
        /**
         * Baseline row height from the row's layout params, used in the same way as
         * mPaddingBottom.
         */
        private int mHeight;

        /**
         * Instantiates a new stations list adapter.
         *
         * @param acctivity
         *            the hosting activity
         */
        public StationsListAdapter(ApplicationEntryActivity acctivity) {
            super(acctivity, R.layout.station_list_item);
            mContext = acctivity;
            mFirstTimeHeight = true;
        }

        /**
         * Prepare and return a view that we're going to render in the listView
         * of stations.
         *
         * @param position
         *            is the index of the station in the list.
         * @param convertView
         *            the existing view to reuse, if any
         * @return the row view with the station's info and components.
         * 
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            // A fresh holder is used only for a newly inflated row; a recycled row swaps it for
            // the one stored in its tag.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.station_list_item,
                        parent, false);

                holder.pTextName = (TextView) convertView
                        .findViewById(R.id.text_station_name);
                holder.pTextDist = (TextView) convertView
                        .findViewById(R.id.text_distance);
                holder.pTextAddress = (TextView) convertView
                        .findViewById(R.id.text_station_address);

                holder.pTextPhone = (TextView) convertView
                        .findViewById(R.id.text_station_phone);
                holder.pLayoutFilters = (LinearLayout) convertView
                        .findViewById(R.id.layout_filters_row);
                holder.pFavorites = (ImageView) convertView
                        .findViewById(R.id.image_favorite);
                holder.pImageLogo = (ImageView) convertView
                        .findViewById(R.id.image_station_item);

                // The tag keeps the holder with the view, so later reuse skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Text fields holding the literal string "null", in any letter case, or nothing at all
            // are shown as empty, so a recycled row keeps none of its previous text.
            String sNull = "null";
            String nullMsg = "";
            // Example: a description "NULL" or a null description shows as empty, while "Main St"
            // is shown as is.
            if (getItem(position).getDesc() != null){
                holder.pTextName.setText(getItem(position).getDesc().compareToIgnoreCase(sNull)!=0?getItem(position).getDesc():nullMsg);
            } else {
                holder.pTextName.setText(nullMsg);
            }
            if (getItem(position).getDistance() != null){
                holder.pTextDist.setText(getItem(position).getDistance().compareToIgnoreCase(sNull)!=0?getItem(position).getDistance():nullMsg);
            } else {
                holder.pTextDist.setText(nullMsg);
            }
            if (getItem(position).getAddress() != null) {
                holder.pTextAddress.setText(getItem(position).getAddress().compareToIgnoreCase(sNull)!=0?getItem(position).getAddress():nullMsg);
            } else {
                holder.pTextAddress.setText(nullMsg);
            }
            if (getItem(position).getPhone() != null) {
                holder.pTextPhone.setText(getItem(position).getPhone().compareToIgnoreCase(sNull)!=0?getItem(position).getPhone():nullMsg);
            } else {
                holder.pTextPhone.setText(nullMsg);
            }
            // So all the list items line up
            holder.pTextDist.setIncludeFontPadding(false);

            // Show the favorite marker if this station is a favorite
            if (getItem(position).isFavorite()) {
                holder.pFavorites.setVisibility(View.VISIBLE);
            } else {
                holder.pFavorites.setVisibility(View.GONE);
            }
            // A brand that matches none of these strings shows no logo.
            holder.pImageLogo.setImageDrawable(null);
            // The brand is compared ignoring case with localized string resources, and the first
            // match picks the drawable.
            if (getItem(position).getBrand() != null) {
                if (getItem(position).getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_exxon)) == 0) {
                    holder.pImageLogo.setImageResource(R.drawable.ic_exxon);
                } else if (getItem(position).getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_esso)) == 0) {
                    holder.pImageLogo.setImageResource(R.drawable.ic_esso);
                } else if (getItem(position).getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_mobil)) == 0) {
                    holder.pImageLogo.setImageResource(R.drawable.ic_mobil);
                } else if (getItem(position).getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_feoso)) == 0) {
                    holder.pImageLogo.setImageResource(R.drawable.ic_feoso);
                } else if (getItem(position).getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_Mobilcard)) == 0) {
                    holder.pImageLogo
                            .setImageResource(R.drawable.ic_mobilecard);
                }
            }
            // Icons from the row's previous station are cleared before this station's icons are
            // added.
            holder.pLayoutFilters.removeAllViews();
            // The duplicate removal below acts on this list itself.
            ArrayList<Integer> stationFilters = getItem(position).getFilters();
            if (stationFilters != null){
                // Counts entries equal to 341 or 342. Examples: [341, 342, 5] gives a count of 2,
                // and 341 is removed to leave [342, 5]. [341, 341] also gives 2 and loses both
                // entries. [341] alone gives 1 and is kept.
                Integer plentiCount = 0;
                // work around for duplicate plenti ids displaying on the list
                for (int i = 0; i < stationFilters.size(); i++){
                    if (stationFilters.get(i) == 341 || stationFilters.get(i) == 342){
                        plentiCount++;
                        Logg.e("plenti array checker: " + stationFilters.get(i) + ", count: " + plentiCount);
                    }
                }
                if (plentiCount > 1){
                    for (int i = 0; i < stationFilters.size(); i++){
                        if (stationFilters.get(i) == 341){
                            // Removing shifts the next element into index i, which is looked at
                            // again.
                            stationFilters.remove(i);
                            i--;
                        }
                        Logg.e("plenti array checker--removing 341");
                    }
                }
                //go through each filter, see if the filter is equal to the current filter in the array
                //if so, let's add it to our current filter/station listing
                for (Integer filterId : stationFilters) {
                    // Linear search per id: the first catalog item with an equal id adds one icon
                    // and ends the search, and ids with no match add nothing.
                    for (FiltersListItem f : mFilters) {
                        if (f.getId() == filterId) {
                            ImageView iv = new ImageView(mContext);
                            Bitmap bm = f.getImageSelected();
                            iv.setImageBitmap(bm);
                            // Padding values are in pixels: 8 to the left spaces the icons apart,
                            // and 3 on top offsets the row of icons.
                            iv.setPadding(8, 0, 0, 0);
                            holder.pLayoutFilters.addView(iv);
                            holder.pLayoutFilters.setPadding(0, 3, 0, 0);
                            break;
                        }
                    }
                }

                // Row sizing happens only for stations with a non-null filter list; other rows
                // keep whatever size they had.
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                // The row height and bottom padding captured on the first binding of a row with
                // filters act as the baseline for every later row.
                if (mFirstTimeHeight) {
                    mFirstTimeHeight = false;
                    mHeight = params.height;
                    mPaddingBottom = convertView.getPaddingBottom();
                }

                // In a list of more than one row, the last row gets 100 more pixels of height and
                // bottom padding. For example, with 5 rows, position 4 gets mHeight + 100. Other
                // rows are reset to the baseline, so a recycled former last row does not stay
                // tall.
                if (position == getCount() - 1 && position > 0) {
                    params.height = mHeight + 100;
                    convertView.setLayoutParams(params);
                    convertView
                            .setPadding(convertView.getPaddingLeft(),
                                    convertView.getPaddingTop(),
                                    convertView.getPaddingRight(),
                                    mPaddingBottom + 100);
                } else {
                    params.height = mHeight;
                    convertView.setLayoutParams(params);
                    convertView
                            .setPadding(convertView.getPaddingLeft(),
                                    convertView.getPaddingTop(),
                                    convertView.getPaddingRight(), mPaddingBottom);
                }
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView binds data without repeated lookups.
         */
        private class ViewHolder {

            private TextView pTextName;
            private TextView pTextDist;
            private TextView pTextAddress;

            private TextView pTextPhone;
            private LinearLayout pLayoutFilters;
            private ImageView pFavorites;
            private ImageView pImageLogo;
        }

        /**
         * The argument is ignored, so every sort uses Station.StationComparator.
         */
        @Override
        public void sort(Comparator<? super Station> comparator) {
            super.sort(Station.StationComparator);
        }
    }

    /**
     * Puts the fragment in favorites mode: isFavorite becomes true and isList false.
     */
    public void setFavorite() {
        mIsFavorites = true;
        mIsList = false;

    }

    public void setListNormal() {
        // this is a normal list call we good for isList but not isFavs
        mIsFavorites = false;
        mIsList = true;
    }

    public boolean isFavorite() {
        return mIsFavorites;
    }

    public boolean isList() {
        return mIsList;
    }
}
