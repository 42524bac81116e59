/*
 * Lets the user build a list of favourite music artists and saves it on the current Parse user.
 * The artists already stored on the user seed mMusicArtists, which backs the grid adapter. The
 * same list instance is handed to the search adapter, which uses it to tick artists that are
 * already chosen. Typing in the autocomplete box runs a web artist search on the Filter's worker
 * thread. Picking a suggestion toggles that artist in the grid, and grid clicks toggle selection.
 * goForward checks the limit, writes the selection onto the user, saves, and then either advances
 * the sign-up flow or closes the screen, like the movie step. MusicArtist converts between the
 * search JSON and the stored JSON form.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.adapters.MusicAdapter;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicFragment extends GridWithSelectionFragment implements SignUpNavigationInterface {

    private static final String TAG = LogUtils.makeLogTag(MoviesFragment.class);
    private SignUpNavigationInterface mProxySignUpNavigationInterface;

    /**
     * Autocomplete box whose suggestions come from MyAdapter's filter.
     */
    private AutoCompleteTextView mSearchEditText;

    private MusicAdapter mGridAdapter;
    private MyAdapter mMyAdapter;

    /**
     * Refilled from the user's saved artists in onViewCreated, and MyAdapter reads this same list
     * object when it decides on checkmarks.
     */
    private List<MusicArtist> mMusicArtists = new ArrayList<MusicArtist>();
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.only_save_menu, menu);
        fixIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_save:
                goForward();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean submitOk() {
        boolean ok = true;
        if (mGridAdapter.getCount() > mGridAdapter.getItemsCount()) {
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("No more than 6", "Please pick upto 6 artists that you love listening to.", R.drawable.notification_infoicon, Events.RefreshDialogClickedEvent.class, true));
            ok = false;
        }
        return ok;
    }

    @Override
    public void goForward() {
        if (submitOk()) {
            // The selection is written onto the user first, because the save sends whatever the
            // user object holds.
            mGridAdapter.setSelectedItemsOnUser(user);
            showProgress();
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hideProgress();
                    if (e != null) {
                        // If the shared handler dealt with the error, the callback returns without
                        // a toast; any other error falls through to the toast below.
                        if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                            return;
                        }
                    }

                    if (e == null) {
                        // After a successful save, the sign-up flow advances through the activity,
                        // while a standalone screen closes itself.
                        if (mProxySignUpNavigationInterface != null) {
                            mProxySignUpNavigationInterface.goForward();
                        } else if (!getArguments().getBoolean("is_signup")) {
                            EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
                        }
                    } else {
                        Toast.makeText(mContext, "There was an error while saving that great selection. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void goBack() {
        // Outside the sign-up flow, going back is a no-op.
        if (mProxySignUpNavigationInterface != null) {
            mProxySignUpNavigationInterface.goBack();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.music_fragment, container, false);
        return mView;
    }

    public static MusicFragment newInstance(boolean isSignUp) {
        MusicFragment f = new MusicFragment();

        Bundle b = new Bundle();
        b.putBoolean("is_signup", isSignUp);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // If there are no arguments, the fragment counts as not in sign-up mode, so it gets the
        // Save menu.
        boolean isSignUp = false;
        if (args != null) {
            isSignUp = getArguments().getBoolean("is_signup", false);
        }

        if (!isSignUp) {
            setHasOptionsMenu(true);
        }

        // The analytics event records whether the screen was opened from sign-up.
        JSONObject o = new JSONObject();
        try {
            o.put("signup", isSignUp);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
        track("Music - open", o);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are cleared so nothing calls into a detached activity, and so onResume
        // takes the standalone action-bar branch.
        mProxySignUpNavigationInterface = null;
        mSignUpNavigationInterface = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements the interface turns on sign-up mode, and the fragment then
        // acts as its own navigation handler.
        if (activity instanceof SignUpNavigationInterface) {
            mProxySignUpNavigationInterface = (SignUpNavigationInterface) activity;
            mSignUpNavigationInterface = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSignUpNavigationInterface != null) {
            prepareActionBarForSignUpFlow();
        } else {
            setTitle(getResources().getString(R.string.music_ab_title));
            setLeftIcon(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        mGrid = (GridView) mView.findViewById(R.id.badges_grid);

        mSearchEditText = (AutoCompleteTextView) mView.findViewById(R.id.music_search_et);

        mMyAdapter = new MyAdapter(getActivity());
        mSearchEditText.setAdapter(mMyAdapter);
        // A threshold of 1 starts a search after the first typed character.
        mSearchEditText.setThreshold(1);
        mSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicArtist selectedArtist = mMyAdapter.getItem(position);
                // A suggestion that is already in the grid is removed, which toggles it off.
                // Otherwise it is added only while the count is below getItemsCount; at the limit
                // the dialog shows instead and nothing changes.
                boolean removed = mGridAdapter.removeIfExists(selectedArtist);
                if (!removed) {
                    if (mGridAdapter.getCount() < mGridAdapter.getItemsCount()) {
                        mGridAdapter.changeStateOfMusicArtist(selectedArtist);
                    } else {
                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("No more than 6", "Please pick upto 6 artists that you love listening to.", R.drawable.notification_infoicon, Events.RefreshDialogClickedEvent.class, true));
                    }
                }
                mGridAdapter.refresh();
                // Clearing the text makes the box ready for the next search.
                mSearchEditText.setText("");
            }
        });

        // Forwards each change to the suggestion list on to the grid. The grid redraws when it has
        // items and is marked invalid when it is empty, so both views stay in step after each
        // search.
        mMyAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mGridAdapter.getCount() > 0) {
                    mGridAdapter.notifyDataSetChanged();
                } else {
                    mGridAdapter.notifyDataSetInvalidated();
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                if (mGridAdapter.getCount() > 0) {
                    mGridAdapter.notifyDataSetChanged();
                } else {
                    mGridAdapter.notifyDataSetInvalidated();
                }
            }
        });

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                             if (mGridAdapter != null) {
                                                 // Grid clicks toggle selection directly and are not
                                                 // capped.
                                                 mGridAdapter.changeSelection(position);
                                                 mGridAdapter.refresh();
                                             }
                                         }
                                     }

        );
        user = ParseUser.getCurrentUser();

        // The list is cleared before refilling, so creating the view again does not duplicate the
        // saved artists.
        mMusicArtists.clear();
        mMusicArtists.addAll(ParseUserHelper.getArtists(user));

        mGridAdapter = new MusicAdapter(mContext, mMusicArtists, user);
        mGrid.setAdapter(mGridAdapter);
        // The search adapter gets the same list instance, so later additions or removals change
        // its checkmarks the next time it draws.
        mMyAdapter.setArtistList(mMusicArtists);
    }


    /**
     * Adapter and Filter behind the autocomplete box. performFiltering does the network search on
     * the Filter's worker thread, and publishResults copies the matches into mSubData on the UI
     * thread. getView ticks each suggestion whose name is already in the shared artist list.
     */
    public static class MyAdapter extends BaseAdapter implements Filterable
    {
        public void setArtistList(List<MusicArtist> artistList) {
            // Stores the reference without copying it, so later changes to the list show on the
            // next getView.
            mArtistList = artistList;
        }


        private class ViewHolder
        {
            public TextView nameTextView;
            public ImageView checkmarkImageView;
        }

        private LayoutInflater mInflater;

        /**
         * The matches currently on display. publishResults clears it and refills it, and getCount,
         * getItem and getView read it.
         */
        private List<MusicArtist> mSubData = new CopyOnWriteArrayList<MusicArtist>();
        private List<MusicArtist> mArtistList;

        public MyAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
            // Each adapter's filter takes a new value of the static counter when it is created.
            mFilter = new Filter() {
                // Only the filter of the most recently created adapter publishes results
                private int filterId = ++counter;

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Each run gets its own list, so a newer run cannot clear the one being shown.
                    List<MusicArtist> data = new CopyOnWriteArrayList<MusicArtist>();
                    FilterResults filterResults = new FilterResults();
                    // A null constraint yields empty results with count 0, which publishResults
                    // treats as invalidation.
                    if (charSequence != null) {
                        try {
                            // Encodes the typed text for the query string, so for example "daft
                            // punk" becomes "daft+punk".
                            String term = URLEncoder.encode(charSequence.toString(), "utf-8");
                            // Builds an artist.search request that asks for JSON, from the base
                            // URL in the string resource, the encoded term and the key.
                            String serviceUrl = String.format(context.getString(R.string.lastfm_api_url) + "?method=artist.search&artist=%s&api_key=%s&format=json", term, "YOUR_LASTFM_API_KEY");
                            URL url = new URL(serviceUrl);
                            URLConnection conn = url.openConnection();
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            StringBuilder sb = new StringBuilder();
                            // Reads the whole response into one string, line by line.
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();

                            JSONObject resultsObject = new JSONObject(sb.toString());

                            // The expected path is results, then artistmatches, then artist; a
                            // missing key throws JSONException, which the catch below logs.
                            JSONArray jsonArrayOfArtists = resultsObject.getJSONObject("results").getJSONObject("artistmatches").getJSONArray("artist");
                            for (int i = 0; i < jsonArrayOfArtists.length(); i++) {
                                JSONObject jsonObject = jsonArrayOfArtists.getJSONObject(i);
                                MusicArtist musicArtist = new MusicArtist(jsonObject);
                                data.add(musicArtist);
                            }
                        } catch (Exception e) {
                            // Network or parsing failures leave the collected matches as they are
                            LogUtils.LOGE(TAG, "Artist search failed", e);
                        }
                        // Set even after a failure, so any matches collected before the failure
                        // are still published, and a count of 0 leads to invalidation.
                        filterResults.values = data;
                        filterResults.count = data.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    if (filterId == counter) {
                        // The old suggestions are cleared in every case, so a search with no
                        // matches leaves an empty list.
                        mSubData.clear();
                        if ((filterResults != null) && (filterResults.count > 0)) {
                            List<MusicArtist> objects = (List<MusicArtist>) filterResults.values;
                            for (MusicArtist v : objects) {
                                mSubData.add(v);
                            }
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                }

            };
        }

        @Override
        public int getCount() {
            return mSubData.size();
        }

        @Override
        public MusicArtist getItem(int i) {
            return mSubData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so callers must use the row position, as the fragment's
            // listener does.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row
            // is inflated.
            if (view == null || view.getTag() == null)
            {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.music_search_item, null);
                viewHolder.checkmarkImageView = (ImageView) view.findViewById(R.id.music_search_checkmark_iv);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.music_search_name_tv);
                view.setTag(viewHolder);
            } else
            {
                viewHolder = (ViewHolder)view.getTag();
            }
            MusicArtist musicArtist = getItem(i);
            String artistName = musicArtist.artistName;
            viewHolder.nameTextView.setText(artistName);

            // The checkmark is hidden first because a recycled row may still show it from an
            // earlier artist.
            viewHolder.checkmarkImageView.setVisibility(View.GONE);

            if (mArtistList != null) {
                // Linear, case-sensitive match on the name: the suggestion "Muse" is ticked only
                // if the shared list holds an artist named exactly "Muse".
                for (int j=0; j < mArtistList.size(); j++) {
                    MusicArtist musicArtistToChceck = mArtistList.get(j);
                    if (musicArtist.artistName.equals(musicArtistToChceck.artistName)) {
                        viewHolder.checkmarkImageView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private Filter mFilter;
        /**
         * Shared by every MyAdapter instance and compared in publishResults.
         */
        static int counter = 0;
    }

    // Built from an artist search result; keeps the "extralarge" image as the poster
    public static class MusicArtist {

        private static final String TAG = LogUtils.makeLogTag(MusicArtist.class);

        /**
         * artistName is used for display and for matching; posterURL stays null when the search
         * result has no "extralarge" image.
         */
        public String artistName;
        public String posterURL;

        /**
         * If "name" or "image" is missing, the JSONException is logged and the fields set so far
         * are kept; for example, a result without images keeps its name and a null poster.
         */
        public MusicArtist(JSONObject jo) {
            try {
                artistName = jo.getString("name");
                JSONArray imagesArray = jo.getJSONArray("image");
                for (int i = 0; i < imagesArray.length(); i++) {
                    JSONObject imageObject = imagesArray.getJSONObject(i);
                    if ("extralarge".equals(imageObject.getString("size"))) {
                        posterURL = imageObject.getString("#text");
                        break;
                    }
                }
            } catch (JSONException e) {
                LogUtils.LOGE(TAG, "", e);
            }

        }

        /**
         * Used only by fromJSONObject, which fills the fields from the stored form.
         */
        private MusicArtist() {
        }

        /**
         * The Filter's default result-to-text conversion calls this, so a chosen suggestion turns
         * into the artist's name.
         */
        public String toString() {
            return artistName;
        }

        /**
         * The stored form uses the keys artistName and posterURL, not the search keys. org.json's
         * put drops a key whose value is null, so a null poster is left out.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject jo = new JSONObject();

            jo.put("artistName", artistName);
            jo.put("posterURL", posterURL);

            return jo;
        }

        /**
         * optString turns missing keys into empty strings, so a poster left out by toJSONObject
         * comes back as "" rather than null.
         */
        private static MusicArtist fromJSONObject(JSONObject jo) {
            MusicArtist musicArtist = new MusicArtist();

            musicArtist.artistName = jo.optString("artistName");
            musicArtist.posterURL = jo.optString("posterURL");

            return musicArtist;
        }

        public static List<MusicArtist> jsonArrayToList(JSONArray ja) {
            List<MusicArtist> l = new ArrayList<MusicArtist>();
            // Converts the stored entries in array order.
            for (int i = 0; i < ja.length(); i++) {
                l.add(MusicArtist.fromJSONObject(ja.optJSONObject(i)));
            }
            return l;
        }

        public static JSONArray listToJsonArray(List<MusicArtist> l) {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < l.size(); i++) {
                try {
                    // Writes by index so each position matches the list; an element that fails to
                    // convert is logged.
                    ja.put(i, l.get(i).toJSONObject());
                } catch (JSONException e) {
                    LogUtils.LOGE(TAG, "", e);
                }
            }
            return ja;
        }
    }

}
