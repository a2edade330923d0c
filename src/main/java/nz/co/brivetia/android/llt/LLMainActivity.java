/*
 * Hosts every screen of the app as a fragment in the container "id/main" and drives navigation
 * through the support back stack, using each Screen name as both the fragment tag and the back
 * stack entry name. navigateToScreen is the single entry point: it finds or builds the fragment,
 * trims the stack, commits, updates the sliding menu highlight and reports the screen to
 * analytics. A left sliding menu built in onCreate calls navigateToScreen from its item listeners,
 * and the toolbar title and action button are set by fragments through the public helpers. All
 * views and resources are resolved by name at runtime through getResourceId.
 */
package nz.co.brivetia.android.llt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavia.android.Util;
import com.seltavia.android.net.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;

import nz.co.brivetia.android.llt.fragments.LLFragmentDealDetail;
import nz.co.brivetia.android.llt.fragments.LLFragmentDeals;
import nz.co.brivetia.android.llt.fragments.LLFragmentEditProfile;
import nz.co.brivetia.android.llt.fragments.LLFragmentHome;
import nz.co.brivetia.android.llt.fragments.LLFragmentHomePicker;
import nz.co.brivetia.android.llt.fragments.LLFragmentListingActions;
import nz.co.brivetia.android.llt.fragments.LLFragmentListingDetail;
import nz.co.brivetia.android.llt.fragments.LLFragmentListingShort;
import nz.co.brivetia.android.llt.fragments.LLFragmentLogin;
import nz.co.brivetia.android.llt.fragments.LLFragmentLove;
import nz.co.brivetia.android.llt.fragments.LLFragmentLoveList;
import nz.co.brivetia.android.llt.fragments.LLFragmentMap;
import nz.co.brivetia.android.llt.fragments.LLFragmentProductDetail;
import nz.co.brivetia.android.llt.fragments.LLFragmentSearch;
import nz.co.brivetia.android.llt.fragments.LLFragmentSettings;
import nz.co.brivetia.android.llt.fragments.LLFragmentSignup;
import nz.co.brivetia.android.llt.fragments.LLFragmentStore;
import nz.co.brivetia.android.llt.fragments.LLFragmentUserProfile;
import nz.co.brivetia.android.llt.fragments.LLFragmentUsersList;
import nz.co.brivetia.android.llt.fragments.LLFragmentWebBrowser;
import nz.co.brivetia.android.llt.gcm.LLGcmManager;

public class LLMainActivity extends FragmentActivity {

    private static final String TAG = LLMainActivity.class.getSimpleName();
    private static final String CURRENT_SCREEN = "CURRENT_SCREEN";

    /**
     * Built in setupSlidingMenu; the user name, avatar and menu item views are looked up inside
     * it, so it must exist before refreshLocalUserInfo or the listener setup runs.
     */
    private SlidingMenu mSlidingMenu;
    private TextView mViewTitle;
    private View mViewSlidingMenuButton;
    /**
     * The menu row now highlighted, or null; setSelectedMenuItem keeps it so it can un-highlight
     * the previous row when the selection moves.
     */
    private View mCurrentSelectedMenuItem;
    /**
     * Caches one instance per reusable screen (see isReusableScreen) so fragmentFactory hands back
     * the same object on later visits instead of building a new one.
     */
    HashMap<Screen, Fragment> mReusableFragments = new HashMap<Screen, Fragment>();

    public String mTwitterReverseAuthTokenUrl;  // TODO this is a hack that needs to be removed

    /**
     * Each constant's toString() is used as the fragment tag and back stack entry name, so
     * renaming a constant changes how existing stack entries are matched.
     */
    public static enum Screen {
        NONE, LOGIN, SIGNUP, HOME, LISTING_SHORT, LISTING_DETAIL, LISTING_ACTIONS, PRODUCT_DETAIL, LOVE_STEP1, LOVE_STEP2, SEARCH, TERMS, PROFILE, WEB_BROWSER, SETTINGS,
        HOME_PICKER, USER_PROFILE, MAP, FOLLOWING_LIST, FOLLOWERS_LIST, LOVE_LIST, EDIT_PROFILE, STORE, DEALS, DEAL_DETAIL
    }

