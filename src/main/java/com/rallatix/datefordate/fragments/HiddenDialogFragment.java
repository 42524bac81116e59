/*
 * Shows a notification panel that slides down into place to show and slides back up to hide,
 * filled through displayMessage with a title, message and icon. The views come from onCreateView,
 * so showDialog, displayMessage, isInvitationVisible and setClickListener need the view to exist
 * first. The instance is retained across activity re-creation, and mShouldBeVisible remembers the
 * last requested state so that a hide animates only after a show.
 */
package com.rallatix.datefordate.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.util.SetFont;

public class HiddenDialogFragment extends Fragment {
  private static final String TAG = HiddenDialogFragment.class.getSimpleName();
  //true while the dialog is meant to be shown
  private boolean mShouldBeVisible = false;

  private RelativeLayout invitationContainer;
  private TextView mInvitationUserNameTv;
  private ImageView mInvitationUserPhotoImageView;
  private View mView;
  private AQuery mAQ;

  private ImageView imageIv = null;
  private TextView titleTv = null;
  private TextView messageTv = null;

  private String avatarUrl;

  //animation
  private TranslateAnimation animateShow;
  private TranslateAnimation animateHide;
  /**
   * Duration in milliseconds of both slide animations.
   */
  private static final int ANIMATION_DURATION = 600;
  private String mUserName;
  private int mChatId;
  /**
   * Slide distance in pixels, read in onCreate from the hidden_dialog_height dimension, so each
   * slide covers one dialog height.
   */
  private int mDialogHeight;

  public HiddenDialogFragment() {
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.hidden_dialog, container, false);
    invitationContainer = (RelativeLayout) mView.findViewById(R.id.hidden_dialog_container);

    imageIv = (ImageView) mView.findViewById(R.id.notification_icon);
    titleTv = (TextView) mView.findViewById(R.id.notification_title);
    messageTv = (TextView) mView.findViewById(R.id.notification_message);
    SetFont.forView(titleTv, SetFont.CustomFont.HAGIN_CAPS);
    SetFont.forView(messageTv, SetFont.CustomFont.SANS_LIGHT);

    mAQ = new AQuery(mView);

    return mView;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDialogHeight = getResources().getDimensionPixelSize(R.dimen.hidden_dialog_height);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Keeps this instance, with its animations and visibility state, across activity re-creation.
    setRetainInstance(true);
    if(savedInstanceState == null){
      setUpListeners();
    }
  }


  @Override public void onPause() {
    super.onPause();

  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  private void setUpListeners() {

  }

  public void showDialog(boolean show){
    View view = invitationContainer;
    // Both animations are built on the first call, once mDialogHeight has been read, and reused
    // afterwards.
    if (animateShow == null) {
      animateShow = new TranslateAnimation(0, 0, -mDialogHeight, 0);
      animateShow.setDuration(ANIMATION_DURATION);
    }
    if (animateHide == null) {
      animateHide =
          new TranslateAnimation(0, 0, 0, -mDialogHeight);
      animateHide.setDuration(ANIMATION_DURATION);

      animateHide.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {

        }

        @Override public void onAnimationRepeat(Animation animation) {

        }

        @Override public void onAnimationEnd(Animation animation) {

        }
      });
    }
    //show when requested; hide only if it was meant to be visible before
    if(show){
      view.setVisibility(View.VISIBLE);
      view.startAnimation(animateShow);
    }
    // A hide without a preceding show is ignored, so no slide-up plays for a panel that was never
    // shown.
    if (!show && mShouldBeVisible) {
      view.startAnimation(animateHide);
      view.setVisibility(View.INVISIBLE);
    }

    mShouldBeVisible = show;
  }

  public boolean isInvitationVisible(){
    // Reports the container's actual visibility, not mShouldBeVisible.
    return invitationContainer.getVisibility() == View.VISIBLE;
  }

  public void setAvatar(String url) {

  }


  public void setChatId(int chatId) {
    mChatId = chatId;
  }

  /**
   * An empty or null title or message leaves the current text in place; the icon is replaced on
   * every call.
   */
  public void displayMessage(String title, String message, int res) {
    if(!TextUtils.isEmpty(title))
      titleTv.setText(title);
    if (!TextUtils.isEmpty(message))
      messageTv.setText(message);
    imageIv.setImageResource(res);
  }

  public void setClickListener(View.OnClickListener listener){
    // Clicks anywhere on the panel's root view reach the listener.
    mView.setOnClickListener(listener);
  }
}
