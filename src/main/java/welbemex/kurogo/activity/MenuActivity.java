/*
 * Abstract activity base that provides a left navigation drawer and a toolbar popup user menu,
 * both filled from menu data cached in KurogoSite. The KurogoMenusListener callbacks
 * navigationMenuUpdate and userMenuUpdate pass data to setupNavigationMenu and setupUserMenu,
 * which build views on the UI thread and then invalidate the options menu. onPrepareOptionsMenu
 * then reads two pieces of shared state: the user menu stored as the anchor view's tag, and the
 * profile bitmap stored as a keyed tag on the drawer layout. When data is missing, opening the
 * drawer or tapping the profile item starts FetchNavigationMenu or FetchUserMenu.
 * onSiteThemeUpdated recolors the views and replays any cached menus, and a Snackbar-based bottom
 * loader shows progress over the content frame.
 */
package welbemex.kurogo.activity;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import welbemex.kurogo.R;
import welbemex.kurogo.api.OKLegacyNavigation;
import welbemex.kurogo.api.OKMenus;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.KGOMenuFooter;
import welbemex.kurogo.navigation.data.KGOMenuInterface;
import welbemex.kurogo.navigation.data.KGOMenuSearchInput;
import welbemex.kurogo.navigation.ui.KGOMenuAdapter;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.utils.HttpUtils;
import welbemex.kurogo.views.SnackbarLoader;

/**
 * Base class for activities where we want a navigation menu. This class sets
 * up the menu and implements the callbacks for fetching menu data.
 */