    /**
     * TOOLBAR buttons get pressed-state feedback, MENU buttons become the highlighted menu row
     * before their action runs, OTHER gets neither.
     */
    private enum ButtonType {
        TOOLBAR, MENU, OTHER
    }

    /**
     * Picks the first screen: HOME for a logged-in user, LOGIN otherwise, then lets push
     * notification extras override it for logged-in users only.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "release build");

        // Screens are not restored: their fragments get their data from the caller, not from a
        // saved state, so a recreated activity starts again on its first screen.
        super.onCreate(null);
        // The views below are looked up after this layout is set; setupSlidingMenu then attaches
        // the menu around this content, so the order of these calls matters.
        setContentView(getResourceId("layout/activity_main"));

        Screen currentScreen = Screen.HOME;
        boolean isUserLoggedIn = LLLocalSettingsManager.sharedManager().isUserLoggedIn();
        boolean isFirstRun = LLLocalSettingsManager.sharedManager().isFirstRun();

        if (!isUserLoggedIn) {
            currentScreen = Screen.LOGIN;
        }

        mViewSlidingMenuButton = findViewById(getResourceId("id/button_toggle_menu"));
        mViewTitle = (TextView) findViewById(getResourceId("id/title"));

        // Must run before the listener setup and refreshLocalUserInfo, both of which find views
        // inside the menu layout it installs.
        setupSlidingMenu();
        setupSlidingMenuListeners();
        refreshLocalUserInfo();

        // If first launch, show sliding menu, not before 1 sec to ensure it gets seen
        if (isUserLoggedIn && isFirstRun) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSlidingMenu.toggle(true);
                }
            }, 1000);
        }

        // Start GCM manager
        LLGcmManager.start(this);

        // Handle any push notification registered intents
        Intent intent = getIntent();
        if (isUserLoggedIn && intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle!=null) {
                // Extras are read as "screen" and "id"; a missing id reads as 0, and an
                // unrecognised screen value leaves currentScreen as chosen above.
                String screen = bundle.getString("screen");
                long id = bundle.getLong("id", 0);
                Log.i(TAG, "screen:"+screen+" id:"+id);

                if ("home".equals(screen)) {
                    currentScreen = Screen.HOME;
                } else if ("store".equals(screen)) {
                    currentScreen = Screen.STORE;
                } else if ("user".equals(screen)) {
                    currentScreen = Screen.USER_PROFILE;
                    // With a positive id the profile is opened and given that id here, and the
                    // early return skips the generic navigation below so the screen is not pushed
                    // twice. A "user" extra with id 0 falls through and opens USER_PROFILE without
                    // setting an id.
                    if (id > 0) {
                        LLFragmentUserProfile f = (LLFragmentUserProfile) navigateToScreen(currentScreen);
                        f.setUserId(id);
                        return;
                    }
                }
            }
        }

        navigateToScreen(currentScreen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Send activity result data to fragment, we currently support a fragment
        // evolving to another fragment continuing to receive it
        Fragment f = getSupportFragmentManager().findFragmentById(getResourceId("id/main"));
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order of handling: hide the keyboard, then close an open menu, then confirm exit on the last
     * entry, otherwise pop normally.
     */
    @Override
    public void onBackPressed(){
        hideKeyboard();

        // close sliding menu if open instead of popping off the back stack
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
            return;
        }

