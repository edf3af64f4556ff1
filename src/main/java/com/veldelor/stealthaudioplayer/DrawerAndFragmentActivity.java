/*
 * Hosts the main screen: a navigation drawer swaps fragments into the content frame, and a toolbar
 * search view suggests entries from the item list a fragment last reported. Tapping a suggestion
 * opens PlayerActivity with that item's details. One tag string per drawer entry is shared by
 * drawer clicks, saved state and restoration, and it decides the toolbar title and which menu
 * items show. Interstitial ads load only while the adFreeEnabled preference is false. A billing
 * connection rewrites that preference from in-app purchases, and invitation results come back
 * through onActivityResult and are logged to analytics.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerAndFragmentActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, AllFilesFragment.OnNewsItemSelectedListener {
    SharedPreferences sharedPreferences;
    private InterstitialAd mInterstitialAd;
    FragmentManager fragmentManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    Drawer drawer;
    //SearchView
    private Menu menu;
    SearchView searchView;


    SearchFeedResultsAdaptor mSearchViewAdapter;
    Toolbar myToolbar;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setUpMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Inflates the options menu and wires the search view to this activity for both query text and
     * suggestion events. It also stores the menu in the field so later code can change item
     * visibility.
     */
    private void setUpMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setQueryRefinementEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setQueryHint("Title, Artist, or filename");
        // Starts with no cursor. Each query of two or more characters swaps in a new cursor built
        // by loadData from latestItemList.
        mSearchViewAdapter = new SearchFeedResultsAdaptor(this, R.layout.search_feed_list_item,
                null, ConstantStuff.columns, null, -1000);
        searchView.setSuggestionsAdapter(mSearchViewAdapter);
        // Folder-up starts hidden here, and no branch in this activity shows it again.
        menu.findItem(R.id.folderUpButton).setVisible(false);
        this.menu = menu;
    }
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Queries shorter than two characters leave the current suggestions untouched: "a" is
        // ignored, while "ab" reloads them. Returning true marks the submit as handled.
        if (s.length() > 1) {
            mSearchViewAdapter.changeCursor(ItemArrayAdapter.loadData(s, latestItemList));

        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Uses the same two-character threshold as submit, so suggestions refresh on every
        // keystroke once the query is long enough.
        if (s.length() > 1) {
            mSearchViewAdapter.changeCursor(ItemArrayAdapter.loadData(s, latestItemList));

        }
        Log.v("query", s+"");
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        // Highlighting a suggestion copies the name in column 2 into the box without submitting,
        // because the second argument is false.
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
        String feed = c.getString(2);
        searchView.setQuery(feed, false);
        searchView.clearFocus();

        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        // Column 1 holds the item's index in latestItemList as text. For example, "3" selects
        // latestItemList.get(3), so the cursor must come from the same list contents that are
        // still stored.
        Integer positionInRecyclerView = Integer.valueOf(c.getString(1));
        String itemName = c.getString(2);
        // Passing true submits the query, which runs onQueryTextSubmit and reloads suggestions for
        // that name.
        searchView.setQuery(itemName, true);
        searchView.clearFocus();
        Item ourItem = latestItemList.get(positionInRecyclerView);
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        playerIntent.putExtra("uri", ourItem.getUri());
        playerIntent.putExtra("title", ourItem.getTitle());
        playerIntent.putExtra("artist", ourItem.getArtist());
        playerIntent.putExtra("album", ourItem.getAlbum());
        playerIntent.putExtra("duration", ourItem.getDuration());
        startActivity(playerIntent);
        return true;
    }
    /**
     * Filled only by onNewsItemPicked, and it is the data source for both search and suggestion
     * clicks. It is cleared and refilled in place, so this instance is never replaced.
     */
    ArrayList<Item> latestItemList = new ArrayList<>();
    AllFilesFragment allFilesFragment;
    FoldersFragment foldersFragment;
    AboutActivity aboutFragment;
    /**
     * Tag of the drawer entry on screen. It is saved in onSaveInstanceState and compared in drawer
     * clicks to skip reselection.
     */
    String selectedItem = "DRAWER_ALL_FILES";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Recorded before super.onCreate so the start-up trace measures from the earliest point in
        // this activity.
        AppStartTrace.setLauncherActivityOnCreateTime(DrawerAndFragmentActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_and_fragment_activity);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        sharedPreferences = this.getSharedPreferences("savedData", Context.MODE_PRIVATE);
        // The ad decision uses the value stored earlier. The billing check below updates the
        // preference asynchronously, so a new purchase only takes effect on a later create or when
        // an ad closes.
        if (!sharedPreferences.getBoolean("adFreeEnabled", false)) {
            Loog.loog("ad free is not enabled");
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    if (!sharedPreferences.getBoolean("adFreeEnabled", false)) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }

                    Loog.loog("myInterstitialAd: closed");

                }

                @Override
                public void onAdLoaded() {
                    Loog.loog("myInterstitialAd: loaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Loog.loog("myInterstitialAd: failed");

                }

                @Override
                public void onAdOpened() {
                    Loog.loog("myInterstitialAd: opened");

                }

                @Override
                public void onAdLeftApplication() {
                    Loog.loog("myInterstitialAd: leftapp");
                }
            });


        }

        // Purchase updates are not handled here; only the one-time query after setup affects ad
        // state.
        final BillingClient mBillingClient = new BillingClient.Builder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

            }
        }).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            // Starts false for each connection, so a successful query that finds no "adfree1"
            // purchase writes false and switches ads back on.
            boolean adFreeEnabled = false;

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // On any response other than OK, the stored preference is left as it was.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> listPurchases = purchaseResult.getPurchasesList();
                    // Any purchase with the sku "adfree1" enables ad-free, and duplicates change
                    // nothing.
                    for (Purchase x : listPurchases) {
                        if (x.getSku().equals("adfree1")) {
                            adFreeEnabled = true;
                        }
                    }
                    SharedPreferences.Editor spe = sharedPreferences.edit();
                    spe.putBoolean("adFreeEnabled", adFreeEnabled);
                    spe.apply();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        fragmentManager = this.getFragmentManager();
        // The drawer is built before the branch below, because restoration looks up items in it.
        setUpDrawer();
        // A fresh start shows the all-files fragment. A recreated activity relies on the fragment
        // manager having restored the previous fragment and only resets the title and menu.
        if (savedInstanceState == null) {
            // Posted to the toolbar's queue so the title is set after onCreate has finished.
            myToolbar.post(new Runnable() {
                @Override
                public void run() {
                    setTitle("Stealth Player");
                }
            });

            allFilesFragment = new AllFilesFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, allFilesFragment).commit();
        } else {
            myToolbar.inflateMenu(R.menu.options_menu);
            // Falls back to the all-files tag if the bundle lacks the key.
            selectedItem = savedInstanceState.getString("selectedItem", "DRAWER_ALL_FILES");
            if (drawer!=null) {
                // getDrawerItem looks the entry up by its tag string, the same tags assigned in
                // setUpDrawer.
                drawer.setSelection(drawer.getDrawerItem(selectedItem));
            }
            String title = "Stealth Player";
            // Each branch picks a title and defers menu visibility. The options menu may not exist
            // yet during onCreate, so every runnable checks menu for null and does nothing if it
            // is still missing.
            switch (selectedItem) {
                case "DRAWER_ALL_FILES":
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu!=null) {
                                menu.findItem(R.id.search).setVisible(true);
                                menu.findItem(R.id.folderUpButton).setVisible(false);
                            }
                        }
                    });
                    break;
                case "DRAWER_UNIVERSAL":
                    title = "Universal App Support";
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu!=null) {
                                menu.findItem(R.id.search).setVisible(false);
                                menu.findItem(R.id.folderUpButton).setVisible(false);
                            }
                        }
                    });
                    break;
                case "DRAWER_ALL_VIDEOS":
                    title = "Videos";
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu!=null) {
                                menu.findItem(R.id.search).setVisible(false);
                                menu.findItem(R.id.folderUpButton).setVisible(false);
                            }
                        }
                    });
                    break;
                // Folders changes only the title and leaves menu items as inflated.
                case "DRAWER_FOLDERS":
                    title = "Folders";
                    break;
                case "DRAWER_ABOUT":
                    title = "About";
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu!=null) {
                                menu.findItem(R.id.search).setVisible(false);
                            }
                        }
                    });
                    break;
                case "DRAWER_SETTINGS":
                    title = "Settings";
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu!=null) {
                                menu.findItem(R.id.search).setVisible(false);
                            }
                        }
                    });
                    break;
            }
            // Copied into a final local because the anonymous Runnable cannot capture the
            // reassigned title variable.
            final String finalTitle = title;
            myToolbar.post(new Runnable() {
                @Override
                public void run() {
                    setTitle(finalTitle);
                }
            });

        }


    }

    /**
     * Builds the drawer entries, each tagged with the string that the click handler switches on
     * and that selectedItem stores. Only allFiles gets the numeric identifier 1.
     */
    private void setUpDrawer() {
        PrimaryDrawerItem allFiles = new PrimaryDrawerItem()
                .withName("All Files")
                .withIdentifier(1)
                .withIcon(R.drawable.ic_music_note_white_24dp)
                .withIconTintingEnabled(true).withTag("DRAWER_ALL_FILES");
        PrimaryDrawerItem allVideos = new PrimaryDrawerItem()
                .withName("Videos")
                .withIcon(R.drawable.ic_movie_white_24dp).withIconTintingEnabled(true)
                .withTag("DRAWER_ALL_VIDEOS");
        PrimaryDrawerItem folders = new PrimaryDrawerItem().withIcon(R.drawable.ic_folder_white_24dp)
                .withIconTintingEnabled(true)
                .withName("Folders").withTag("DRAWER_FOLDERS");
        PrimaryDrawerItem about = new PrimaryDrawerItem().withIcon(R.drawable.ic_info_white_24dp)
                .withIconTintingEnabled(true)
                .withName("About").withTag("DRAWER_ABOUT");
        PrimaryDrawerItem settings = new PrimaryDrawerItem().withIcon(R.drawable.ic_settings_white_24dp)
                .withIconTintingEnabled(true)
                .withName("Settings").withTag("DRAWER_SETTINGS");

        PrimaryDrawerItem invite = new PrimaryDrawerItem()
                .withIcon(R.drawable.ic_email_white_24dp)
                .withIconTintingEnabled(true)
                .withName("Invite Friends")
                .withTag("DRAWER_INVITE_FRIENDS");


        PrimaryDrawerItem universal = new PrimaryDrawerItem()
                .withIcon(R.drawable.ic_all_inclusive_white_24dp)
                .withIconTintingEnabled(true)
                .withName("Activate for ALL APPS")
                .withTag("DRAWER_UNIVERSAL");

        String version = null;
        try {
            // Reads this app's own package info to show its version name in the header badge.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example, versionName "2.1" becomes the badge "v2.1", and a lookup failure leaves the
        // badge empty.
        if (version != null) {
            version = "v" + version;
        } else {
            version = "";
        }

        // The header is disabled and not selectable, so it works only as a title row with the
        // version badge.
        PrimaryDrawerItem header = new PrimaryDrawerItem()
                .withName("Stealth Player")
                .withBadge(version)
                .withDisabledTextColorRes(R.color.colorAudioIcon)
                .withSelectable(false)
                .withEnabled(false);
        drawer = new DrawerBuilder().withActivity(this).withToolbar(myToolbar).addDrawerItems(header, new DividerDrawerItem(),
                universal, allFiles, allVideos, folders, invite, about, settings).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                //check if the drawerItem is set.
                boolean sameItemSelectedAgain = false;
                String newSelectedItem = "other";
                // Entries without a tag keep "other", which matches no case below but still shows
                // an ad and is stored as selectedItem.
                if (drawerItem.getTag() != null) {
                    String str = drawerItem.getTag().toString();
                    newSelectedItem = str;
                    if (selectedItem.equals(str)) {
                        // don't do anything
                        sameItemSelectedAgain = true;
                    }

                }

                boolean showAd = true;
                // Reselecting the current entry skips both the fragment swap and the ad.
                if (!sameItemSelectedAgain) {
                    switch (newSelectedItem) {
                        case "DRAWER_ALL_FILES":
                            fragmentManager.beginTransaction().replace(R.id.content_frame, new AllFilesFragment()).commit();
                            myToolbar.setTitle("Stealth Player");
                            menu.findItem(R.id.search).setVisible(true);
                            menu.findItem(R.id.folderUpButton).setVisible(false);
                            break;
                        case "DRAWER_ALL_VIDEOS":
                            fragmentManager.beginTransaction().replace(R.id.content_frame, new AllVideosFragment()).commit();
                            myToolbar.setTitle("Videos");
                            menu.findItem(R.id.search).setVisible(false);
                            menu.findItem(R.id.folderUpButton).setVisible(false);
                            break;
                        case "DRAWER_FOLDERS":
                            // The folders fragment is created once and reused, so its state
                            // survives switching away and back. The other screens get a new
                            // fragment on every click.
                            if (foldersFragment == null) {
                                foldersFragment = new FoldersFragment();
                            }
                            fragmentManager.beginTransaction().replace(R.id.content_frame, foldersFragment).commit();
                            myToolbar.setTitle("Folders");
                            break;
                        case "DRAWER_ABOUT":
                            final Fragment fragment = new AboutActivity();
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                            myToolbar.setTitle("About");
                            // Deferred through the toolbar queue rather than run directly; it
                            // dereferences menu without a null check.
                            myToolbar.post(new Runnable() {
                                @Override
                                public void run() {
                                    menu.findItem(R.id.search).setVisible(false);
                                }
                            });
                            break;
                        case "DRAWER_SETTINGS":
                            final Fragment settingsFragment = new SettingsFragment();
                            fragmentManager.beginTransaction().replace(R.id.content_frame, settingsFragment).commit();
                            myToolbar.setTitle("Settings");
                            myToolbar.post(new Runnable() {
                                @Override
                                public void run() {
                                    menu.findItem(R.id.search).setVisible(false);
                                    menu.findItem(R.id.folderUpButton).setVisible(false);
                                }
                            });
                            break;
                        case "DRAWER_INVITE_FRIENDS":
                            // Inviting shows no ad because it leaves this screen for the invite
                            // flow.
                            showAd = false;
                            String from = "AllFilesActivity";
                            Bundle ourBundle = new Bundle();
                            ourBundle.putString("from", from);
                            mFirebaseAnalytics.logEvent("invitation_started", ourBundle);
                            Intent shareIntent = AboutActivity.sentInviteIntent();
                            // Request code 12345 is matched in onActivityResult to log the outcome
                            // and offer social sharing.
                            startActivityForResult(shareIntent, 12345);
                            drawer.setSelection(drawer.getDrawerItem(selectedItem));
                            // inviting opens another screen, so the previous selection stays
                            newSelectedItem = selectedItem;
                            break;
                        case "DRAWER_UNIVERSAL":
                            final Fragment universalFragment = new UniversalFragment();
                            fragmentManager.beginTransaction().replace(R.id.content_frame, universalFragment).commit();
                            myToolbar.setTitle("Universal App Support");
                            myToolbar.post(new Runnable() {
                                @Override
                                public void run() {
                                    menu.findItem(R.id.search).setVisible(false);
                                    menu.findItem(R.id.folderUpButton).setVisible(false);
                                }
                            });
                    }

                    // Shows the interstitial only if one has finished loading. When ad-free is on,
                    // mInterstitialAd stays null and this is skipped.
                    if (showAd) {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }

                } else {
                    newSelectedItem = selectedItem;
                }
                // Runs for every click, so the saved tag always matches what the drawer shows
                // afterwards.
                selectedItem = newSelectedItem;
                return false;
            }
        }).withSelectedItem(1)
                .build();
    }

    @Override
    public void onNewsItemPicked(int newsItemIndex, ArrayList<Item> itemList) {
        latestItemList.clear();
        latestItemList.addAll(itemList);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only through the default handling while the drawer is open.
        // Otherwise it shows a hint and opens the drawer, so the first press never exits.
        if (drawer != null) {
            if (drawer.isDrawerOpen()) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                drawer.openDrawer();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs only when the activity is closing for good, not for a rotation or when it moves to
        // the background.
        if (isFinishing()) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                if (allFilesFragment != null) {
                    fm.beginTransaction().remove(allFilesFragment).commit();
                }
                if (foldersFragment != null) {
                    fm.beginTransaction().remove(foldersFragment).commit();
                }
                if (aboutFragment != null) {
                    fm.beginTransaction().remove(aboutFragment).commit();
                }
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored after super so that onCreate's restore branch can reselect the drawer entry and
        // title.
        savedInstanceState.putString("selectedItem", selectedItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Only results from the invite flow started by the drawer are handled.
        if (requestCode == 12345) {
            Bundle ourData = new Bundle();
            if (resultCode == RESULT_OK) {
                ourData.putString("result", "sent");
                // With RESULT_OK, the count is the number of invitation ids returned; for example,
                // three ids log persons_invited 3. Any other result logs 0.
                String[] ids = AppInviteInvitation.getInvitationIds(
                        resultCode, data);
                int personsInvited=0;
                for (String id : ids) {
                    personsInvited++;
                    Log.d("onActivityResult", "onActivityResult: sent invitation " + id);
                }
                ourData.putInt("persons_invited", personsInvited);
            } else {
                ourData.putString("result", "cancelled or failed");
                ourData.putInt("persons_invited", 0);

            }
            mFirebaseAnalytics.logEvent("invitation_result", ourData);

            // Shown after every invite result, sent or not, with an action that shares the app
            // through ConstantStuff.
            final Snackbar snackbar = Snackbar.make(myToolbar, "You can also share it on social media", Snackbar.LENGTH_LONG)
                    .setAction("Share", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConstantStuff.shareAppOnSocialMedia(DrawerAndFragmentActivity.this, "Snackbar", mFirebaseAnalytics);
                        }
                    });
            snackbar.show();
        }
    }

    @Override
    protected void onResume() {
        // Like onStart, this records the launch timing before calling super.
        AppStartTrace.setLauncherActivityOnResumeTime(DrawerAndFragmentActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(DrawerAndFragmentActivity.class.getName());
        super.onStart();
    }
}
