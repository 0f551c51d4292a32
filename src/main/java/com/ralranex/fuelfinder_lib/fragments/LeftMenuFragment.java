package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;
import com.ralranex.fuelfinder_lib.domainobjects.Promotion;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.interfaces.GetMenuImageByRegionCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadPromosCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LeftMenuFragment extends BaseFragment implements View.OnClickListener {

    private static boolean     ALLOW_LOGGING = true;
    private static String      TAG           = "LeftMenguFragment";
    private ArrayList<DrawerListItem> mDrawerListArray;
    private ArrayList<DrawerListItem> mDrawerListDynamic;
    private ArrayList<Station>        mFavoriteStations;
    private ListView                  mDrawerListView;
    private DrawerListAdapter         mDrawerListAdapter;
    private int                       mFavoritesCount = 0;
    private ProgressBar               mProgress;
    private Handler                   mHandler;
    private Runnable                  mRunnable;
    private Long                      mDelay;
    private ImageView                 mPromo;
    private Promotion                 mPromotion;
    private Map<Integer, Integer>     mPromotionsHash      = new HashMap();
    private Map<Integer, Integer>     mPromotionsPage      = new HashMap();
    // Footer view of the drawer list that shows the current promotion image
    private ImageView                 mPromoImage;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.left_nav_drawer, container, false);
        mAppSettings = AppSettings.newInstance(getActivity());
        mFavoriteStations = generateFavorites();
        mPromoImage = new ImageView(getActivity());
        mDrawerListView = (ListView)view.findViewById(R.id.left_drawer);
        mDrawerListAdapter = new DrawerListAdapter((ApplicationEntryActivity)getActivity());
        mDrawerListView.setVisibility(View.VISIBLE);
        // The footer has to be added before setAdapter is called on older platforms, and
        // generateLeftMenuList calls setAdapter later.
        mDrawerListView.addFooterView(mPromoImage);
        mProgress = (ProgressBar)view.findViewById(R.id.progress_bar);
        // This is only true when the fragment's view is recreated after the menu list has been
        // set.
        if (mDrawerListArray != null) {
            hideProgress();
        }
        // mDelay, mHandler and mRunnable are never read or used in this class.
        mDelay = 6000L;
        mPromoImage.setOnClickListener(this);
        loadDynamicMenu();
        return view;
    }

    /** New copy, after a change of country or language, rebuilds the menu in it. */
    @Override
    public void updateCopy() {
        loadDynamicMenu();
    }

    public void countNumOfUnreadMessages() {
        // Each stored value in "push_notifications" is a JSON message. Viewed messages add 0 to
        // the count, and the total is stored in AppSettings for the Message History badge.
        SharedPreferences settings = getActivity().getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
        Logg.e("loadmessages size of message history: " + settings.getAll().size());
        Integer counter = 0;
        Map<String, ?> keys = settings.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            MessageListItem message = MessageListItem.createFromJSONString(entry.getValue().toString());
            counter += message.hasBeenViewed() ? 0 : 1;
        }
        Logg.e("loadmessages unreadmessages counter: " + counter);
        mAppSettings.setNumOfUnreadMessages(counter);
    }

    public void loadDynamicMenu() {
        Logg.e("loadDynamicMenu");
        // A detached fragment skips the request, because getActivity() is needed for the call.
        if (getActivity() == null) {}
        else {
            String serverUrl = Constants.getUrl(mAppSettings.getCountry().getTitle());
            ApiHandler.getMenuImageByRegion(serverUrl, mAppSettings.getLanguageLocale(), this.getActivity(), new GetMenuImageByRegionCallback() {

                @Override
                public void success(ArrayList<DrawerListItem> menu) {
                    apiRecievedGetMenuImageByRegion(menu);
                }
                @Override
                public void fail() { }
            });
        }
    }

    public void apiRecievedGetMenuImageByRegion(ArrayList<DrawerListItem> result) {
        // A null menu leaves the progress bar visible and skips loading promos. A failed request
        // does nothing at all, and neither does an answer that comes after the menu has gone.
        if (result != null && getActivity() != null) {
            countNumOfUnreadMessages();
            mDrawerListDynamic = result;
            generateLeftMenuList();
            hideProgress();
            loadPromos();
        }
    }

    private void generateLeftMenuList() {
        if (mDrawerListAdapter != null) {
            mDrawerListAdapter.clear();
        }
        // "Insert" marks where the server-provided items are spliced into the list, but only when
        // its text matches R.string.insert_here ignoring case; otherwise it is added as a plain
        // entry.
        String[] drawerListViewItems = { "Favorites", "Insert", "Message History", "Settings" };
        for (String itemTitle : drawerListViewItems) {
            Logg.e("redrawing leftmenufragment itmes");
            if (itemTitle.compareToIgnoreCase(getString(R.string.insert_here)) != 0) {
                DrawerListItem item = new DrawerListItem();
                item.setTitle(itemTitle);
                item.setDisplayNumber(4);
                item = compareSettings(item);
                if (mDrawerListAdapter != null) {
                    mDrawerListAdapter.add(item);
                }
            } else if (mDrawerListDynamic != null) {
                boolean loadPromotions = false;
                for (DrawerListItem dynamicItem : mDrawerListDynamic) {
                    // If no dynamic item has cpid "887", the promotions badge is reset to 0.
                    // getCpid() must not return null here, or compareToIgnoreCase throws.
                    if (dynamicItem.getCpid().compareToIgnoreCase("887") == 0) {
                        loadPromotions = true;
                    }
                    dynamicItem.setDisplayNumber(4);
                    dynamicItem = compareSettings(dynamicItem);
                    if (mDrawerListAdapter != null) {
                        mDrawerListAdapter.add(dynamicItem);
                    }
                }
                if (!loadPromotions) {
                    mInterface.updatePromotionsCount(0);
                }
            }
            // This runs once for each fixed title, so the adapter is set and notified several
            // times per rebuild.
            if (mDrawerListAdapter != null) {
                mDrawerListAdapter.notifyDataSetChanged();
                if (mDrawerListView != null) {
                    mDrawerListView.setOnItemClickListener(mAdapterClickedHandler);
                    mDrawerListView.setAdapter(mDrawerListAdapter);
                }
            }
        }
        // The icons are set by position: index 0 must be Favorites, and the last two must be
        // Message History then Settings. Any server item placed after the dynamic block would
        // break this, and the click handler relies on the same order.
        mDrawerListAdapter.getItem(0).setImage(
                BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(),
                        R.drawable.ic_menu_favorites));
        mDrawerListAdapter.getItem(mDrawerListAdapter.getCount() - 2).setImage(
                BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(),
                        R.drawable.ic_menu_message_history));
        mDrawerListAdapter.getItem(mDrawerListAdapter.getCount() - 1).setImage(
                BitmapFactory
                        .decodeResource(getActivity().getApplicationContext().getResources(),
                                R.drawable.ic_menu_settings));
        if (mDrawerListAdapter != null) {
            mDrawerListAdapter.notifyDataSetChanged();
        }
    }

    private DrawerListItem compareSettings(DrawerListItem item) {
        // Titles are matched ignoring case against localized strings and then replaced with copy
        // text. refreshFavorites and refreshMessageCount later find the entries by these replaced
        // titles.
        if (item.getTitle().compareToIgnoreCase(getString(R.string.common_favorites)) == 0) {
            item.setTitle(Copy.getCopyString("4448"));
            item.setNumber(mFavoriteStations != null ? mFavoriteStations.size() : 0);
            // Favorites get displayNumber 0, while every other entry keeps 4.
            item.setDisplayNumber(0);
        } else if (item.getTitle().compareToIgnoreCase(Copy.getCopyString("887")) == 0) {
            item.setDisplayNumber(4);
            item.setNumber(0);
        } else if (item.getTitle().compareToIgnoreCase(getString(R.string.common_message_history)) == 0) {
            item.setTitle(Copy.getCopyString("8466"));
            item.setNumber(mAppSettings.getNumOfUnreadMessages());
        } else if (item.getTitle().compareToIgnoreCase(getString(R.string.common_settings)) == 0) {
            item.setTitle(Copy.getCopyString("4449"));
        }
        return item;
    }

    public void refreshFavorites() {
        mFavoriteStations = generateFavorites();
        if (mDrawerListAdapter != null) {
            for (int index = 0; index < mDrawerListAdapter.getCount(); index++) {
                if (mDrawerListAdapter.getItem(index).getTitle()
                        .compareToIgnoreCase(Copy.getCopyString("4448")) == 0) {
                    mDrawerListAdapter.getItem(index).setNumber(
                            mFavoriteStations != null ? mFavoriteStations.size() : 0);
                    mFavoritesCount = mFavoriteStations != null ? mFavoriteStations.size() : 0;
                    mDrawerListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void refreshMessageCount() {
        countNumOfUnreadMessages();
        if (mDrawerListAdapter != null) {
            for (int index = 0; index < mDrawerListAdapter.getCount(); index++) {
                if (mDrawerListAdapter.getItem(index).getTitle()
                        .compareToIgnoreCase(Copy.getCopyString("8466")) == 0) {
                    mDrawerListAdapter.getItem(index)
                            .setNumber(mAppSettings.getNumOfUnreadMessages());
                    mDrawerListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public int getFavoritesCount() {
        return mFavoritesCount;
    }

    private AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            view.setSelected(true);
            if (mDrawerListAdapter != null) {
                // Position checks follow the order built in generateLeftMenuList: 0 is Favorites,
                // count-2 is Message History, count-1 is Settings. The footer image gets its
                // clicks through onClick, not through this listener.
                if (position == 0) {
                    if (mInterface != null) {
                        mInterface.onFavoritesSelected(mFavoriteStations);
                    }
                } else if (position == mDrawerListAdapter.getCount() - 2) {
                    if (mInterface != null) {
                        mInterface.openMessageHistory();
                    }
                } else if (position == mDrawerListAdapter.getCount() - 1) {
                    if (mInterface != null) {
                       mInterface.onSettingsSelected();
                    }
                } else if (mDrawerListAdapter.getItem(position).getTitle()
                        .compareToIgnoreCase("CrashApp") == 0) {
                } else {
                    // Opening the promotions page marks every page-type promotion as seen, which
                    // lowers the unseen badge. getUrl() must not be null here.
                    if (mDrawerListAdapter.getItem(position).getUrl()
                            .compareToIgnoreCase("/promotions") == 0) {
                        removePagePromosFromPromos();
                    }
                    if (mInterface != null) {
                        mInterface.flurry("Menu_Item_Selected");
                    }
                    if (mInterface != null) {
                        mInterface.openWebView(mDrawerListAdapter.getItem(position).getUrl(),
                                mDrawerListAdapter.getItem(position).getTitle());
                        Logg.e("test url faq: " + mDrawerListAdapter.getItem(position).getUrl());
                    }
                }
            }
        }
    };

    /**
     * Favorites that fail to parse are skipped, so mFavoritesCount counts only the stations read
     * successfully.
     */
    private ArrayList<Station> generateFavorites() {
        SharedPreferences favorites = getActivity().getSharedPreferences("gffusfavorites", Context.MODE_PRIVATE);
        Map<String, ?> keys = favorites.getAll();
        Station              station;
        ArrayList<Station>   stations = new ArrayList<Station>();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            station = null;
            try {
                station = convertJSONtoStation(entry.getValue().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (station != null) {
                stations.add(station);
            }
        }
        mFavoritesCount = stations.size();
        return stations;
    }

    private Station convertJSONtoStation(String object) throws JSONException {
        Station station = new Station();
        JSONObject obj = new JSONObject(object);
        station.setAddress(obj.has("address") ? obj.getString("address") : null);
        station.setBrand(obj.has("brand") ? obj.getString("brand") : null);
        station.setCity(obj.has("city") ? obj.getString("city") : null);
        station.setCountry(obj.has("country") ? obj.getString("country") : null);
        station.setDesc(obj.has("d") ? obj.getString("d") : null);

        // When "lat" or "lon" is missing, optDouble is never called, but the null unboxed into a
        // double setter would throw. A JSON null reads as NaN here; the string checks below
        // overwrite these values when the keys are present.
        station.setLatitude(obj.has("lat") ? obj.optDouble("lat") : null);
        station.setLongitude(obj.has("lon") ? obj.optDouble("lon") : null);
        if (obj.has("destination"))
            station.setDestination(Boolean.parseBoolean(obj
                    .getString("destination")));
        if (obj.has("favorite"))
            station.setFavorite(Boolean.parseBoolean(obj
                    .getString("favorite")));
        if (obj.has("filtered"))
            station.setFiltered(Boolean.parseBoolean(obj
                    .getString("filtered")));
        // "filters" is required; getJSONArray throws JSONException when it is missing, and
        // generateFavorites then drops that favorite.
        JSONArray filters = obj.getJSONArray("filters");
        ArrayList<Integer> filter = new ArrayList<Integer>();
        for (int i = 0; i < filters.length(); i++) {
            filter.add(filters.getInt(i));
        }
        station.setFilters(filter);
        if (obj.has("id")) {
            station.setId(Integer.parseInt(obj
                    .getString("id")));
        }
        if (obj.has("lat")) {
            // The literal string "null" (any case) is read as 0.0 instead of failing to parse.
            if (obj.getString("lat").compareToIgnoreCase("null") ==0) {
                station.setLatitude(Double.parseDouble("0.0"));
            } else {
                station.setLatitude(Double
                        .parseDouble(obj.getString("lat")));
            }
        }
        if (obj.has("lon")) {
            if (obj.getString("lon").compareToIgnoreCase("null") ==0) {
                station.setLongitude(Double.parseDouble("0.0"));
            } else {
                station.setLongitude(Double.parseDouble(obj.getString("lon")));
            }
        }
        station.setPhone(obj.has("phone") ? obj.getString("phone") : null);
        station.setMobile(obj.has("mobile") ? obj.getString("mobile") : null);
        station.setState(obj.has("state") ? obj.getString("state") : null);
        station.setZip(obj.has("z") ? obj.getString("z") : null);
        return station;
    }

    private class DrawerListAdapter extends ArrayAdapter<DrawerListItem> {

        public DrawerListAdapter(ApplicationEntryActivity context) {
            super(context, R.layout.left_menu_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is made each time, but it is replaced by the tagged holder when a view
            // is recycled.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.left_menu_item, parent, false);
                holder.pTextTitle = (TextView)convertView.findViewById(R.id.text_title);
                holder.pTextNumber = (TextView)convertView.findViewById(R.id.text_number);
                holder.pImage = (ImageView)convertView.findViewById(R.id.image_menu_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.pTextTitle.setText(Html.fromHtml(getItem(position).getTitle()));
            holder.pTextNumber.setText(Integer.toString(getItem(position).getNumber()));
            holder.pImage.setImageBitmap(getItem(position).getImage());
            if (getItem(position).getNumber() > 0) {
                holder.pTextNumber.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the layout space even when the count is zero or negative.
                holder.pTextNumber.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            private TextView  pTextTitle;
            private TextView  pTextNumber;
            private ImageView pImage;
        }
    }

    private void loadPromos() {
        String serverUrl = Constants.getUrl(mAppSettings.getCountry().getTitle());
        ApiHandler.loadPromos(serverUrl, mAppSettings.getLanguageLocale(), this.getActivity(), new LoadPromosCallback() {

            @Override
            public void success(ArrayList<Promotion> promos) {
                apiRecievedLoadPromos(promos);
            }
            @Override
            public void fail() { }
        });
    }

    private void apiRecievedLoadPromos(ArrayList<Promotion> result) {
        if (result != null) {
            hideProgress();
            mPromoImage.setVisibility(View.GONE);
            if (result != null) {
                ArrayList<Promotion> promos = new ArrayList<Promotion>();
                // Seen states saved from earlier runs are carried over by promo id, and new ids
                // start as PROMO_NOT_SEEN. Only the promotions of this load count.
                Map<Integer, Integer> promotionsHashOld = getSavedPromos();
                mPromotionsHash.clear();
                for (Promotion p : result) {
                    if (promotionsHashOld != null) {
                        if (promotionsHashOld.containsKey(p.getPromoId())) {
                            mPromotionsHash.put(p.getPromoId(),
                                    promotionsHashOld.get(p.getPromoId()));
                        } else {
                            mPromotionsHash.put(p.getPromoId(), Constants.PROMO_NOT_SEEN);
                        }
                    } else {
                        mPromotionsHash.put(p.getPromoId(), Constants.PROMO_NOT_SEEN);
                    }
                    if (p.isActiveSlider()) {
                        promos.add(p);
                    }
                    if (p.isActivePage()) {
                        mPromotionsPage.put(p.getPromoId(), Constants.PROMO_DOESNT_COUNT);
                    }
                }
                updatePromoNumber();
                // Slider promotions are linked into a ring: each one points to the next, and the
                // last points back to the first. For three promos A, B, C this gives A→B, B→C,
                // C→A.
                for (int i = 0; i < promos.size() - 1; i++) {
                    promos.get(i).setNext(promos.get(i + 1));
                }
                try {
                    // With no active slider promos, promos.get(0) throws
                    // IndexOutOfBoundsException. The catch below absorbs it, so the footer stays
                    // hidden from the GONE set above and mPromotion keeps its earlier value.
                    promos.get(promos.size() > 0 ? promos.size() - 1 : 0).setNext(promos.get(0));
                    mPromotion = promos.get(0);
                    Logg.e("promo url: " + mPromotion.getImgUrl()
                            + ", image bitmap width: " + mPromotion.getImg());
                    if (!mPromotion.getImgUrl().isEmpty()) {
                        mPromoImage.setImageBitmap(mPromotion.getImg());
                        mPromoImage.setVisibility(View.VISIBLE);
                    } else {
                        mPromoImage.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException ex) {}
                hideProgress();
            }
        }
    }

    private void dumpHash(Map<Integer, Integer> hash) {
        for (Map.Entry<Integer, Integer> entry : hash.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();
        }
    }

    private void removePagePromosFromPromos() {
        for (Map.Entry<Integer, Integer> entry : mPromotionsPage.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();
            mPromotionsHash.put(entry.getKey(), Constants.PROMO_SEEN);
        }
        updatePromoNumber();
    }

    private int getUnseenPromoCount() {
        int cnt = 0;
        for (Map.Entry<Integer, Integer> entry : mPromotionsHash.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();
            // Compares Integer objects with ==, so this relies on the boxed values matching the
            // constant by identity or unboxing, depending on the constant's declared type.
            if (entry.getValue() == Constants.PROMO_NOT_SEEN) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Writes every known promo id and its state to the "promokey" preferences, with the id as a
     * string key, so getSavedPromos can restore them. commit() is synchronous.
     */
    private void reSavePromos() {
        if (getActivity() != null) {
            SharedPreferences settings = getActivity().getSharedPreferences("promokey", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEdit = settings.edit();
            for (java.util.Map.Entry<Integer, Integer> entry : mPromotionsHash.entrySet()) {
                Integer key = entry.getKey();
                Integer value = entry.getValue();
                settingsEdit.putInt(key.toString(), value);
            }
            settingsEdit.commit();
        }
     }

    /**
     * Returns null when the fragment is detached, and the caller then treats every promo as not
     * seen.
     */
    private Map<Integer, Integer> getSavedPromos() {
        Map<Integer, Integer> map = null;
        if (getActivity() != null) {
            map = new HashMap<Integer, Integer>();
            SharedPreferences settings = this.getActivity().getSharedPreferences("promokey", Context.MODE_PRIVATE);
            for (java.util.Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                String key = entry.getKey();
                // Every value in "promokey" is assumed to be an Integer written by reSavePromos.
                // Any other type throws ClassCastException, and a non-numeric key throws
                // NumberFormatException.
                Integer value = (Integer)entry.getValue();
                map.put(Integer.valueOf(key), value);
            }
        }
        return map;
    }

     private void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
     }

     @Override
     public void onClick(View v) {
         // getItem(2) assumes the adapter holds at least three items. Index 2 is taken to be the
         // promotions entry because it is the first dynamic item after Favorites.
         if (mDrawerListAdapter.getItem(2) != null) {
             Logg.e(" sending: " + mDrawerListAdapter.getItem(2).getTitle());
         } else {
             Logg.e(" Error sending ");
         }
         if (v == mPromoImage) {
             Logg.e("v == mPromo");
             // Clicking the footer marks the current promo as seen before anything opens.
             // mPromotion is null if no promo has loaded yet.
             mPromotionsHash.put(mPromotion.getPromoId(), Constants.PROMO_SEEN);
             updatePromoNumber();
             // A null target or "false" opens the in-app promotions page with the top navigation
             // hidden. Any other value is used as a URL to open directly.
             if (mPromotion.getTargetNewPage() == null || mPromotion.getTargetNewPage().compareToIgnoreCase("false") == 0) {
                 removePagePromosFromPromos();
                 String menuTitle = mDrawerListAdapter.getItem(2).getTitle();
                 String menuUrl = mDrawerListAdapter.getItem(2).getUrl();
                 // Falls back to "/promotions" when item 2 has no URL.
                 if (menuUrl == null) {
                     menuUrl = "/promotions";
                     menuTitle = Copy.getCopyString("887");
                 }
                 mInterface.openWebView(menuUrl + "?hideTopNav=yes", menuTitle);
                 Logg.e("promos url and title: " + menuUrl + "?hideTopNav=yes, title: " + menuTitle);
             } else {
                 mInterface.openWebView(mPromotion.getTargetNewPage(), Copy.getCopyString("887"));
                 Logg.e("click on promo image, mInterface.openWebView: " + mPromotion.getTargetNewPage());
             }
             mInterface.flurry("Promo_Clicked_From_Menu");
         }
     }

     /**
      * Every change to a promo state goes through here, so the badge and the saved states stay in
      * step.
      */
     private void updatePromoNumber() {
         if (mInterface != null) {
             mInterface.updatePromotionsCount(getUnseenPromoCount());
         }
         reSavePromos();
     }
}