        // If there is only one fragment showing ask for confirmation to exit app
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            new AlertDialog.Builder(this).setMessage("Are you sure you want to exit?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("No", null).show();
        } else {
            // The super call pops immediately, so getCurrentScreen below reads the new top entry
            // and the menu highlight follows it, for example back to HOME after leaving SEARCH.
            super.onBackPressed();
            updateSelectedMenu(getCurrentScreen());   // might have back to home or top level menu
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getResourceId("menu/uat"), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // This item opens a dialog prefilled with the current API base URL; Ok stores the edited
        // text and Cancel leaves the setting unchanged.
        if (item.getItemId() == getResourceId("id/menu_api_url")) {
            final EditText input = new EditText(this);
            input.setText(LLLocalSettingsManager.sharedManager().getApiBaseUrl());
            new AlertDialog.Builder(this)
                    .setTitle("Enter the api server url:")
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LLLocalSettingsManager.sharedManager().setApiBaseUrl(input.getText().toString());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).show();
        }  else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "orientation: " + newConfig.orientation);
    }

    /**
     * Finds the view by "id/" plus the given name; a missing view is only logged, so a layout
     * without that id leaves the button with no action.
     */
    private void setButtonAction(String id, ButtonType buttonType, final Runnable action) {
        View btnView = findViewById(getResourceId("id/"+id));
        if (btnView == null) {
            Log.e(TAG, "setButtonAction: cannot find button "+id);
        } else {
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For menu rows the highlight moves before the action runs, so the row is
                    // already marked when navigation starts.
                    if (buttonType == ButtonType.MENU) {
                        setSelectedMenuItem(view);
                    }
                    action.run();
                }
            });
            // Set the hover background color on ACTION_DOWN
            if (buttonType == ButtonType.TOOLBAR) {
                final int bgNormalId = getResourceId("drawable/background_toolbar_button_normal");
                final int bgSelectedId = getResourceId("drawable/background_toolbar_button_selected");

                final ImageView icon = (ImageView) btnView.findViewById(getResourceId("id/icon"));
                final TextView text = (TextView) btnView.findViewById(getResourceId("id/text"));

                // Press feedback is wired only when the button contains an "id/icon" or "id/text"
                // child; other toolbar buttons just get the click.
                if (text != null || icon != null) {
                    btnView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                v.setBackgroundResource(bgSelectedId);
                                // On press the icon gets a grey tint and the text dims; on release
                                // or cancel the tint alpha drops to 0, clearing it, and the text
                                // goes back to opaque white.
                                if (icon != null) icon.setColorFilter(Color.argb(150, 155, 155, 155));
                                if (text != null) text.setTextColor(Color.argb(175, 175, 175, 175));
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                v.setBackgroundResource(bgNormalId);
                                if (icon != null) icon.setColorFilter(Color.argb(0, 155, 155, 155));
                                if (text != null) text.setTextColor(Color.WHITE);
                            }
                            // Returning false leaves the event unconsumed, so the click listener
                            // set above still fires after the touch.
                            return false;
                        }
                    });
                }
            }
        }
    }

    //
    // Title and toolbar button update
    //

    public void setTitle(String text) {
        // Writes straight to the toolbar title view found in onCreate.
        mViewTitle.setText(text);
    }

    /**
     * A fragment sets its toolbar action with this and setToolbarButtonAction; passing 0 and an
     * empty or null text hides the button.
     */
    public void setToolbarButton(String text, int iconResourceId) {
        View actionButton = findViewById(getResourceId("id/toolbar_button_action"));
        // INVISIBLE keeps the button's space in the toolbar, while the icon and text children
        // below use GONE so a button with only one of them does not reserve room for the other.
        if (iconResourceId == 0 && (text == null || text.length() == 0)) {
            actionButton.setVisibility(View.INVISIBLE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }

        ImageView iconView = (ImageView)findViewById(getResourceId("id/toolbarButtonIcon"));
        TextView textView = (TextView) findViewById(getResourceId("id/toolbarButtonText"));

        // 0 means no icon; any other value is used as a drawable resource id.
        if (iconResourceId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(iconResourceId);
            iconView.setVisibility(View.VISIBLE);
        }

        if (text == null || text.length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    //
    // Sliding Menu
    //


    private void setupSlidingMenu() {

        // Left-side menu: dragging anywhere on the content opens it, while on the open menu only
        // the margin takes touches; fade degree 0 turns off the fade.
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setShadowDrawable(getResourceId("drawable/slidingmenu_shadow"));
        mSlidingMenu.setShadowWidthRes(getResourceId("dimen/shadow_width"));
        mSlidingMenu.setBehindOffsetRes(getResourceId("dimen/slidingmenu_offset"));
        mSlidingMenu.setFadeDegree(0f);

        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        // SLIDING_CONTENT attaches the menu so that only the content area slides, which is why
        // this runs after setContentView.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(getResourceId("layout/view_sliding_menu"));

        // The toolbar toggle button both opens and closes the menu.
        setButtonAction("button_toggle_menu", ButtonType.TOOLBAR, new Runnable() {
            @Override
            public void run() {
                mSlidingMenu.toggle();
            }
        });
    }

    /**
     * Every menu row is a MENU button, so tapping it highlights the row before its navigation
     * runs.
     */
    private void setupSlidingMenuListeners() {

        setButtonAction("slidingmenu_item_home", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(Screen.HOME);
            }
        });

        setButtonAction("slidingmenu_item_love", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(Screen.LOVE_STEP1);
            }
        });

        setButtonAction("slidingmenu_item_search", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(LLMainActivity.Screen.SEARCH);
            }
        });

        setButtonAction("slidingmenu_item_terms", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(Screen.TERMS);
            }
        });

        setButtonAction("slidingmenu_item_logout", ButtonType.MENU, new Runnable() {
            public void run() {
                // Log out
                LLLocalSettingsManager.sharedManager().setAuthToken(null);
                LLLocalSettingsManager.sharedManager().setUserInfo(-1, null, null);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                navigateToScreen(Screen.LOGIN);
            }
        });

        setButtonAction("slidingmenu_item_store", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(Screen.STORE);
            }
        });

        setButtonAction("slidingmenu_item_deals", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(Screen.DEALS);
            }
        });

        setButtonAction("slidingmenu_item_settings", ButtonType.MENU, new Runnable() {
            public void run() {
                navigateToScreen(Screen.SETTINGS);
            }
        });

        setButtonAction("local_user_name", ButtonType.MENU, new Runnable() {
            public void run() {
                // Navigate to users profile
                LLFragmentUserProfile f = (LLFragmentUserProfile) navigateToScreen(Screen.USER_PROFILE);
                f.setUserId(-1);
            }
        });
    }


    /**
     * Returns the fragment shown for the screen, or null when fragmentFactory has no case for it.
     * Callers may configure the returned fragment right away because the commit below runs later
     * on the main thread.
     */
    public Fragment navigateToScreen(Screen screen) {
        hideKeyboard();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Check if the fragment exists in the back stack
        Fragment userFragment = fragmentManager.findFragmentByTag(screen.toString());

        if (userFragment == null) {
            // New fragment

            userFragment = fragmentFactory(screen);
            if (userFragment == null) {
                Log.e(TAG, "navigateToScreen: null fragment for " + screen.toString());
                return null;
            }

            // Going home clears the whole stack inclusively and starts again with a fresh HOME
            // entry, and the home row is highlighted straight away.
            if (screen == Screen.HOME) {
                // Pop everything beside the home fragment before adding a new Home
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                setSelectedMenuItem(findViewById(getResourceId("id/slidingmenu_item_home")));
            } else if (isTopLevelMenu(screen)) {
                // Pop everything beside the home fragment and its children before adding a new top level menu fragment
                getSupportFragmentManager().popBackStack(Screen.HOME.toString(), 0);
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Log.i(TAG, "added to stack:" + screen.toString());
            // The entry name and the fragment tag are both the screen name, which lets
            // findFragmentByTag, popBackStack(name) and getCurrentScreen all match the same entry.
            fragmentTransaction.addToBackStack(screen.toString());
            fragmentTransaction.replace(getResourceId("id/main"), userFragment, screen.toString());
            fragmentTransaction.commit();
        } else {
            // Existing fragment in back stack, simply pop off everything above it
            Log.v(TAG, "existing fragment:" + screen.toString());

            int initialStack = fragmentManager.getBackStackEntryCount();
            // The pop below runs later, so whether the fragment is already on top is read from the
            // top entry's name before it.
            boolean isTop = initialStack > 0
                    && screen.toString().equals(fragmentManager.getBackStackEntryAt(initialStack - 1).getName());
            // Flag 0 pops only the entries above the named one, leaving the existing fragment on
            // top.
            fragmentManager.popBackStack(screen.toString(), 0);
            // A fragment already on top has its onResume called after 100 ms so it can refresh as
            // if it had been shown again.
            if (isTop) {
                // This was the top fragment, WARNING: using a hack to fake onResume but FAR from perfect

                Handler handler = new Handler();
                final Fragment topFragment = userFragment;
                Log.d(TAG, "Top fragment, faking onResume in 100 ms");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        topFragment.onResume();
                    }
                }, 100);
            }
        }
        Log.d(TAG, "total fragments:" + fragmentManager.getBackStackEntryCount());

        // Hide menu
        if (getSlidingMenu().isMenuShowing()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSlidingMenu().toggle();
                }
            }, 200);
        }

        // Only the four top-level screens change the highlight; other screens keep the current
        // one.
        updateSelectedMenu(screen);

        // Analytics is skipped in debug builds; otherwise the screen name is set as the "&cd"
        // field of an app view hit.
        if (!Util.isDebugBuild(this)) {
            Tracker v3EasyTracker = EasyTracker.getInstance(this);
            v3EasyTracker.set("&cd", screen.toString());
            v3EasyTracker.send(MapBuilder.createAppView().build());
        }

        return userFragment;
    }

    private SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }


    /**
     * Cached screens come back from mReusableFragments; everything else is built new each call.
     * Unknown screens such as NONE or PROFILE log an error and return null.
     */
    private Fragment fragmentFactory(Screen type) {
        Fragment result = null;
        boolean isReusableScreen = isReusableScreen(type);
        if (isReusableScreen && mReusableFragments.containsKey(type)) {
            Log.d(TAG, "reusing existing fragment");
            result = mReusableFragments.get(type);
        } else {
            switch (type) {
                case HOME:
                    result = new LLFragmentHome();
                    break;
                case LISTING_SHORT:
                    result = new LLFragmentListingShort();
                    break;
                case LISTING_DETAIL:
                    result = new LLFragmentListingDetail();
                    break;
                case PRODUCT_DETAIL:
                    result = new LLFragmentProductDetail();
                    break;
                case LOVE_STEP1:
                    // LOVE_STEP1 uses a search fragment in love mode; it is not a reusable screen,
                    // so it never shares the cached SEARCH instance.
                    result = new LLFragmentSearch().setLoveMode();
                    break;
                case LOVE_STEP2:
                    result = new LLFragmentLove();
                    break;
                case LOGIN:
                    result = new LLFragmentLogin();
                    break;
                case SIGNUP:
                    result = new LLFragmentSignup();
                    break;
                case WEB_BROWSER:
                    result = new LLFragmentWebBrowser();
                    break;
                case HOME_PICKER:
                    result = new LLFragmentHomePicker();
                    break;
                case SEARCH:
                    result = new LLFragmentSearch();
                    break;
                case SETTINGS:
                    result = new LLFragmentSettings();
                    break;
                // TERMS is a web browser fragment given a fixed title and URL; because it is keyed
                // by TERMS and not WEB_BROWSER, it is built new each time and never cached.
                case TERMS: {
                    LLFragmentWebBrowser wbfTerms = new LLFragmentWebBrowser();
                    wbfTerms.mTitle = getResources().getString(getResourceId("string/link_terms_of_use"));
                    wbfTerms.mUrl = "http://www.shop-app.example/p/support/legal-stuff/web-mobile-terms-of-use?mobile_app=true";
                    result = wbfTerms;
                    break;
                }
                case USER_PROFILE:
                    result = new LLFragmentUserProfile();
                    break;
                case MAP:
                    result = new LLFragmentMap();
                    break;
                // Follower and following lists are the same fragment class, told apart by the flag
                // passed to setIsFollowers.
                case FOLLOWERS_LIST: {
                    LLFragmentUsersList ffl = new LLFragmentUsersList();
                    ffl.setIsFollowers(true);
                    result = ffl;
                    break;
                }
                case FOLLOWING_LIST: {
                    LLFragmentUsersList ffl = new LLFragmentUsersList();
                    ffl.setIsFollowers(false);
                    result = ffl;
                    break;
                }
                case LOVE_LIST:
                    result = new LLFragmentLoveList();
                    break;
                case EDIT_PROFILE:
                    result = new LLFragmentEditProfile();
                    break;
                case LISTING_ACTIONS:
                    result = new LLFragmentListingActions();
                    break;
                case STORE:
                    result = new LLFragmentStore();
                    break;
                case DEALS:
                    result = new LLFragmentDeals();
                    break;
                case DEAL_DETAIL:
                    result = new LLFragmentDealDetail();
                    break;
                default:
                    Log.e(TAG, "fragmentFactory - unknown screen: " + type.toString());
                    break;
            }

            // Only reached when no cached instance existed, so the first instance built for a
            // reusable screen is the one reused afterwards.
            if (isReusableScreen) {
                Log.d(TAG, "adding the new fragment to the reusable list");
                mReusableFragments.put(type, result);
            }
        }

        return result;
    }

    private boolean isReusableScreen(Screen type) {
        // These three screens get one long-lived instance each through mReusableFragments.
        return type == Screen.HOME || type == Screen.SEARCH || type == Screen.WEB_BROWSER;
    }

    //
    // Keyboard control
    //

    public int getResourceId(String resourceName) {
        // Takes "type/name", for example "id/main" or "layout/activity_main", and resolves it
        // against this app's package; Resources.getIdentifier returns 0 when there is no such
        // resource.
        return getResources().getIdentifier(resourceName, null, getPackageName());
    }

    public void hideKeyboard() {
        // The window token of the main container is used to hide whatever soft keyboard the window
        // is showing.
        View mainView = findViewById(getResourceId("id/main"));
        InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mainView.getApplicationWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Focus is requested before the toggle so the keyboard opens for this view.
        view.requestFocus();
        im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    //
    // Local User Info
    //

    public void refreshLocalUserInfo() {
        // Reloads the menu header from local settings; call it again after the stored user name or
        // avatar changes.
        LLLocalSettingsManager localSettings = LLLocalSettingsManager.sharedManager();

        // Update user name
        TextView profileName = (TextView) mSlidingMenu.findViewById(getResourceId("id/local_user_name"));
        profileName.setText(localSettings.getLocalUserName());

        // Update avatar
        ImageView imgAvatarView = (ImageView) mSlidingMenu.findViewById(getResourceId("id/local_user_avatar"));
        // Passes the stored avatar URL with 90 and 90 to the image loader for the menu avatar
        // view.
        ImageLoader.setImageLargeForListView(imgAvatarView, null, localSettings.getLocalUserAvatarUrl(), 90, 90, null);
    }


    private void setSelectedMenuItem(View view) {
        // Reselecting the current row does nothing; passing null clears the highlight without
        // selecting anything.
        if (view == mCurrentSelectedMenuItem) {
            return;
        }

        if (view != null) {
            final ImageView icon = (ImageView) view.findViewById(getResourceId("id/icon"));
            final TextView text = (TextView) view.findViewById(getResourceId("id/text"));
            final View marker = view.findViewById(getResourceId("id/marker"));

            // The new row's icon and text get the highlight colour and its marker is shown; the
            // previous row's tint alpha is then set to 0, its text goes back to white and its
            // marker is hidden.
            if (icon != null) icon.setColorFilter(Color.argb(255, 222, 2, 74));
            if (text != null) text.setTextColor(Color.argb(255, 222, 2, 74));
            if (marker != null) marker.setVisibility(View.VISIBLE);
        }

        if (mCurrentSelectedMenuItem != null) {
            final ImageView icon = (ImageView) mCurrentSelectedMenuItem.findViewById(getResourceId("id/icon"));
            final TextView text = (TextView) mCurrentSelectedMenuItem.findViewById(getResourceId("id/text"));
            final View marker = mCurrentSelectedMenuItem.findViewById(getResourceId("id/marker"));

            if (icon != null) icon.setColorFilter(Color.argb(0, 222, 2, 74));
            if (text != null) text.setTextColor(Color.WHITE);
            if (marker != null) marker.setVisibility(View.INVISIBLE);
        }

        mCurrentSelectedMenuItem = view;
    }


    public void setToolbarButtonAction(Runnable action) {
        // Rebinds the shared toolbar action button; each call replaces the previous click and
        // touch listeners.
        setButtonAction("toolbar_button_action", ButtonType.TOOLBAR, action);
    }

    //
    // Sliding Menu Control
    //

    public void disableMenuSliding() {
        // Stops the menu from opening by drag, but the toggle button stays visible and can still
        // open it.
        getSlidingMenu().setSlidingEnabled(false);
    }

    public void disableMenu() {
        // Stops dragging and hides the toggle button, so the menu cannot be opened at all until
        // enableMenu.
        getSlidingMenu().setSlidingEnabled(false);
        mViewSlidingMenuButton.setVisibility(View.GONE);
    }

    public void enableMenu() {
        getSlidingMenu().setSlidingEnabled(true);
        mViewSlidingMenuButton.setVisibility(View.VISIBLE);
    }

    public void disableSliding() {
        getSlidingMenu().setSlidingEnabled(false);
    }

    public void navigateBack() {
        // Pops only the top entry and does not update the menu highlight.
        getSupportFragmentManager().popBackStack();
    }

    //
    // Utils
    //

    void updateSelectedMenu(Screen newScreen) {
        // Screens other than these four leave the current highlight as it is.
        switch (newScreen) {
            case HOME:
                setSelectedMenuItem(findViewById(getResourceId("id/slidingmenu_item_home")));
                break;
            case LOVE_STEP1:
                setSelectedMenuItem(findViewById(getResourceId("id/slidingmenu_item_love")));
                break;
            case SEARCH:
                setSelectedMenuItem(findViewById(getResourceId("id/slidingmenu_item_search")));
                break;
            case TERMS:
                setSelectedMenuItem(findViewById(getResourceId("id/slidingmenu_item_terms")));
                break;
        }
    }

    /**
     * Maps the name of the top back stack entry to one of the four top-level screens; any other
     * screen, or an empty stack, gives NONE, which updateSelectedMenu ignores.
     */
    private Screen getCurrentScreen() {
        Screen result = Screen.NONE;
        FragmentManager fm = getSupportFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        if (entryCount > 0) {
            FragmentManager.BackStackEntry stackEntry = fm.getBackStackEntryAt(entryCount-1);
            if (Screen.HOME.toString().equals(stackEntry.getName())) {
                result = Screen.HOME;
            } else if (Screen.LOVE_STEP1.toString().equals(stackEntry.getName())) {
                result = Screen.LOVE_STEP1;
            } else if (Screen.SEARCH.toString().equals(stackEntry.getName())) {
                result = Screen.SEARCH;
            } else if (Screen.TERMS.toString().equals(stackEntry.getName())) {
                result = Screen.TERMS;
            }
        }
        return result;
    }

    private boolean isTopLevelMenu(Screen screen) {
        // The screens that hang directly off HOME in the stack; navigating to any of the others
        // except HOME keeps the stack below it.
        return screen == Screen.HOME || screen == Screen.LOVE_STEP1 || screen == Screen.SEARCH || screen == Screen.TERMS;
    }
}
