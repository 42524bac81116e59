/*
 * Keeps four user lists addressed by index 0 to 3; any other index throws
 * ArrayIndexOutOfBoundsException.
 */
package com.rallatix.datefordate.util;

import com.rallatix.datefordate.model.D4DUser;

import java.util.ArrayList;
import java.util.List;

public class UsersManager {
    private List<D4DUser>[] mDateTabsContent;

    //region Constructor
    public UsersManager() {
        mDateTabsContent = new List[4];
        for(int i = 0; i < 4; i++) {
            mDateTabsContent[i] = new ArrayList<>();
        }
    }
    //endregion

    //region Getters
    public List<D4DUser> getUsersForTab(int index) {
        // Returns the internal list itself, so later setUsers or clear calls change what a caller
        // already holds.
        return mDateTabsContent[index];
    }
    //endregion

    //region Setters
    public void setUsers(List<D4DUser> users, int index) {
        // Clearing and refilling keeps the same list object, so references handed out by
        // getUsersForTab see the new content.
        mDateTabsContent[index].clear();
        mDateTabsContent[index].addAll(users);
    }
    //endregion

    //region Actions
    public void clear() {
        for(int i = 0; i < 4; i++) {
            mDateTabsContent[i].clear();
        }
    }
    //endregion
}
