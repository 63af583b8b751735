/*
 * Turns RSS feed items into view adapters for list rows and decides whether the current device or
 * user may open an item. getRssFeedItemViewAdapter picks an audio or a web adapter by item type,
 * then fills in the fields both share. Both builders ask isRssFeedItemAccessible whether to show a
 * lock. The audio builder also asks the podcast manager whether this item is the one now loading
 * or playing, and attaches the callback given to setRssAudioItemViewCallback, so that setter has
 * to run before the adapters are built. showContentLockedDialog sends the user to a store or an
 * editor subscription screen, depending on the item's access permission.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.SubscriptionType;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

public class RssFeedItemHelper extends ContextWrapper {
    private SecureDataHandler secureDataHandler;
    private PodcastManager podcastManager;
    private RssFeedHelper rssFeedHelper;

    /**
     * Stays null until setRssAudioItemViewCallback is called, so audio adapters built before then
     * carry no callback from this helper.
     */
    private RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback;

    public RssFeedItemHelper(Context base, RssFeedHelper rssFeedHelper) {
        super(base);
        // Both managers are singletons fetched once here, so every adapter built by this helper
        // reads the same subscription and playback state.
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.podcastManager = PodcastManager.getPodcastManager();
        this.rssFeedHelper = rssFeedHelper;
    }

    private RssFeedItemViewAdapter getAudioRssItemViewAdapter(RssFeedItem rssFeedItem) {
        RssAudioItemView.RssAudioItemViewAdapter rssAudioItemViewAdapter = new RssAudioItemView.RssAudioItemViewAdapter();
        rssAudioItemViewAdapter.time = rssFeedHelper.getElapsedTimeFormatted(rssFeedItem.publishedOn);
        rssAudioItemViewAdapter.subTitle = rssFeedItem.subtitle;
        rssAudioItemViewAdapter.duration = Utils.milliSecondsToTimeString(rssFeedItem.duration);
        rssAudioItemViewAdapter.isLockerVisible = !isRssFeedItemAccessible(rssFeedItem);
        // A matching audio id alone is not enough: the row shows as playing only while that audio
        // is also loading or playing in the podcast manager.
        rssAudioItemViewAdapter.isPlaying = TextUtils.equals(rssFeedItem.getRssItemId(), podcastManager.getAudioId())
                && (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying());
        // Skipping the assignment when no callback was set leaves the adapter's own default in
        // place.
        if (rssAudioItemViewCallback != null) {
            rssAudioItemViewAdapter.rssAudioItemViewCallback = rssAudioItemViewCallback;
        }
        return rssAudioItemViewAdapter;
    }

    private RssFeedItemViewAdapter getWebRssItemViewAdapter(RssFeedItem rssFeedItem) {
        RssWebItemViewAdapter rssWebItemViewAdapter = new RssWebItemViewAdapter();
        rssWebItemViewAdapter.description = rssFeedItem.description;
        // Because && binds tighter than ||, the lock shows when the item is not accessible, or
        // when it has a non-empty paid link whose article is not owned; an accessible item with a
        // paid link and an owned article stays unlocked.
        rssWebItemViewAdapter.isLockerVisible = !isRssFeedItemAccessible(rssFeedItem) || !Utils.isEmptyString(rssFeedItem.articlePaidLink) && !secureDataHandler.isArticleOwned(rssFeedItem.getRssItemId());
        return rssWebItemViewAdapter;
    }

    public RssFeedItemViewAdapter getRssFeedItemViewAdapter(RssFeedItem rssFeedItem) {
        // Only AUDIO gets the audio adapter; WEB, VIDEO and IMAGE items all get the web adapter.
        RssFeedItemViewAdapter rssItemViewAdapter = rssFeedItem.rssFeedItemType == RssFeedItem.FeedItemType.AUDIO
                ? getAudioRssItemViewAdapter(rssFeedItem)
                : getWebRssItemViewAdapter(rssFeedItem);
        rssItemViewAdapter.feedItemType = rssFeedItem.rssFeedItemType;
        rssItemViewAdapter.title = rssFeedItem.title;
        rssItemViewAdapter.imageUrl = rssFeedItem.imageLink;
        return rssItemViewAdapter;
    }

    /**
     * Returns at the first rule that grants access: global free flags or a FREE item, then the
     * editor, store and all-subscriber permissions, each checked against the matching active
     * subscription.
     */
    public boolean isRssFeedItemAccessible(RssFeedItem rssFeedItem) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || rssFeedItem.accessPermission == RssFeedItem.AccessPermission.FREE) {
            return true;
        }
        boolean isEditorSubscribers = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.EDITOR_SUBSCRIBERS
                && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        if (isEditorSubscribers) {
            return true;
        }
        boolean isStoreSubscribers = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS
                && secureDataHandler.hasActiveStoreSubscription();
        if (isStoreSubscribers) {
            return true;
        }
        // ALL_SUBSCRIBERS accepts either an active store subscription or an editor connection; any
        // other permission that reaches this line gives false.
        return rssFeedItem.accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS
                && (secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());
    }

    public void setRssAudioItemViewCallback(RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback) {
        this.rssAudioItemViewCallback = rssAudioItemViewCallback;
    }

    public void showContentLockedDialog(final RssFeedItem rssFeedItem) {
        // The editor message and login label are the default, so EDITOR_SUBSCRIBERS and
        // ALL_SUBSCRIBERS items get them; only STORE_SUBSCRIBERS switches to the store message and
        // subscribe label.
        String dialogMessage = getString(R.string.you_need_editor_subscription);
        int actionBtnLabel = R.string.login_action;
        if (rssFeedItem.accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS) {
            dialogMessage = getString(R.string.you_need_store_subscription);
            actionBtnLabel = R.string.subscribe;
        }
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(dialogMessage)
                .setNegativeButton(R.string.cancel)
                .setPositiveButton(actionBtnLabel, new Runnable() {
                    @Override
                    public void run() {
                        // For ALL_SUBSCRIBERS the button's target comes from the configured
                        // default redirection, so the dialog can show the login label and still
                        // open the store screen.
                        boolean isStoreSubscription = rssFeedItem.accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS
                                || (rssFeedItem.accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS
                                && AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION == SubscriptionType.STORE);
                        if (isStoreSubscription) {
                            // ask user to subscribe to the store
                            UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));
                        } else {
                            // ask user to login to the editor
                            UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
                        }
                    }
                })
                .build()
                .showDialog();
    }

}
