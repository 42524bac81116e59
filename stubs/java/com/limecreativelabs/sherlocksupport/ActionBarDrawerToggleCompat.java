/*
 * Stand-in for com.limecreativelabs.sherlocksupport.ActionBarDrawerToggleCompat, the drawer toggle
 * of the sherlocksupport library, which no package registry serves. It hands everything on to
 * appcompat 28's android.support.v7.app.ActionBarDrawerToggle, whose public methods are the ones
 * MainFragmentActivity calls: onDrawerOpened(View), onDrawerClosed(View),
 * setDrawerIndicatorEnabled(boolean), syncState(), onConfigurationChanged(Configuration) and
 * onOptionsItemSelected(MenuItem). Being a DrawerLayout.DrawerListener, it can be passed to
 * DrawerLayout.setDrawerListener.
 */
package com.limecreativelabs.sherlocksupport;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

public class ActionBarDrawerToggleCompat extends ActionBarDrawerToggle {

    /**
     * drawerImageRes was the drawer indicator image of the library's toggle. Appcompat's toggle
     * draws its own indicator, so the image is not used.
     */
    public ActionBarDrawerToggleCompat(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                       int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
