/*
 * Shows an issue's articles as reflowed text in a ReflowView pager, with an article list, a
 * per-article image gallery and timed tutorial overlays. onCreate reads the issue paths, reading
 * direction, reflow type and starting page from the intent. It then hands the parsing of
 * reflow.json into articlesList to Utils.executeTask. On completion the screen either finishes,
 * when nothing was parsed, or builds one adapter per article and opens the starting article. In
 * right-to-left mode pager pages run in reverse, so article index i sits at pager index size-1-i,
 * and the callbacks convert between the two.
 */
package com.melvarex.reader.reflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.ReflowArticle;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ReflowScreenActivity extends AppCompatActivity {

    /**
     * -1 means no article has been chosen yet. Otherwise it holds the article to open when the
     * view is filled, and during filling it suppresses the page-changed reaction for that article.
     */
    private int initialArticleIndex = -1;
    /**
     * -1 while the gallery popup is closed. Otherwise it holds the picture shown, kept so a
     * recreated activity can reopen the gallery at it.
     */
    private int galleryPictureIndex = -1;
    private ReflowView reflowView;
    private List<ReflowArticle> articlesList;
    private int initialPageNumber;
    private String reflowPath;
    private String issueContentId;
    private String issueRootPath;
    private boolean firstReflowLaunch;

    private ReadingDirection readingDirection;
    private ReflowType reflowType;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private Handler tutorialVisibilityHandler;
    private String idForPublisher;
    private boolean isActivityRecreated;
    /**
     * Set only once parsing produced at least one article; finish reads it to decide whether there
     * is a current page to report.
     */
    private boolean articlesLoaded;

    /**
     * Page indices this callback receives or passes to showHtmlPageAtIndex are pager indices,
     * which equal article indices only in left-to-right mode.
     */
    private ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback() {
        @Override
        public void onArrowLeftClicked() {
            // With the pager starting from the right, the left arrow moves to the next pager index
            // and the right arrow to the previous one.
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() + 1);
            } else {
                reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() - 1);
            }
            if (!reflowView.listMustStayVisible()) {
                reflowView.hideArticlesListView();
            }
        }

        @Override
        public void onArrowRightClicked() {
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() - 1);
            } else {
                reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() + 1);
            }
            if (!reflowView.listMustStayVisible()) {
                reflowView.hideArticlesListView();
            }
        }

        @Override
        public void onClose() {
            finish();
        }

        // Cancels any pending timed hide as well as hiding now, so a runnable posted earlier does
        // nothing later.
        private void hideTutorial() {
            tutorialVisibilityHandler.removeCallbacks(hideTutorialViewsRunnable);
            reflowView.hideTutorialArrows();
            reflowView.hideTutorialCentralView();
        }

        @Override
        public void onOpenGalleryClicked(int currentArticleIndex) {
            // Articles without images open nothing; otherwise the gallery is rebuilt from this
            // article and starts at its first picture.
            if (articlesList.get(currentArticleIndex).getAssociatedImages().size() > 0) {
                fillReflowGalleryFromArticleAtIndex(currentArticleIndex);
                galleryPictureIndex = 0;
                reflowView.getReflowGalleryPopupView().showGalleryPopup();
                hideTutorial();
            }
        }

        @Override
        public void onArticlePageChanged(int newIndex) {
            // Showing the page opened initially, while the view is filled, produces no list
            // scroll, tutorial arrows or analytics tag.
            if (initialArticleIndex == toArticleIndex(newIndex)) {
                return;
            }
            // The list keeps article order, so in right-to-left mode the pager index is mirrored:
            // with 5 articles, pager index 1 selects list row 3.
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                reflowView.showListElementAtIndexAnimated(articlesList.size() - 1 - newIndex);
            } else {
                reflowView.showListElementAtIndexAnimated(newIndex);
            }
            reflowView.showTutorialArrows();
            // Arrows reappear on each page change and are hidden again after 5000 ms.
            tutorialVisibilityHandler.postDelayed(hideTutorialViewsRunnable, 5000);

            //On reflow page change, an analytics tag is sent
            AnalyticTag tag = AnalyticTag.newInstance("article_reflow_affich\u00e9");
            tag.addParameter("code", idForPublisher);
            tag.addParameter("contentId", issueContentId);
            // Reports the one-based pager position, not the article index.
            tag.addParameter("page", String.valueOf(newIndex + 1));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }

        @Override
        public void onArticleClicked(int newIndex) {
            hideTutorial();
            // Here newIndex is a list row, mirrored to a pager index in right-to-left mode.
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - newIndex);
            } else {
                reflowView.showHtmlPageAtIndex(newIndex);
            }
            if (!reflowView.listMustStayVisible()) {
                reflowView.hideArticlesListView();
            }
        }

        @Override
        public void onReflowScrollBegin() {
            hideTutorial();
        }

        @Override
        public void onReflowScrollEnd() {
            reflowView.showTutorialArrows();
            tutorialVisibilityHandler.postDelayed(hideTutorialViewsRunnable, 5000);
        }
    };

    /**
     * One shared instance is used for every timed hide, so removeCallbacks can cancel all of its
     * pending posts.
     */
    private Runnable hideTutorialViewsRunnable = new Runnable() {
        @Override
        public void run() {
            reflowView.hideTutorialArrows();
            reflowView.hideTutorialCentralView();
        }
    };

    /**
     * Rebinds the popup's callback and back button on each call, clears the popup and adds one
     * entry per associated image in list order, with paths under reflowPath/img. The back button
     * marks the gallery closed by resetting galleryPictureIndex to -1.
     */
    private void fillReflowGalleryFromArticleAtIndex(int articleIndex) {
        ReflowGalleryPopupView reflowGalleryPopupView = reflowView.getReflowGalleryPopupView();
        reflowGalleryPopupView.setReflowGalleryPopupViewCallback(reflowGalleryPopupViewCallback);
        reflowGalleryPopupView.getGoBackButtonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryPictureIndex = -1;
                reflowView.getReflowGalleryPopupView().hideGalleryPopup();
            }
        });
        reflowGalleryPopupView.clearGalleryView();
        for (ReflowArticle.AssociatedImage image : articlesList.get(articleIndex).getAssociatedImages()) {
            reflowGalleryPopupView.fillGalleryAdapterFromModel(String.format("%s/img/%s", reflowPath, image.imageName), image.imageCaption);
        }
        reflowGalleryPopupView.fillGalleryWithData();
    }


    /**
     * Builds one adapter per article in articlesList order and configures the view. It then opens
     * the initial article, restores any open gallery and schedules the tutorial hide. Each article
     * needs at least one associated page number, since Collections.min and Collections.max throw
     * on an empty collection.
     */
    private void fillReflowViewAdaptersFromModel() {
        final List<ReflowView.ReflowArticleAdapter> articlesAdaptersList = new ArrayList<>();
        for (ReflowArticle article : articlesList) {
            ReflowView.ReflowArticleAdapter adapter = new ReflowView.ReflowArticleAdapter();
            adapter.theme = article.theme;
            adapter.title = article.title;
            adapter.subtitle = article.subtitle;
            // A missing or unreadable text file is only logged; the adapter's content stays
            // unassigned and the article is still listed.
            try {
                adapter.content = getStringFromFile(String.format("%s/txt/%s.txt", reflowPath, article.id));
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.auteur = article.auteur;
            adapter.date = article.date;
            if (article.getAssociatedImages().size() > 0) {
                adapter.headerImagePath = String.format("%s/img/%s", reflowPath, article.getAssociatedImages().get(0).imageName);
            }

            // Example: pages {12, 13, 15} give a range from 12 to 15, firstPageIndex 11 and the
            // icon thumbCache/11.bin. Page numbers are one-based, and firstPageIndex is
            // zero-based.
            adapter.pages = getString(R.string.article_pages_range, Collections.min(article.getAssociatedPagesNumbers()), Collections.max(article.getAssociatedPagesNumbers()));
            adapter.firstPageIndex = Collections.min(article.getAssociatedPagesNumbers()) - 1;
            adapter.htmlPath = String.format("file://%s/html/%s.html", reflowPath, article.id);
            adapter.iconPath = String.format(Locale.US, "%s/thumbCache/%d.bin", issueRootPath, adapter.firstPageIndex);
            articlesAdaptersList.add(adapter);
        }

        // A null reflowType, left when the intent carried no reflow type, counts as not native.
        reflowView.setNativeReflowActivated(reflowType == ReflowType.NATIVE);
        reflowView.setViewPagerStartsFromRight(readingDirection == ReadingDirection.RIGHT_TO_LEFT);
        reflowView.fillListViewWithAdapters(articlesAdaptersList);
        // A restored index takes precedence over the starting page number from the intent.
        if (initialArticleIndex == -1) {
            initialArticleIndex = getArticleIndexForPageNumber(initialPageNumber);
        }
        // The list is positioned by article index, and the pager by the mirrored index in
        // right-to-left mode.
        reflowView.showListElementAtIndex(initialArticleIndex);
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - initialArticleIndex);
        } else {
            reflowView.showHtmlPageAtIndex(initialArticleIndex);
        }
        // The gallery is filled for the initial article even when it stays hidden.
        fillReflowGalleryFromArticleAtIndex(initialArticleIndex);
        if (galleryPictureIndex != -1) {
            reflowView.getReflowGalleryPopupView().showGalleryPopupAtIndex(galleryPictureIndex);
        }
        // Tutorial views are shown 5s. at reflow opening
        if (firstReflowLaunch) {
            reflowView.showTutorialCentralView();
        }
        // A recreated activity skips the arrows, and the central view shows only while the
        // first_reflow_launch preference is still true; the hide is posted in every case.
        if (!isActivityRecreated) {
            reflowView.showTutorialArrows();
        }
        tutorialVisibilityHandler.postDelayed(hideTutorialViewsRunnable, 5000);
        // Later changes back to the initial page are handled like any other.
        initialArticleIndex = -1;
    }

    /**
     * Maps a zero-based page number to the article owning the nearest one-based associated page.
     * Example: pageNumber 4 means page 5; with article 0 on pages {1, 2} and article 1 on {6, 7},
     * the distances are 4, 3, 1 and 2, so article 1 wins. Ties keep the earlier article, and an
     * empty list yields 0.
     */
    private int getArticleIndexForPageNumber(int pageNumber) {
        int nearestPageDistance = Integer.MAX_VALUE;
        int nearestPageIndex = 0;

        for (int articleIndex = 0; articleIndex < articlesList.size(); articleIndex++) {
            for (Integer associatedPageNumber : articlesList.get(articleIndex).getAssociatedPagesNumbers()) {
                int distanceBetweenPages = Math.abs((pageNumber + 1) - associatedPageNumber);
                if (distanceBetweenPages < nearestPageDistance) {
                    nearestPageDistance = distanceBetweenPages;
                    nearestPageIndex = articleIndex;
                }
            }
        }
        return nearestPageIndex;
    }

    /**
     * The argument is used as an index into articlesList; the result is that article's lowest page
     * number minus one.
     */
    private int getFirstPageIndexForArticle(int pageNumber) {
        return Collections.min(articlesList.get(pageNumber).getAssociatedPagesNumbers()) - 1;
    }

    /**
     * Mirrors a pager index to an article index in right-to-left mode; the mapping is its own
     * inverse.
     */
    private int toArticleIndex(int pageIndex) {
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            return articlesList.size() - 1 - pageIndex;
        }
        return pageIndex;
    }

    /**
     * Rejoins lines with \n, so any line endings become \n and a trailing newline is added even
     * after the last line; an empty stream gives an empty string. Decoding uses the platform
     * default charset, since none is passed.
     */
    public String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the wrapped stream.
        reader.close();
        return sb.toString();
    }

    /**
     * Back presses and the view's close callback both come here, so while the gallery is open a
     * press only closes the gallery.
     */
    @Override
    public void finish() {
        if (reflowView.getReflowGalleryPopupView().getVisibility() == View.VISIBLE) {
            galleryPictureIndex = -1;
            reflowView.getReflowGalleryPopupView().hideGalleryPopup();
        } else if (!articlesLoaded) {
            super.finish();
        } else {
            Intent returnIntent = new Intent();
            // The result is a zero-based page index, derived from the current pager index.
            int lastSelected = getFirstPageIndexForArticle(reflowView.getCurrentPageIndex());
            returnIntent.putExtra("LAST_SELECTED_PAGE", lastSelected);
            this.setResult(Activity.RESULT_OK, returnIntent);

            // The value is kept per issue under its content id. This apply also writes the
            // first_reflow_launch flag that onCreate staged on the same editor.
            editor.putInt(issueContentId, lastSelected);
            editor.apply();
            super.finish();
            overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
            // Reset the zoom factor
            sharedPreferences.edit().putFloat("ReflowZoomFactor", 1).apply();
        }
    }

    public String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reflow_layout);
        overridePendingTransition(R.anim.open_translate, R.anim.close_scale);
        reflowView = findViewById(R.id.reflow_layout);

        articlesList = new ArrayList<>();

        Bundle initialExtras = getIntent().getExtras();
        issueContentId = initialExtras.getString("contentId");
        idForPublisher = initialExtras.getString("ID_FOR_PUBLISHER");
        issueRootPath = initialExtras.getString("ISSUE_ROOT_DIR");
        reflowPath = issueRootPath + File.separator + "reflow";
        // READING_DIRECTION must hold an enum constant name; valueOf throws on a missing or
        // unknown value.
        readingDirection = ReadingDirection.valueOf(initialExtras.getString("READING_DIRECTION"));
        // REFLOW_TYPE is optional, and reflowType stays null when it is empty.
        if (!Utils.isEmptyString(initialExtras.getString("REFLOW_TYPE"))) {
            reflowType = ReflowType.valueOf(initialExtras.getString("REFLOW_TYPE"));
        }
        initialPageNumber = initialExtras.getInt("CURRENT_PAGE");

        reflowView.setReflowViewCallback(reflowViewCallback);
        reflowView.showArticleListFollowingOrientation();

        sharedPreferences = getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        firstReflowLaunch = sharedPreferences.getBoolean("first_reflow_launch", true);
        if (savedInstanceState != null) {
            isActivityRecreated = true;
        }
        // The false flag is only staged here; it reaches storage when finish applies the editor.
        if (firstReflowLaunch)
            editor.putBoolean("first_reflow_launch", false);

        // A JSON or I/O error during parsing is only logged and keeps whatever articles were added
        // before it.
        Utils.executeTask(this, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                try {
                    String jsonAsString = GenericFileUtils.readFileFromExternalStorage(reflowPath, "reflow.json");
                    JSONArray jsonArticlesArray = new JSONArray(jsonAsString);
                    for (int position = 0; position < jsonArticlesArray.length(); position++) {
                        ReflowArticle article = new ReflowArticle();
                        article.fillObjectFromJSON(jsonArticlesArray.getJSONObject(position));
                        articlesList.add(article);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                // No articles, whether from an empty file or an early parse error, closes the
                // screen, and finish then takes its not-loaded branch.
                if (articlesList.isEmpty()) {
                    ReflowScreenActivity.this.finish();
                    return;
                }
                articlesLoaded = true;
                fillReflowViewAdaptersFromModel();
            }
        });
        tutorialVisibilityHandler = new Handler();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved value is the pager index, which is used as initialArticleIndex when the view
        // is filled.
        initialArticleIndex = savedInstanceState.getInt("CURRENT_ARTICLE_INDEX");
        galleryPictureIndex = savedInstanceState.getInt("CURRENT_GALLERY_PICTURE_INDEX");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_ARTICLE_INDEX", reflowView.getCurrentPageIndex());
        // The value is -1 when no gallery was open, so restoring leaves the gallery closed.
        outState.putInt("CURRENT_GALLERY_PICTURE_INDEX", galleryPictureIndex);
    }

    /**
     * RIGHT_TO_LEFT makes the pager start from the right, reversing pager indices relative to
     * article order.
     */
    public enum ReadingDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    /**
     * Passed to the view only as a native-or-not switch.
     */
    public enum ReflowType {
        NATIVE, WEB
    }

    /**
     * Tracks the picture only while the gallery counts as open, so the closed value -1 is never
     * overwritten by page changes.
     */
    private ReflowGalleryPopupView.ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback = new ReflowGalleryPopupView.ReflowGalleryPopupViewCallback() {
        @Override
        public void onGalleryPageChanged(int newIndex) {
            if (galleryPictureIndex != -1) {
                galleryPictureIndex = newIndex;
            }
        }
    };
}
