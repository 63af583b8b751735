/*
 * Checks that UIActionParser turns the app's link strings into a UIAction with an action type and
 * named parameters; each assertion parses its own string, so no state is shared between them.
 */
package com.melvarex.actions;

import static org.junit.Assert.assertEquals;

import com.melvarex.actions.UIAction.UIActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mozzo:// links of the app data (overview entries, "Plus" links, web widgets) become the
 * actions that UIActionManager performs.
 */
@RunWith(RobolectricTestRunner.class)
public class UIActionParserTest {

    @Test
    public void mozzoLinksGiveTheirActionAndParameters() {
        // Parameters are split on "||", so the "?" and "=" inside the url value stay part of it;
        // the url comes back under the key action_url and the identifier under action_identifier.
        UIAction web = UIActionParser.parseUIAction(
                "mozzo://open_webview_inside?url=https://www.example.org/page?a=1||identifier=rvfSearch||other=x");
        assertEquals(UIActionType.OPEN_WEB_PAGE_INTERNALLY, web.getActionType());
        assertEquals("https://www.example.org/page?a=1", web.getParameterValue("action_url"));
        assertEquals("rvfSearch", web.getParameterValue("action_identifier"));
        // Three parameters were given but only two are expected, so the unmapped other=x must not
        // be kept.
        assertEquals(2, web.parameters.size());

        UIAction article = UIActionParser.parseUIAction("mozzo://buy_article?articleId=A7||productId=pls_article");
        assertEquals(UIActionType.PURCHASE_ARTICLE, article.getActionType());
        assertEquals("A7", article.getParameterValue("articleId"));
        assertEquals("pls_article", article.getParameterValue("productId"));

        // The keys contentId and rubricId come back under their own names, as articleId and
        // productId do above.
        assertEquals("PLS-578", UIActionParser.parseUIAction("mozzo://open_issue_details_view?contentId=PLS-578").getParameterValue("contentId"));
        assertEquals("dossiers", UIActionParser.parseUIAction("mozzo://open_rubric_view?rubricId=dossiers").getParameterValue("rubricId"));
        assertEquals(UIActionType.OPEN_SETTINGS_VIEW,
                UIActionParser.parseUIAction("mozzo://open_settings_view").getActionType());
        // A plain https address outside the app's scheme is expected to yield NONE rather than
        // throw.
        assertEquals(UIActionType.NONE, UIActionParser.parseUIAction("https://www.example.org/").getActionType());
    }

    @Test
    public void linkWithARedirectKeepsItsAddress() {
        // The url value holds a second "?" and a nested address after return_url=, and the whole
        // remainder must come back unchanged as action_url.
        assertEquals("https://www.example.org/login?return_url=https://www.example.org/",
                UIActionParser.parseUIAction("mozzo://open_webview_outside?url=https://www.example.org/login?return_url=https://www.example.org/")
                        .getParameterValue("action_url"));
    }
}