public abstract class MenuActivity extends KGOCallbacksSuperActivity
        implements KurogoSite.KurogoMenusListener, SiteTheme.SiteThemeUpdatedListener {

	public static final String TAG = "MenuActivity";
	
	/**
	 * Width of the user menu popup in dp; setupUserMenu multiplies it by the screen density, so
	 * 280 at density 2.0 gives 560 px.
	 */
	public static final float MENU_WIDTH = 280;
	protected DrawerLayout mDrawerLayout;
    protected View mNavDrawer;
	protected Toolbar mToolbar;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * First item of the inflated options menu, reassigned on every onPrepareOptionsMenu; it stays
     * null until the menu has been prepared once, which is why setupUserMenu checks it.
     */
    protected MenuItem mUserMenu;
    protected ListView mNavList;
    /**
     * Popup listing the user menu, anchored to the anchor view; setupUserMenu creates it lazily
     * and drops it when handed a null menu.
     */
    protected android.support.v7.widget.ListPopupWindow mUserMenuList;
    /**
     * Intent extras; the LayoutResource key, when present, replaces the default content layout.
     */
    protected Bundle mExtras;    
    /**
     * Search header added to the drawer list the first time a navigation menu has a search input;
     * later menus without one hide it rather than remove it.
     */
    protected SearchView mHeaderSearchView;
    /**
     * Drawer footer, either a TextView for site text or a WebView for HTML; it is added once, and
     * later updates only toggle its visibility.
     */
    protected android.view.View mNavListFooter; 
    /**
     * Three states: null when no theme has been applied, which also makes setupNavigationMenu
     * download the toolbar navigation icon; true for the dark theme and dark profile icon; false
     * for the default theme.
     */
    protected Boolean  mDarkIcon;
    /**
     * Height of the bundled menu_user drawable, used to resize the downloaded profile icon so it
     * matches the placeholder.
     */
    protected int mIconSize;
    
    /**
     * One-shot flag: when it is set on a ModuleActivity, the next menu callback of either kind
     * runs hideShowActionBar once and clears it.
     */
    protected boolean mRunHideShow = false;
    /**
     * Current bottom loader; each showBottomLoader call that passes its guards replaces it.
     */
    private SnackbarLoader mSnack = null;

    /**
     * The toolbar starts invisible and the support action bar hidden, and the drawer starts locked
     * closed until setupNavigationMenu unlocks it after loading content.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measured before setContentView because it depends only on resources, not on the layout.
        mIconSize = getResources().getDrawable(R.drawable.menu_user).getIntrinsicHeight();
        
        mExtras = getIntent().getExtras();

        if (mExtras != null && mExtras.containsKey("LayoutResource")) {
            setContentView(mExtras.getInt("LayoutResource"));
        } else {
            setContentView(R.layout.activity_module);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavDrawer = findViewById(R.id.left_drawer);
        mNavList = (ListView) findViewById(R.id.left_drawer_list);
        // The empty view shows until setupNavigationMenu sets an adapter with items.
        mNavList.setEmptyView(findViewById(R.id.left_drawer_empty));
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null){
        	mToolbar.setVisibility(View.INVISIBLE);
        	setSupportActionBar(mToolbar);
        	if (getSupportActionBar() != null) {
        		getSupportActionBar().hide();
        	}
        } 
       
        // The toggle needs mDrawerLayout and mToolbar, so it must be built after both lookups.
        // setupDrawerToggle also adds it as the drawer's listener.
        setupDrawerToggle();
        // lock out swipe gesture
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Refresh the up indicator and resync the toggle after a configuration change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle!=null){
            mDrawerToggle.onConfigurationChanged(newConfig);
	        mDrawerToggle.syncState();
        }

    }

    /**
     * Syncing after onPostCreate makes the toggle icon match a drawer state restored from
     * savedInstanceState.
     */
    @Override
    public void onPostCreate(android.os.Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	if (mDrawerToggle!=null){
    		mDrawerToggle.syncState();
    	}
    }


	/**
	 * Passing mToolbar lets the toggle own the toolbar's navigation button, so its taps reach
	 * onOptionsItemSelected through mDrawerToggle.
	 */
	final void setupDrawerToggle() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
        		mToolbar, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public final void onDrawerClosed(View view) {

                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening the drawer with no navigation data starts a fetch; meanwhile the list
                // shows its empty view.
                if (KurogoSite.getNavigationMenuData() == null) {
                    new FetchNavigationMenu().execute();
                } else if (userMenuOpen()) {
                    // Closes the user popup so the popup and the drawer are not open together.
                    mUserMenuList.dismiss();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }

        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

	/**
	 * A navbar icon style containing "dark" in any letter case, such as "Dark-Icons", picks
	 * DarkAppTheme; a null theme resets mDarkIcon to null and falls back to AppTheme.
	 */
	final void setupTheme(SiteTheme theme) {
   		if (theme == null) { 
    		mDarkIcon = null;
    		setTheme(R.style.AppTheme);    		
    		return;
   		}
		if (!TextUtils.isEmpty(theme.mNavbarIconStyle) && theme.mNavbarIconStyle.toLowerCase().contains("dark")) {
    		setTheme(R.style.DarkAppTheme);
    		mDarkIcon = true;
    	} else {
    		mDarkIcon = false;
    		setTheme(R.style.AppTheme);
    	}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu treats item 0 of this menu as the user menu item.
        getMenuInflater().inflate(R.menu.menu_module_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hide or show menu items depending on whether navigation menu has loaded
        mUserMenu = menu.getItem(0);
         // setupUserMenu sets the anchor view's tag as its last step, so a non-null tag means the
         // user menu is ready.
         if (findViewById(R.id.anchor).getTag() != null) {
            KGOMenuInterface menuline = (KGOMenuInterface) findViewById(R.id.anchor).getTag();
            mUserMenu.setEnabled(true);
            if (!TextUtils.isEmpty(menuline.getTitle())) {
            	mUserMenu.setTitle(menuline.getTitle());
            }
            // Icon priority: first the downloaded profile bitmap stored by profileIconTarget, then
            // the dark or light bundled icon chosen by mDarkIcon.
            if (mDrawerLayout.getTag(R.id.drawer_layout) != null) {    
            	mUserMenu.setIcon((Drawable)mDrawerLayout.getTag(R.id.drawer_layout));
            } else if (mDarkIcon != null && mDarkIcon) {
            	mUserMenu.setIcon(R.drawable.menu_user_dark);
            } else {
            	mUserMenu.setIcon(R.drawable.menu_user);
            }
            if (mUserMenu != null && mUserMenu.getIcon() != null) { 
            	mUserMenu.getIcon().invalidateSelf();
            }
        } else {
            // no user menu yet: keep it disabled until the navigation menu has loaded
            if (KurogoSite.getNavigationMenuData() == null) {
                mUserMenu.setEnabled(false);
            }
        }
        if (mNavList != null){
            mNavList.invalidate();     
        }
        mNavDrawer.invalidate(); 
        // Returning true keeps the options menu displayed.
        return true;
    }
    
    /**
     * The profile item closes the drawer, then fetches whichever menu is missing (navigation
     * before user) or shows the user popup with a fresh adapter; any other item, including the
     * toolbar navigation button, is passed to the drawer toggle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	 super.onOptionsItemSelected(item);
    	 if (item.getItemId() == R.id.menu_profile) {
    		 if (mDrawerLayout.isDrawerVisible(mNavDrawer)) {
                 mDrawerLayout.closeDrawer(mNavDrawer);
             }
             // A tap that only starts a fetch shows nothing; a later tap, once both menus are
             // cached, opens the popup.
             if (KurogoSite.getNavigationMenuData() == null) {
                 new FetchNavigationMenu().execute();
             } else if (KurogoSite.getUserMenuData() == null) {
                 new FetchUserMenu().execute();
             } else {
                 if (mUserMenuList != null) {
                	 // The popup's ListView exists only once it is showing, so the adapter and
                	 // padding are applied after the first show call.
                	 mUserMenuList.show();                	 
                	 ListView listView = mUserMenuList.getListView();
                	 if (listView != null && KurogoSite.getUserMenuData() != null) {
                		 listView.setAdapter(new KGOMenuAdapter(KurogoSite.getUserMenuData(),false));
                         final int padding = getResources().getInteger(R.integer.menuPadding);
                         // Vertical padding comes from the menuPadding resource; horizontal
                         // padding is a fixed 4 px.
                         final int horizontalPadding = 4;
                		 listView.setPadding(horizontalPadding, padding, horizontalPadding, padding);
                    } 
                	 mUserMenuList.show();
                     return true;
                 }
             }
    	 } else { 
    			return mDrawerToggle.onOptionsItemSelected(item);
    	 }
    	
    	 // Reached when the tap only started a fetch or when no popup has been created yet.
    	 return false;
    }

    @Override
    public void finish() {
        super.finish();  
        // Cancels pending loads into the two Target fields so their callbacks do not update this
        // activity after finish.
        Picasso.get().cancelRequest(profileIconTarget);
        Picasso.get().cancelRequest(navIconTarget);
        KurogoSite.removeMenusListener(this);
    }


    final boolean userMenuOpen() {
        return mUserMenuList != null && mUserMenuList.isShowing();
    }

    @Override
    public void navigationMenuUpdate(final KGOMenuInterface navigationMenu) {
    	if (navigationMenu == null) {
    		return;
    	}
    	if (mRunHideShow && this instanceof ModuleActivity){
            final ModuleActivity moduleAct = (ModuleActivity) this;
    		mRunHideShow = false;
    		// runOnUiThread runs the Runnable at once when already on the UI thread and queues it
    		// otherwise.
    		runOnUiThread(new Runnable(){
    			@Override
    			public void run() {
    				moduleAct.hideShowActionBar();	
    			}  
    		});	    
    	}
    	setupNavigationMenu(navigationMenu);
    	// setupNavigationMenu may queue its view work, so this refresh can run before the drawer
    	// changes; setupNavigationMenu refreshes again at its end.
    	supportInvalidateOptionsMenu(); 
    }

    @Override
    public void userMenuUpdate(final KGOMenuInterface userMenu) {
        if (userMenu == null) { return; }
        // Both callbacks share mRunHideShow, so only whichever arrives first runs
        // hideShowActionBar.
        if (mRunHideShow && this instanceof ModuleActivity){
            final ModuleActivity moduleAct = (ModuleActivity) this;
        	mRunHideShow = false;
        	runOnUiThread(new Runnable(){
        		@Override
        		public void run() {
        			moduleAct.hideShowActionBar();	
        		}  
        	});	    
        } 
    	setupUserMenu(userMenu);
    	supportInvalidateOptionsMenu();
    }
    
    /**
     * Static class that holds no reference to the activity; it defines no onPostExecute, so the
     * request runs only for its side effects.
     */
    protected static class FetchNavigationMenu extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // With the menus API the "navigation" menu is requested; otherwise the legacy
            // navigation request is made.
            if (AppConfig.supportsMenusAPI()) {
                new OKMenus("navigation").makeRequest();
            } else {
                new OKLegacyNavigation().makeRequest();
            }
            return null;
        }
    }
    
    protected static class FetchUserMenu extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            if (AppConfig.supportsMenusAPI()) {
                new OKMenus("user").makeRequest();
            } else {
                // Without the menus API, the user menu fetch makes the same legacy request as
                // FetchNavigationMenu.
                new OKLegacyNavigation().makeRequest();
            }
            return null;
        }
    }

    /**
     * Handles taps on drawer items and on the footer link; the footer carries its KGOURL as its
     * tag.
     */
    public abstract void menuClick(View v);

    /**
     * Receives the drawer search URL, built from the search input's action URL plus the query
     * parameter.
     */
    public abstract void runSearch(KGOURL url);
    
    /**
     * Colors come from the theme, so without theme data this returns having done nothing;
     * onSiteThemeUpdated later replays the cached navigation menu.
     */
    public void setupNavigationMenu(final KGOMenuInterface navigationMenu) { 
    	final SiteTheme theme = KurogoSite.getThemeData();
    	if (theme == null){
    		Log.w(TAG, "no theme, need to wait for the theme");
    		return;
    	}
    	final MenuActivity activity = this;
    	final KGOMenuFooter footer = navigationMenu.getFooter();
    	final KGOMenuSearchInput searchInput = navigationMenu.getSearchInput();
        // Built before posting so the Runnable can color the placeholder; it is null without a
        // search input and is only used in that branch.
        final SpannableStringBuilder ssb = searchInput != null ? new SpannableStringBuilder(searchInput.mPlaceholder) : null;  
    	
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (!TextUtils.isEmpty(navigationMenu.getOpenLabel()) && mToolbar != null){
                	mToolbar.setNavigationContentDescription(navigationMenu.getOpenLabel());
                }
            	if (searchInput != null) {
                    // The header is inflated only when none exists, so repeated updates reuse one
                    // SearchView instead of stacking headers.
                    if (mHeaderSearchView == null || mNavList.getHeaderViewsCount() <= 0 ) {   
                        mHeaderSearchView = (SearchView)LayoutInflater.from(activity).inflate(R.layout.navmenu_search_view, null); 
                        mNavList.addHeaderView(mHeaderSearchView);          	     
                    } 
                    
                    EditText editText = (EditText) mHeaderSearchView.findViewById(R.id.search_src_text);
                    editText.setBackgroundColor(theme.mNavmenuListBackgroundColor);
                    editText.setTextColor(theme.mNavmenuLinkColor);
                    ImageView closeButton = (ImageView) mHeaderSearchView.findViewById(R.id.search_close_btn);
                    Drawable closeButtonIcon = closeButton.getDrawable();
                    // MULTIPLY tints the close icon with the link color.
                    ColorFilter filter = new PorterDuffColorFilter(theme.mNavmenuLinkColor, PorterDuff.Mode.MULTIPLY);
                    closeButtonIcon.setColorFilter(filter);
                    editText.setHintTextColor(theme.mNavmenuLinkColor);
                    // setTextSize with a bare float reads mBaseFontSize as sp.
                    editText.setTextSize(theme.mBaseFontSize);
                    mHeaderSearchView.setBackground(new ColorDrawable(theme.mNavmenuListBackgroundColor));
                    // The span covers the whole placeholder, so the hint is drawn in the footer
                    // text color.
                    ssb.setSpan(new ForegroundColorSpan(theme.mNavmenuFooterTextColor),0, searchInput.mPlaceholder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mHeaderSearchView.setQueryHint(ssb); 
                    mHeaderSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Empty submissions are ignored; returning true stops SearchView's
                            // default submit handling.
                            if (query != null && query.length() > 0) {
                                mDrawerLayout.closeDrawer(mNavDrawer);
                                // For an action URL of "/search", a name of "q" and a query of "a
                                // b", the search URL is "/search?q=a%20b".
                                runSearch(KGOURL.forString(Uri.parse(searchInput.mActionURL)
                                            .buildUpon().appendQueryParameter(searchInput.mName, query).toString()));
                            }
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {                
                            return true;
                        }      
                    });
                    mHeaderSearchView.setVisibility(View.VISIBLE);
                } else if (mNavList.getHeaderViewsCount() > 0) {
                    mHeaderSearchView.setVisibility(View.GONE);
                }   
            	// The footer is shown when either HTML or site text is present.
            	if (footer != null && (!TextUtils.isEmpty(footer.mHTML) || !TextUtils.isEmpty(footer.mSiteText))) { 
            		// An existing footer is made visible again as it is; its content is not
            		// rebuilt from the new footer data.
            		if (mNavListFooter != null && mNavList.getFooterViewsCount() > 0) {
            			mNavListFooter.setVisibility(View.VISIBLE);
            		} else  {                   
            			// Site text takes precedence over HTML when both are present.
            			if (!TextUtils.isEmpty(footer.mSiteText)) {
            				mNavListFooter = LayoutInflater.from(activity).inflate(R.layout.navmenu_new_footer, null);
            				// With a site URL the footer acts as a link: its tag holds the KGOURL
            				// for menuClick, and a tap also closes the drawer.
            				if (!TextUtils.isEmpty(footer.mSiteUrl)){
            					((TextView)mNavListFooter).setTextColor(theme.mNavmenuLinkColor);
            					mNavListFooter.setClickable(true);
            					KGOURL siteurl = KGOURL.forString(footer.mSiteUrl);
            					mNavListFooter.setTag(siteurl);
            					mNavListFooter.setOnClickListener(new View.OnClickListener() {
            						@Override
            						public void onClick(View v) {
            							menuClick(v);
            							mDrawerLayout.closeDrawer(mNavDrawer);
            						}
            					});
            				} else {
            					((TextView)mNavListFooter).setTextColor(theme.mNavmenuFooterTextColor);
            					mNavListFooter.setClickable(false);
            				}
                            // FROM_HTML_MODE_COMPACT needs API 24; older releases use the
                            // single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                ((TextView)mNavListFooter).setText(Html.fromHtml(footer.mSiteText,
                                        Html.FROM_HTML_MODE_COMPACT));
                            } else {
                                //noinspection deprecation
                                ((TextView)mNavListFooter).setText(Html.fromHtml(footer.mSiteText));
                            }

            			}else {
            				mNavListFooter = LayoutInflater.from(activity).inflate(R.layout.navmenu_footer, null);
            				mNavListFooter.setClickable(false);
            				HttpUtils.setWebView((WebView)mNavListFooter);
            				((WebView)mNavListFooter).loadDataWithBaseURL(AppConfig.getAppUrl(), footer.mHTML, "text/html", "utf-8", null);
            				mNavListFooter.setBackgroundColor(theme.mNavmenuListBackgroundColor);
            				float dens = getResources().getDisplayMetrics().density;

            				// mHeight is in dp; 60 at density 3.0 gives a footer 180 px tall.
            				AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (footer.mHeight * dens));
            				mNavListFooter.setLayoutParams(param);
            			}
            			mNavList.addFooterView(mNavListFooter);
            		}
            	} else if (mNavListFooter != null) {
            		mNavListFooter.setVisibility(View.GONE);
            	}
	            // The server icon is loaded only when no icon style chose a bundled theme.
	            if (mDarkIcon == null) { 
            		// A 44 dp icon at density 2.0 is resized to 88 by 88 px.
            		int navIconHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()); 
            		Picasso.get().load(navigationMenu.getIconURL().getExternalString()).resize(navIconHeightPx, navIconHeightPx).into(navIconTarget);
	            }

                mNavList.setAdapter(new KGOMenuAdapter(navigationMenu,true));
                // Ok, by this point, there was nothing wrong with the navigation menu,
				// but if we want it to show the hamburger instead of back arrow we have to do this real quick
				mDrawerToggle.setDrawerIndicatorEnabled(true);
                supportInvalidateOptionsMenu();
                // The drawer stays locked closed until this point, when it first has content to
                // show.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if (mHeaderSearchView != null){
                    // The header's minimum height matches the theme's actionBarSize, or 0 when
                    // that attribute is unset.
                    final TypedArray actionbarSizeTypedArray = getTheme().obtainStyledAttributes(new int[] {    
                            android.R.attr.actionBarSize });
                    final float size = actionbarSizeTypedArray.getDimension(0, 0);
                    mHeaderSearchView.setMinimumHeight((int) size);
                }

            }
        });
    }

    /**
     * The popup background is bg_usermenu, tinted with the theme's list color when theme data
     * exists; the drawable and width are prepared before posting.
     */
    public void setupUserMenu(final KGOMenuInterface userMenu) {
        if (userMenu != null) {
        	final Drawable d = getResources().getDrawable(R.drawable.bg_usermenu);
        	if (KurogoSite.getThemeData() != null) {
        		ColorFilter filter = new PorterDuffColorFilter(KurogoSite.getThemeData().mNavmenuListBackgroundColor, PorterDuff.Mode.MULTIPLY);
        		d.setColorFilter(filter);
        	}
        	float dens = getResources().getDisplayMetrics().density;
        	// 280 dp at density 2.625 gives a popup 735 px wide.
        	final int width_px = (int) (MENU_WIDTH * dens);

        	runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        // The profile icon loads into profileIconTarget as an mIconSize square,
                        // showing menu_user until the bitmap arrives.
                        Picasso.get().load(userMenu.getIconURL().getExternalString()).placeholder(R.drawable.menu_user).resize(mIconSize, mIconSize).into(profileIconTarget);
						// The popup is created once; later calls only refresh its background and
						// the anchor tag.
						if (mUserMenuList == null) {
                            mUserMenuList = new ListPopupWindow(MenuActivity.this);
                            mUserMenuList.setModal(true);
                            mUserMenuList.setAnchorView(findViewById(R.id.anchor));
                            mUserMenuList.setWidth(width_px);
                        }
                        if (mUserMenu != null) { 
                            if (!TextUtils.isEmpty(userMenu.getOpenLabel())) {
                                // Above API 26 the description goes on the MenuItem itself;
                                // otherwise it goes on its action view, when there is one.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                                    mUserMenu.setContentDescription(userMenu.getOpenLabel());
                                } else if (mUserMenu.getActionView() != null){
                                    mUserMenu.getActionView().setContentDescription(userMenu.getOpenLabel());
                                }
                            }
                        }
                        mUserMenuList.setBackgroundDrawable(d);
                        // the anchor's tag holds the user menu for onPrepareOptionsMenu
                        findViewById(R.id.anchor).setTag(userMenu);
                    }
            });
        } else if (mUserMenuList != null) {
            // A null user menu drops the popup reference, but the anchor tag from an earlier menu
            // stays set.
            mUserMenuList = null;
        }
    }
    
	public Toolbar getToolbar(){
		return mToolbar;
	}

	/**
	 * Drawer items carry no plain tag, only a tag keyed by left_drawer_list; any view with a plain
	 * tag is treated as a user popup item and dismisses the popup.
	 */
	public KGOURL getMenuTag(View v ){
		if (v.getTag() == null) { // navigation drawer item
            mDrawerLayout.closeDrawer(mNavDrawer);
            // the drawer items keep their URL under a keyed tag
            return (KGOURL) v.getTag(R.id.left_drawer_list);
        } else {
            mUserMenuList.dismiss();
            return (KGOURL) v.getTag();
        }
	}

	  /**
	   * Held in a field because Picasso keeps only a weak reference to a Target; the bitmap is
	   * stored as a keyed tag on the drawer layout for onPrepareOptionsMenu, and a failed load
	   * leaves the bundled icon.
	   */
	  final Target profileIconTarget = new Target() { 
			@Override    
			public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { 
				mDrawerLayout.setTag(R.id.drawer_layout, new BitmapDrawable(getResources(), bitmap));
				supportInvalidateOptionsMenu(); 
			}     
			@Override     
			public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
				Log.e(TAG, "picasso profile usermenu callback fail");

            }    
			@Override
			public final void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};

		/**
		 * Toolbar navigation icon target, used only when no icon style is set (mDarkIcon is null).
		 * It is a field for the same reason as profileIconTarget, and finish cancels both.
		 */
		final Target navIconTarget = new Target() { 
			@Override    
			public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { 
				mToolbar.setNavigationIcon(new BitmapDrawable(getResources(), bitmap));
			}     
			@Override     
			public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
				Log.e(TAG, "picasso profile navIconTarget callback fail");
            }    
			@Override
			public final void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};

	/**
	 * Applies the theme, colors the toolbar and drawer, sets the task color on API 21 and above,
	 * replays cached menus, and retints an existing popup.
	 */
	@Override
	public void onSiteThemeUpdated() {
		SiteTheme theme = KurogoSite.getThemeData();
        setupTheme(theme);
        if (mToolbar != null && theme != null) {
            mToolbar.setBackgroundColor(theme.mNavbarBackgroundColor);
            mToolbar.setTitleTextColor(theme.mNavbarTextColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager.TaskDescription taskDescription  = new ActivityManager.TaskDescription(getTitle() == null ? "" : getTitle().toString(), null, theme.mNavbarBackgroundColor);
                setTaskDescription(taskDescription);
            }


            mDrawerLayout.setBackgroundColor(theme.mNavmenuListBackgroundColor);
            mNavDrawer.setBackgroundColor(theme.mNavmenuListBackgroundColor);
            mNavList.setBackgroundColor(theme.mNavmenuListBackgroundColor);
            // Replaying the cached menus builds the drawer and popup that setupNavigationMenu
            // skipped while no theme was available.
            if (KurogoSite.getNavigationMenuData() != null) {
            	navigationMenuUpdate(KurogoSite.getNavigationMenuData());
            }
            if (KurogoSite.getUserMenuData() != null) {
            	userMenuUpdate(KurogoSite.getUserMenuData());
            }  
            if (mUserMenuList != null) {
            	Drawable d = getResources().getDrawable(R.drawable.bg_usermenu);
      			d.setColorFilter(new PorterDuffColorFilter(theme.mNavmenuListBackgroundColor, PorterDuff.Mode.MULTIPLY));
            	mUserMenuList.setBackgroundDrawable(d);
            }
           // The toolbar redraw and menu refresh are posted to the UI thread.
           runOnUiThread(new Runnable() {
        	   @Override
               public void run() {
        		   mToolbar.invalidate();
        		   supportInvalidateOptionsMenu();
        	   }
           });  
        } else{ 
        	// Without a toolbar or theme, only setupTheme has run.
        	Log.w(TAG, "No action bar, no change");
        }
        
	}
	public SnackbarLoader getSnackbar() {
		return mSnack;		
	}
	
	public boolean isLoadingNow() {
		return getSnackbar() != null && getSnackbar().isShown();
	}

	// Shows the bottom loader until it is hidden
	public void showBottomLoader() {
		showBottomLoader(SnackbarLoader.LENGTH_INDEFINITE);
	}

	// Hides the bottom loader shown by showBottomLoader
	public void hideBottomLoader() {
		// For a ModuleActivity whose web fragment is visible, hiding the loader also runs
		// hideShowActionBar.
		if (isFinishing()) {
			return;
		}
		if (this instanceof ModuleActivity) {
            final ModuleActivity activity = (ModuleActivity)MenuActivity.this;
            WebFragment fragment = activity.getWebFragment();
            if (fragment != null && fragment.isVisible()) {
                activity.hideShowActionBar();
            }
        }
		if (mSnack == null){ // make sure the program does not crash if called
			return;
		}
		// Dismisses only a loader that is shown or queued.
		if (mSnack.isShownOrQueued()) {
			mSnack.dismiss();
		}
	}

	// Start progress indicator and store this on the activity.
    // Call {@link #hideBottomLoader()} when the work is complete.
	public void showBottomLoader(int length) {
		if (isFinishing()) {
			return;
		}
		// A second call while the loader is shown is ignored, so one hideBottomLoader call is
		// enough to clear it.
		if (mSnack != null && mSnack.isShown()){ // should never call this twice
			return;
		}
		// Each call makes a new loader anchored to content_frame.
		mSnack = SnackbarLoader.make((FrameLayout)findViewById(R.id.content_frame), length);
		mSnack.getView().setPadding(0,0,0,0);
		mSnack.show();
	}



}
