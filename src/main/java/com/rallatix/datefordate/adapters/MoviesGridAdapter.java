/*
 * Backs a grid of Movie objects from which the user picks favourites. The constructor seeds the
 * selection with the movies ParseUserHelper returns for the current user. changeSelection toggles
 * a movie by object id, and setSelectedMoviesOnUser writes the selection back to a user. getView
 * binds the title, a selection checkmark and a poster loaded through AQuery, and holds back
 * network loads while the grid is being flung.
 */
package com.rallatix.datefordate.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.Constants;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.model.Movie;
import com.rallatix.datefordate.util.ParseUserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoviesGridAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private Context mContext;

    private final List<Movie> mAllMovies;

    /**
     * Selected movies keyed by object id, so membership checks do not depend on Movie equality.
     */
    private final Map<String, Movie> mSelectedMoviesMap = new HashMap<>();

    public MoviesGridAdapter(Context context, List<Movie> movies, ParseUser currentUser) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAllMovies = movies;

        // Saved movies that are not in mAllMovies are still put in the map and still count toward
        // getSelectedCount.
        List<Movie> myMovies = ParseUserHelper.getUserMovies(currentUser);

        for (Movie movie: myMovies) {
            mSelectedMoviesMap.put(movie.getObjectId(), movie);
        }
    }

    @Override
    public int getCount() {
        return mAllMovies.size();
    }

    @Override
    public Movie getItem(int position) {
        return mAllMovies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new holder is built when there is no recycled view or the view carries no holder tag.
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the inflater does not apply the layout's root
            // parameters.
            view = mInflater.inflate(R.layout.movies_grid_item, null);
            holder.image = (ImageView) view.findViewById(R.id.movies_item_iv);
            holder.text = (TextView) view.findViewById(R.id.badge_text);
            holder.selected = (ImageView) view.findViewById(R.id.movies_item_selected_iv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Movie:
        Movie movie = getItem(i);
        holder.text.setText(movie.getString("title"));

        // Selection:
        boolean isSelected = mSelectedMoviesMap.containsKey(movie.getObjectId());
        // Set on every bind because a recycled row keeps the previous movie's visibility.
        holder.selected.setVisibility(isSelected? View.VISIBLE:View.GONE);

        AQuery androidQuery = new AQuery(view);
        // Placeholders:
        if (mPlaceholder == null)
                mPlaceholder = androidQuery.getCachedImage(R.drawable.placeholder_video);
        // Read on every bind; its int value is the target width passed to AQuery below.
        mItemImageSize = mContext.getResources().getDimension(
                R.dimen.glossary_item_size
        );


        // The poster URL comes from the movie's photo file and is used both for the delay check
        // and as the load source.
        String tbUrl = movie.getParseFile("photo").getUrl();

        // AQuery's shouldDelay is true while the grid is being flung and the image is not cached;
        // in that case the row shows only the placeholder until a later bind.
        if (androidQuery.shouldDelay(i, view, viewGroup, tbUrl)) {
            androidQuery.id(holder.image).image(mPlaceholder);

            // Load the real thing:
        } else {
            // Memory and file caching are on, the width comes from mItemImageSize,
            // placeholder_video is the fallback, and 0 means no animation.
            androidQuery.id(holder.image).image(
                    tbUrl, true, true, (int) mItemImageSize, R.drawable.placeholder_video, mPlaceholder, 0
            );
        }


        return view;
    }

    public int getSelectedCount() {
        return mSelectedMoviesMap.size();
    }

    public int getBadgesLeftToGoCount() {
        // Picks left before the Constants.MAX_MOVIES cap: with a cap of 10 and 3 selected this
        // gives 7. The result goes negative if more than the cap are selected.
        return Constants.MAX_MOVIES - getSelectedCount();
    }

    private Bitmap mPlaceholder;

    private float mItemImageSize;

    /**
     * Toggles by object id with no check against the cap.
     */
    public void changeSelection(int position) {
        Movie movie = getItem(position);
        if (mSelectedMoviesMap.containsKey(movie.getObjectId()))
            mSelectedMoviesMap.remove(movie.getObjectId());
        else
            mSelectedMoviesMap.put(movie.getObjectId(), movie);
    }

    public boolean isSelected(int position) {
        return mSelectedMoviesMap.containsKey(getItem(position).getObjectId());
    }

    public void setSelectedMoviesOnUser(ParseUser user) {
        // The values come out in HashMap order, not grid order.
        ArrayList<Movie> selectedMovies = new ArrayList<>(mSelectedMoviesMap.values());
        ParseUserHelper.setMoviesFromList(selectedMovies, user);
    }

    /**
     * View holder for the views we need access to
     */
    private class ViewHolder {
        public ImageView image;
        public TextView  text;
        public ImageView selected;
    }
}
