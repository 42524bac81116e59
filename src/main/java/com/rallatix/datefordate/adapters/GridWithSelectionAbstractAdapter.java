/*
 * Base for grid adapters that show a list of Parse objects and track which of them are selected,
 * keyed by object id. Subclasses supply the per-user item limit and a format key.
 * selectItemsFromUser seeds the selection from a user, changeSelection toggles it, and
 * setSelectedItemsOnUser writes it back through ParseUserHelper. Building the views is left to
 * subclasses in getView.
 */
package com.rallatix.datefordate.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.util.ParseUserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GridWithSelectionAbstractAdapter extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected Bitmap mPlaceholder;

    protected float mItemImageSize;

    /**
     * The item limit per user; it is also passed to ParseUserHelper as the count when a user's
     * items are read or written.
     */
    public abstract int getItemsCount();
    /**
     * Format string handed to ParseUserHelper, together with getItemsCount, when a user's items
     * are read or written.
     */
    public abstract String getItemFormattedKey();


    protected final List<ParseObject> mAllItems;

    /**
     * Selected items keyed by object id, so two distinct objects with the same id count as a
     * single selection.
     */
    protected final Map<String, ParseObject> mSelectedItemsMap = new HashMap<String, ParseObject>();

    public GridWithSelectionAbstractAdapter (List<ParseObject> items) {
        mInflater = (LayoutInflater) ParseApplication.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is held, not copied, so later changes to it show up in getCount and
        // getItem.
        mAllItems = items;
    }


    public int getSelectedCount() {
        return mSelectedItemsMap.size();
    }

    /**
     * Nothing caps the selection, so this can go negative: a limit of 5 with 7 selected gives -2.
     */
    public int getBadgesLeftToGoCount() {
        return getItemsCount() - getSelectedCount();
    }

    @Override
    public int getCount() {
        return mAllItems.size();
    }

    @Override
    public ParseObject getItem(int position) {
        return mAllItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Adds to the current selection rather than replacing it.
     */
    protected void selectItemsFromUser(ParseUser user) {
        List<ParseObject> userItems = ParseUserHelper.getUserItems(user, getItemFormattedKey(), getItemsCount());

        // Index the user's items by object id for quick selection lookups:
        for (ParseObject item: userItems) {
            mSelectedItemsMap.put(item.getObjectId(), item);
        }
    }

    /**
     * Toggles by object id: a selected item is removed and any other item is added, with no check
     * against getItemsCount.
     */
    public void changeSelection(int position) {
        ParseObject item = getItem(position);
        if (mSelectedItemsMap.containsKey(item.getObjectId()))
            mSelectedItemsMap.remove(item.getObjectId());
        else
            mSelectedItemsMap.put(item.getObjectId(), item);
    }

    public boolean isSelected(int position) {
        return mSelectedItemsMap.containsKey(getItem(position).getObjectId());
    }

    public void setSelectedItemsOnUser(ParseUser user) {
        // Values come out in HashMap order, so the order stored on the user is not the grid order.
        ArrayList<ParseObject> selectedItems = new ArrayList<ParseObject>(mSelectedItemsMap.values());
        ParseUserHelper.setItemsFromList(selectedItems, user, getItemFormattedKey(), getItemsCount());
    }


    /**
     * View holder for the views we need access to
     */
    protected class ViewHolder {
        public ImageView image;
        public TextView  text;
        public ImageView selected;
        /**
         * The item last bound to this row, read back by click handlers through the view tag.
         */
        public ParseObject item;
    }

}
