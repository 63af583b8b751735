/*
 * Hosts the main screen, where a bottom navigation bar swaps one content fragment at a time into
 * main_fragment_container. Each swap to a different item also shows or advances a SAS interstitial
 * through SASInterstitialHelper. Two view-less fragments, DownloadManager and WorkerFragment, are
 * attached by tag and reused after recreation. Download and read actions in intents delivered to
 * the running activity go to them or to the issue actions. Child screens register weakly held
 * delegates for activity results and back presses, and unhandled presses fall through to a
 * press-twice-to-exit toast.
 */
package com.melvarex.pourlascience;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Implemented by a screen that wants the results of activities it launched; only the delegate
     * registered last receives them.
     */
    public interface ActivityResultDelegate {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Bundle key that carries the interstitial counter across activity recreation.
     */
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";

    static {
        // Lets AppCompat inflate vector drawables from resources on platforms without native
        // vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private BottomNavigationView bottomNavigationView;
    /**
     * Both delegates are held weakly so the activity does not keep a removed screen alive; a
     * cleared reference simply means no delegate.
     */
    private WeakReference<ActivityResultDelegate> delegateWeakReference;
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;
    private DownloadManager downloadManager;
    /**
     * Id of the item last shown, used to ignore taps on the current tab.
     */
    private int previousMenuId;
    private SASInterstitialHelper sasInterstitialHelper;
    private Handler handler;
    private Toast toast;
    /**
     * True for two seconds after the exit toast appears; a second back press within that window
     * closes the app.
     */
    private boolean isToastShown;
    private WorkerFragment workerFragment;

    /**
     * Picks the screen by comparing the item title with string resources, not by item id.
     * Reselecting the current item returns early, so nothing is rebuilt and the interstitial
     * counter does not move. A title matching no branch loads nothing but still updates
     * previousMenuId and the counter.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            int itemId = item.getItemId();

            item.setChecked(true);

            if (itemId == previousMenuId) {
                return true;
            } else {
                previousMenuId = itemId;
            }
            incrementSASInterstitialCount();

            String title = item.getTitle().toString();

            if (TextUtils.equals(title, getString(R.string.home))) {
                OverviewFragment overviewFragment = new OverviewFragment();
                loadFragment(overviewFragment);
            }
            else if (TextUtils.equals(title, getString(R.string.rss_feed))) {
                RssFeedParentFragment rssFeedParentFragment = new RssFeedParentFragment();
                loadFragment(rssFeedParentFragment);
            }
            else if (TextUtils.equals(title, getString(R.string.rvf_search)) || TextUtils.equals(title, getString(R.string.mci_search))) { // search
                MCSearchFragment mcSearchFragment = MCSearchFragment.newInstance(title);
                loadFragment(mcSearchFragment);
            }
            else if (TextUtils.equals(title, getString(R.string.my_editions))) {
                LibraryFragment libraryFragment = new LibraryFragment();
                loadFragment(libraryFragment);
            }
            else if (TextUtils.equals(title, getString(R.string.bookmarks))) {
                BookmarksParentFragment bookmarksParentFragment = new BookmarksParentFragment();
                loadFragment(bookmarksParentFragment);
            }
            else if (TextUtils.equals(title, getString(R.string.more))) {
                PlusSectionFragment plusSectionFragment = new PlusSectionFragment();
                loadFragment(plusSectionFragment);
            }

            return true;
        }
    };

    /**
     * Channels exist only on API 26 and later. The push channel, at default importance, uses the
     * id PushMessagingService posts to, and the download channel uses low importance. Registering
     * channels that already exist on every creation leaves the user's settings for them intact.
     */
    private void configureNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<NotificationChannel> notificationChannels = new ArrayList<>();
            String channelId = getString(R.string.firebase_notification_channel_id);
            String channelName = getString(R.string.firebase_notification_channel_name);
            notificationChannels.add(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));

            channelId = getString(R.string.download_notification_channel_id);
            channelName = getString(R.string.download_notification_channel_name);
            notificationChannels.add(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }

    private void configureStatusBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Utils.darkenColor(ContextCompat.getColor(this, R.color.colorPrimaryDark)));
        }
    }

    /**
     * Shows the interstitial when the helper allows it and otherwise only increments the count,
     * never both on one navigation.
     */
    private void incrementSASInterstitialCount() {

        if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
            sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID, AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
        }
        else {
            sasInterstitialHelper.incrementCount();
        }
    }

    /**
     * Every swap is pushed onto the back stack. commitAllowingStateLoss lets a swap happen after
     * state has been saved, where commit would throw, but such a swap is not restored after
     * recreation.
     */
    private void loadFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
        // The replaced screen's back delegate goes with it; the new screen sets its own.
        backButtonDelegateWeakReference = new WeakReference<>(null);

    }

    /**
     * Missing keys default to push enabled and downloads on any network. Reads the same user_prefs
     * file GenericMagDataHolder uses for the version code, and mirrors the push state into an
     * analytics user property.
     */
    private void parseAppPreferences() {

        // Get preferences
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean("activate_push", true);
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("\u00e9tat_activation_push", AppParameters.PUSH_DISABLED ? "desactiv\u00e9" : "activ\u00e9");
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean("wifi_only", false);
    }

    private void processIntentAction(Intent intent) {

        // Resolved before the action is known, even for actions that ignore it; an absent or
        // unknown contentId gives an empty Issue rather than null.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(intent.getStringExtra("contentId"));

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.melvarex.pourlascience.action.STOP_DOWNLOAD":
                    downloadManager.stopDownload();
                    break;
                case "com.melvarex.pourlascience.action.CANCEL_DOWNLOAD":
                    downloadManager.cancelDownload(issue);
                    break;
                case "com.melvarex.pourlascience.action.RESUME_DOWNLOAD":
                    // Resumes whatever DownloadManager reports as downloading, not the issue named
                    // in the intent.
                    DownloadIssueAction.execute(getBaseContext(), downloadManager.getCurrentlyDownloadingIssue());
                    break;
                case "com.melvarex.pourlascience.action.READ":
                    // Clears all of the app's notifications before opening the issue.
                    NotificationManagerCompat.from(getApplicationContext()).cancelAll();
                    new ReadIssueAction(this).execute(issue);
                    break;
                default:
                    break;
            }
        }
    }

    private void startDownloadFragment() {

        // Finding the fragment by tag reuses the instance kept across recreation instead of adding
        // a second one.
        downloadManager = (DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment");
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
            getSupportFragmentManager().beginTransaction().add(downloadManager, "download_fragment").commit();
        }
    }

    private void startWorkFragment() {

        // Same find-or-add pattern for the WorkerFragment that onRestart relies on.
        workerFragment = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment");
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
            getSupportFragmentManager().beginTransaction().add(workerFragment, "work_fragment").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Fragments get the results of the activities they started.
        super.onActivityResult(requestCode, resultCode, data);
        if (delegateWeakReference.get() != null) {
            delegateWeakReference.get().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // A registered delegate gets the first chance, and if it consumes the press nothing else
        // happens. Otherwise the first press shows the toast and a second press within two seconds
        // exits. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms
        // show the toast twice.
        if (backButtonDelegateWeakReference.get() != null && backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled()) {
            // Nothing to do, the delegate already handled the back button press
        }
        else if (toast != null && isToastShown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finishAffinity();
                System.exit(0);
            }
        } else {
            toast = Toast.makeText(this, getResources().getString(R.string.back_toast_message), Toast.LENGTH_SHORT);
            toast.show();
            isToastShown = true;

            // Created lazily on the main thread and reused for every two-second reset.
            if (handler == null) {
                handler = new Handler();
            }

            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    isToastShown = false;
                }
            }, 2000);
        }
    }

    /**
     * The layout must be set before findViewById. Both delegate references start empty so
     * onActivityResult and onBackPressed can call get without a null check. On a fresh start the
     * overview is shown. On recreation the fragment manager restores the shown screen, and only
     * the interstitial counter is read back, as 0 if absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        configureStatusBarColor();
        parseAppPreferences();
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);
        sasInterstitialHelper = new SASInterstitialHelper(this);
        startDownloadFragment();
        startWorkFragment();

        delegateWeakReference = new WeakReference<>(null);
        backButtonDelegateWeakReference = new WeakReference<>(null);

        if (savedInstanceState == null) {
            showOverview();
        }
        else {
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }

        configureNotificationChannel();
    }

    @Override
    protected void onDestroy() {

        sasInterstitialHelper.destroySASInterstitial();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Only intents delivered to an already running instance reach processIntentAction;
        // onCreate does not process the launching intent.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Each return from the stopped state asks the WorkerFragment to run its data web-service
        // calls again.
        workerFragment.launchDataWebServicesCalls(true);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        // Read back under the same key in onCreate so the counter survives recreation.
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    public void setActivityResultDelegate(ActivityResultDelegate delegate) {

        delegateWeakReference = new WeakReference<>(delegate);
    }

    /**
     * loadFragment clears this registration, so a screen must register after it has been loaded.
     */
    public void setBackButtonDelegate(BackButtonDelegate delegate) {

        backButtonDelegateWeakReference = new WeakReference<>(delegate);
    }

    public void showOverview() {

        OverviewFragment overviewFragment = new OverviewFragment();
        loadFragment(overviewFragment);

        // Set before selecting the item so the listener that setSelectedItemId triggers sees the
        // same id and returns early, without a second OverviewFragment or an interstitial count.
        previousMenuId = R.id.action_home;
        bottomNavigationView.setSelectedItemId(R.id.action_home);
    }

    public void showRssFragment() {

        // Finds the RSS item by title, as the listener does; if no item has that title, nothing
        // changes.
        Menu menu = bottomNavigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (TextUtils.equals(item.getTitle(), getString(R.string.rss_feed))) {
                RssFeedParentFragment rssFeedParentFragment = new RssFeedParentFragment();
                loadFragment(rssFeedParentFragment);

                // Set before selecting for the same reason as in showOverview.
                previousMenuId = item.getItemId();
                bottomNavigationView.setSelectedItemId(item.getItemId());
                break;
            }
        }
    }
}
