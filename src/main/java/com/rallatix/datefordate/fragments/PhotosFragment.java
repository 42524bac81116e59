/*
 * Shows a user's photos in an Android fragment: either the signed-in user's own photos, or another
 * user's photos looked up by id. onCreate reads the arguments and picks the user. onViewCreated
 * binds the views, sets the header and message, then calls loadPhotos. loadPhotos refreshes the
 * user, queries its "photos" relation, and fills either a read-only vertical list or a grid
 * adapter. Upload completion and grid updates both call loadPhotos again to rebuild the display.
 * When the host activity implements SignUpNavigationInterface, forward and back are relayed to it,
 * and going forward requires a profile photo.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.OnPhotoUploadCompleted;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.adapters.PhotoGridAdapter;
import com.rallatix.datefordate.components.BuzzElement;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * The fragment serves as its own sign-up navigation handler, as the upload-completion callback
 * target, and as the grid adapter's listener, so each of these paths ends up reloading or
 * navigating here.
 */
public class PhotosFragment extends D4DFragment implements OnPhotoUploadCompleted,SignUpNavigationInterface,PhotoGridAdapter.PhotoGridAdapterListener {
    private static final String TAG = LogUtils.makeLogTag(PhotosFragment.class);

    private boolean mIsEditMode=false;
    private boolean mIsSignUp =false;
    /**
     * True only when no user id was passed in, meaning the fragment shows the current user.
     */
    private boolean mIsMe=false;
    private String mUserId;
    private View mView;
    private ParseUser mParseUser=null;
    private LinearLayout mPhotosLinearLayout;
    private RelativeLayout mPhotosExclamationRelativeLayout;
    private LinearLayout mPhotosGridViewSignUpLinearLayout;
    private GridView mPhotosGridViewSignUp;
    private LayoutInflater mLayoutInflater;
    private BuzzElement mUser_summary;
    private RelativeLayout mMyHeaderRelativeLayout;
    private LinearLayout mOtherHeaderLinearLayout;
    private TextView mMessageTextView;
    private int mWidthPixels;
    private ParseObject mSelectedPhotoForAction=null;
    /**
     * Holds the host activity when it implements SignUpNavigationInterface; it is null otherwise,
     * and again after onDetach.
     */
    private SignUpNavigationInterface mProxySignUpNavigationInterface;

    /**
     * onCreate reads back these argument keys; a null or empty user_id selects the signed-in user.
     */
    public static PhotosFragment newInstance (String user_id,boolean is_signup,boolean is_edit_mode) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putBoolean("is_signup",is_signup);
        args.putBoolean("is_edit_mode",is_edit_mode);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the read-only list can request images at half the screen width.
        mWidthPixels = this.getResources().getDisplayMetrics().widthPixels;
        Bundle bundle = getArguments();
        if (bundle!=null) {
            mIsSignUp = getArguments().getBoolean("is_signup",false);
            mIsEditMode = bundle.getBoolean("is_edit_mode");
            mUserId = bundle.getString("user_id");
        }

