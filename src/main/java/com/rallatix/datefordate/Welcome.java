/*
 * Landing screen that either forwards a returning user or shows a five-page tutorial pager with
 * login, sign-up and sneak peek buttons. onCreate builds the views first and then calls
 * handleUserLogged. That call sends a user who finished sign-up to MainFragmentActivity and an
 * authenticated but unfinished user to SignUpActivity; anyone else stays here. Each resume also
 * schedules a two-second check that can still send a signed user on, and onPause cancels it. The
 * static welcomeActivity points at the live instance until that same instance is destroyed.
 */
package com.rallatix.datefordate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.rallatix.datefordate.activities.SneakPeekActivity;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.util.Locater;
import com.rallatix.datefordate.util.ParseUserHelper;
import com.rallatix.datefordate.util.SetFont;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class Welcome extends DateForDateFragmentActivity {
	/**
	 * Set in onCreate, and cleared in onDestroy only if it still points at the instance being
	 * destroyed.
	 */
	public static Welcome welcomeActivity = null;
	/**
	 * Holds the pager width in pixels from onCreate; it stays 0 until a Welcome has been created.
	 */
	public static float ScreenWidth = 0;
	static boolean mSkipQuiz = false;
	MaterialProgressBar materialProgressBar;
	private final Handler mHandler = new Handler();

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets any Context start Welcome, not only an Activity, and CLEAR_TOP
	 * removes the activities above an existing Welcome in the task. skipQuiz goes into a static
	 * field, not into the intent.
	 */
	public static void startWelcomeActivity(final Context context,
			final boolean skipQuiz) {
		final Intent welcomeIntent = new Intent(context, Welcome.class);
		mSkipQuiz = skipQuiz;
		welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(welcomeIntent);
	}

	@Override
	public void showProgress() {
		super.showProgress();
		// mProgressBar is assigned in onCreate, so this depends on onCreate having run.
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		super.hideProgress();
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ParseAnalytics.trackAppOpened(getIntent());
		ParseInstallation.getCurrentInstallation().saveInBackground();
		setContentView(R.layout.welcome);

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		welcomeActivity = this;

		SetFont.forView(this, R.id.login_text, SetFont.CustomFont.SANS_REGULAR);
		SetFont.forView(this, R.id.signup_text,
				SetFont.CustomFont.SANS_REGULAR);
		SetFont.forView(this, R.id.sneakpeek_text,
				SetFont.CustomFont.SANS_REGULAR);

		mProgressBar = (MaterialProgressBar) this
				.findViewById(R.id.progressbar);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
		pager.setAdapter(new TutorialPagerAdapter());
		pager.setCurrentItem(0);
		pagerIndicator.setViewPager(pager);

		// Full screen width, height scaled to the 640x624 tutorial images
		ViewGroup.LayoutParams params = pager.getLayoutParams();
		params.width = getWindowManager().getDefaultDisplay().getWidth();
		// Uses integer math: on a display 1080 pixels wide the height is 1080 * 624 / 640 = 1053.
		params.height = (params.width * 624) / 640;
		pager.setLayoutParams(params);
		ScreenWidth = params.width;

		// Called last, because it may start another activity and finish this one straight away.
		handleUserLogged();
	}

	private void handleUserLogged() {
		Locater.getInstance(this);
		ParseUser parseUser = ParseUser.getCurrentUser();
		if (parseUser != null) {
			// For a finished user, analytics, push channels and chats are set up before the main
			// screen opens. With no user, or one who is not authenticated, Welcome stays on
			// screen.
			if (ParseUserHelper.isSignUpFinished(parseUser)) {
				ParseUserHelper.setupMixpanel(mMixpanelAPI);

				ParsePush.subscribeInBackground("news");
				// A per-user channel made of "user_" followed by the user's object id.
				ParsePush.subscribeInBackground("user_"
						+ parseUser.getObjectId());

				ParseApplication.getInstance().getChatsManager().requestChats();
				ParseApplication.getInstance().getChatsManager().initChat();

				Intent i = new Intent(this, MainFragmentActivity.class);
				// A tapped push opens this launcher; its extras name the tab to show.
				i.putExtras(getIntent());
				startActivity(i);
				finish();
			} else if (parseUser.isAuthenticated()) {
				Intent i = new Intent(this, SignUpActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

	@Override
	protected D4DFragment getMainFragment() {
		return null;
	}

	/**
	 * Each of its five pages is a single ImageView, which serves both as the page view and as the
	 * key object.
	 */
	private static class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageView image = (ImageView) inflater.inflate(
					R.layout.image_for_pager, container, false);
			// Positions 0 to 4 match getCount; any other position would leave the image without a
			// drawable.
			switch (position) {
			case 0:
				image.setImageResource(R.drawable.tutorial0);
				break;
			case 1:
				image.setImageResource(R.drawable.tutorial1);
				break;
			case 2:
				image.setImageResource(R.drawable.tutorial2);
				break;
			case 3:
				image.setImageResource(R.drawable.tutorial3);
				break;
			case 4:
				image.setImageResource(R.drawable.tutorial4);
				break;
			}
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the view it added.
			return view == object;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setActionBarTitle(getString(R.string.hello_title));

		// Runs 2 seconds after each resume, unless the screen pauses first. postSticky keeps the
		// hide event for subscribers that register later, and a signed user is sent on to the
		// main screen.
		final Runnable startWelcome = new Runnable() {
			public void run() {
				EventBus.getDefault().postSticky(
						new Events.HideDialogStickyUiEvent());
				final ParseUser parseUser = ParseUser.getCurrentUser();
				if (ParseUserHelper.isUserSigned(parseUser)) {
					launchFindADate();
				}
			}
		};
		mHandler.postDelayed(startWelcome, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing null removes every pending callback and message on this handler, including the
		// delayed startWelcome.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check keeps a newer Welcome's reference when an older instance is destroyed after
		// it.
		if (welcomeActivity == this) {
			welcomeActivity = null;
		}
	}

	/**
	 * The icon here is the app's logo: its tap is dropped, or the next screen would take it as its
	 * own up arrow and close.
	 */
	public void onEventMainThread(Events.UpArrowClickedEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
	}

	/**
	 * Opens the main screen without passing on the incoming extras, unlike handleUserLogged, and
	 * finishes Welcome.
	 */
	private void launchFindADate() {
		final Intent i = new Intent(this, MainFragmentActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * The single View parameter is the form Android requires for click handlers named in a layout;
	 * the view itself is not read.
	 */
	public void login(View v) {

		Intent intent = new Intent(this, LogIn.class);
		startActivity(intent);
	}

	/**
	 * Starts the wizard without finishing, so backing out of its first step returns here.
	 */
	public void signup(View v) {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
	}

	public void sneakpeek(View v) {
		Intent intent = new Intent(this, SneakPeekActivity.class);
		startActivity(intent);
	}

}