        // A pointer built from the id has no fields until loadPhotos refreshes it. mIsMe stays
        // false even if the id happens to match the current user's.
        if (mUserId == null || TextUtils.isEmpty(mUserId)) {
            mParseUser = ParseUser.getCurrentUser();
            mIsMe=true;
        } else {
            mParseUser = (ParseUser) ParseObject.createWithoutData("_User", mUserId);
            mParseUser.setObjectId(mUserId);
        }


    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Once both references are cleared, goForward falls through to posting the finish event
        // and goBack does nothing.
        mProxySignUpNavigationInterface=null;
        mSignUpNavigationInterface=null;
    }

    @Override
    protected boolean submitOk() {
        boolean isValid=true;
        // The check uses whatever profilePhoto value the user object holds at the time of the
        // call. On failure it posts a sticky dialog event rather than throwing, and returns false
        // so goForward stops.
        if (mParseUser.getParseObject("profilePhoto")==null) {
            isValid = false;
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("You need a profile photo", "That's the rule", R.drawable.notification_infoicon));
        }
        return isValid;
    }



    @Override
    public void goForward() {
        // Outside the sign-up flow there is no proxy, so passing validation finishes the activity
        // through a sticky event instead.
        if (submitOk()) {
            if (mProxySignUpNavigationInterface!=null)
                mProxySignUpNavigationInterface.goForward();
            else

            EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
        }
    }

    @Override
    public void goBack() {
        // Without a host that implements the interface, going back is a no-op here.
        if (mProxySignUpNavigationInterface!=null)
            mProxySignUpNavigationInterface.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.photos_fragment,container,false);
        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering itself as mSignUpNavigationInterface is what onResume checks to choose the
        // sign-up action bar over the plain title.
        if (activity instanceof SignUpNavigationInterface) {
            mSignUpNavigationInterface=this;
            mProxySignUpNavigationInterface = (SignUpNavigationInterface) activity;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSignUpNavigationInterface!=null) {
            prepareActionBarForSignUpFlow();
        }
        else {
            setTitle(getResources().getString(R.string.photos_ab_title));
            setLeftIcon(false);
        }
        track("Photos management opened");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPhotosLinearLayout = (LinearLayout) view.findViewById(R.id.photos_ll);
        mPhotosGridViewSignUpLinearLayout = (LinearLayout) view.findViewById(R.id.photos_header_new);
        mPhotosGridViewSignUp = (GridView) view.findViewById(R.id.photos_gridview_signup);
        mPhotosExclamationRelativeLayout = (RelativeLayout) view.findViewById(R.id.photos_exclamation_rl);
        // mContext is taken from the base fragment. The inflater is reused for every photo row
        // that loadPhotos adds.
        mLayoutInflater = LayoutInflater.from(mContext);
        mUser_summary = (BuzzElement) mView.findViewById(R.id.user_summary);
        mMyHeaderRelativeLayout = (RelativeLayout) mView.findViewById(R.id.photos_my_header_ll);
        mMessageTextView = (TextView) mView.findViewById(R.id.photos_message);
        // Another user's photos outside edit mode get their message later, in loadPhotos, once the
        // nickname is known.
        if (mIsMe) {
            mMessageTextView.setText("My photos");
        }
        else if (!mIsMe && mIsEditMode ) {
            mMessageTextView.setText("What's my best photo?");
        }
        mOtherHeaderLinearLayout = (LinearLayout) mView.findViewById(R.id.photos_other_header_ll);
        // Edit mode shows the user's own header even when mIsMe is false.
        if (mIsEditMode) {
            mMyHeaderRelativeLayout.setVisibility(View.VISIBLE);
            mOtherHeaderLinearLayout.setVisibility(View.GONE);
        }
        else {
            mMyHeaderRelativeLayout.setVisibility(View.GONE);
            mOtherHeaderLinearLayout.setVisibility(View.VISIBLE);
        }
        // Photos reload every time the view is created, so returning to this fragment always
        // queries the server again.
        loadPhotos();
    }


    private void loadPhotos() {
        // Progress is hidden on either refresh failure or after the photo query returns, so every
        // path clears it.
        showProgress();

        mParseUser.refreshInBackground(new RefreshCallback() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    hideProgress();
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    // The refreshed object, not the original pointer, supplies the summary and the
                    // nickname.
                    mUser_summary.setUser(D4DUser.fromParseObject(object));
                    String nickname = ParseUserHelper.getNickname((ParseUser) object);
                    if (!mIsEditMode && !mIsMe)
                        mMessageTextView.setText(nickname + "'s Photos");
                    ParseRelation<ParseObject> relation = object.getRelation("photos");
                    relation.getQuery().findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            // Once the user is in, progress is hidden here, after the photo query
                            // has returned.
                            hideProgress();
                            // Processing continues when there is no error, or when the error
                            // handler reports that it did not handle the error. The inner branch
                            // then shows the empty state for any error or null list.
                            if (e == null || !ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                                if (e == null && objects != null) {
                                    if (objects.size() > 0) {
                                        mPhotosExclamationRelativeLayout.setVisibility(View.GONE);
                                        mPhotosGridViewSignUpLinearLayout.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        mPhotosExclamationRelativeLayout.setVisibility(View.VISIBLE);
                                        mPhotosGridViewSignUpLinearLayout.setVisibility(View.GONE);
                                    }
                                    // Read-only list of photos unless this is the sign-up flow or editing own photos
                                    if (!mIsSignUp && (!mIsEditMode || !mIsMe)) {
                                        // Clearing first keeps repeated reloads from stacking
                                        // duplicate rows.
                                        mPhotosLinearLayout.removeAllViews();
                                        for (ParseObject photo: objects) {
                                            String photo_url = photo.getParseFile("file").getUrl();
                                            RelativeLayout photoLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.photo_on_photos,null,false);
                                            AQuery aQuery = new AQuery(photoLayout);
                                            // On a 1080-pixel-wide screen, images are requested at
                                            // 540 pixels. Memory and file caching are on, and the
                                            // placeholder is shown until the image loads.
                                            aQuery.id(R.id.photo_iv).image(photo_url,true,true,mWidthPixels / 2,R.drawable.placeholder_userphoto);
                                            ParseObject profilePhoto = mParseUser.getParseObject("profilePhoto");
                                            // Photos are matched to the profile photo by object
                                            // id. The selected marker appears only in edit mode.
                                            boolean isSelected = profilePhoto != null && profilePhoto.getObjectId().equals(photo.getObjectId());
                                            aQuery.id(R.id.photo_selected_iv).visibility( (mIsEditMode &&  isSelected)?View.VISIBLE:View.GONE);
                                            mPhotosLinearLayout.addView(photoLayout);
                                        }
                                    }
                                    else {
                                        // Passing this fragment as the listener means
                                        // onPhotoGridUpdated reloads everything after the grid
                                        // changes the photos.
                                        PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(getContext(), objects, mParseUser, PhotosFragment.this);
                                        mPhotosGridViewSignUp.setAdapter(photoGridAdapter);
                                        photoGridAdapter.notifyDataSetChanged();
                                    }

                                }
                                else {
                                    mPhotosExclamationRelativeLayout.setVisibility(View.VISIBLE);
                                    mPhotosGridViewSignUpLinearLayout.setVisibility(View.GONE);
                                    LogUtils.LOGE(TAG, "", e);
                                }
                            }
                        }
                    });

                }
            }
        });

    }

    @Override
    public void uploadCompleted() {
        // A finished upload triggers a full reload so the new photo and the empty-state visibility
        // are recomputed.
        track("Photos  - photo saved to server");

        loadPhotos();
    }

    @Override
    public void onPhotoGridUpdated() {
        // The grid changes are already on the server, so this refetches the user and relation
        // rather than patching the adapter.
        loadPhotos();
    }
}
