/*
 * Feeds one sample issue JSON through Issue.fillObjectFromJSON and checks the fields derived from
 * it, then writes it with parseToJSON and reads that output back into a fresh Issue. A second test
 * checks that free status reaches supplements and survives a round trip. A third fills the same
 * Issue twice to check that a refill replaces its lists instead of adding to them. The tests use
 * no device state, only fresh Issue objects.
 */
package com.melvarex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.billing.PurchaseItemType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * An issue as fetchContent sends it is read into model.Issue, saved with parseToJSON next to its
 * files, and read back; an update check refills the issue on the device from the newer one.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    /**
     * enrichmentFileTime is a number while reflowFileTime is a string, so fillObjectFromJSON must
     * accept both forms; the part is spelled ENRICHEMENT here, and the later check against
     * PartToDownload.ENRICHMENT shows it is read as that constant.
     */
    private static final String ISSUE_JSON = "{\"contentId\":\"PLS-540\",\"publicationDate\":\"2022-10-01\","
            + "\"productId\":\"pls_540\",\"legacyProductIds\":[\"old_540\"],\"productType\":\"consumable\","
            + "\"previewPages\":[1,2],\"pdfFileSize\":1000,\"documentURL\":\"https://files.example/540.pdf\","
            + "\"pdfDecryptionKey\":\"k\",\"enrichmentFileSize\":10,"
            + "\"enrichmentURL\":\"https://files.example/e/enrich_540.zip\",\"enrichmentFileTime\":7,"
            + "\"reflowFileSize\":20,\"reflowURL\":\"https://files.example/r/reflow_540.zip\",\"reflowFileTime\":\"8\","
            + "\"partsToDownload\":[\"DOCUMENT\",\"ENRICHEMENT\"],\"readingDirection\":\"rtl\","
            + "\"supplements\":[{\"contentId\":\"PLS-540-S\",\"publicationDate\":\"2022-10-01\"}]}";

    @Test
    public void issueJsonIsReadAndWrittenBackUnchanged() throws Exception {
        Issue issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject(ISSUE_JSON));

        // issueName is derived from publicationDate, reordered as day/month/year: 2022-10-01
        // becomes 01/10/2022.
        assertEquals("01/10/2022", issue.issueName);
        assertEquals(PurchaseItemType.CONSUMABLE, issue.purchaseItemType);
        // getAllProductIds lists productId first, then each legacyProductIds entry in order.
        assertEquals(Arrays.asList("pls_540", "old_540"), issue.getAllProductIds());
        // pdfName is contentId plus .pdf, not the last segment of documentURL (540.pdf), while the
        // enrichment and reflow names are taken from the end of their URLs.
        assertEquals("PLS-540.pdf", issue.pdfName);
        assertEquals("enrich_540.zip", issue.enrichmentFileName);
        assertEquals("reflow_540.zip", issue.reflowFileName);
        assertTrue(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT));
        assertEquals("rtl", issue.getReaderProperties().get("readingDirection"));
        Issue supplement = issue.getSupplementsList().get(0);
        assertTrue(supplement.isSupplement);
        // The supplement's parent is set from the enclosing issue's contentId, which the
        // supplement JSON does not carry.
        assertEquals("PLS-540", supplement.parentContentId);

        JSONObject written = issue.parseToJSON();
        Issue readBack = new Issue();
        readBack.fillObjectFromJSON(written);
        // The second write is compared with the first, not with ISSUE_JSON, so parseToJSON may use
        // its own keys and layout as long as a read loses or changes nothing.
        assertEquals(written.toString(), readBack.parseToJSON().toString());
    }

    @Test
    public void freeIssueMakesItsSupplementsFreeAndStaysFree() throws Exception {
        Issue issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject("{\"contentId\":\"F1\",\"publicationDate\":\"2022-01-01\","
                + "\"productType\":\"free\",\"supplements\":[{\"contentId\":\"F1-S\",\"publicationDate\":\"2022-01-01\"}]}"));
        // The supplement JSON has no productType, so it is free only because its parent is.
        assertTrue(issue.getSupplementsList().get(0).isFree);

        Issue readBack = new Issue();
        readBack.fillObjectFromJSON(issue.parseToJSON());
        assertTrue(readBack.isFree);
        assertTrue(readBack.getSupplementsList().get(0).isFree);
    }

    @Test
    public void refillingAnIssueWithItsNewerJsonReplacesWhatItHeld() throws Exception {
        Issue onDevice = new Issue();
        onDevice.fillObjectFromJSON(new JSONObject(ISSUE_JSON));
        JSONObject newer = new JSONObject(ISSUE_JSON);
        // Only enrichmentFileSize differs, dropping from 10 to 0.
        newer.put("enrichmentFileSize", 0);

        onDevice.fillObjectFromJSON(newer);

        // A refill that appended would give [1,2,1,2] here and two supplements below; one copy of
        // each shows the lists are replaced.
        assertEquals("[1,2]", onDevice.parseToJSON().getJSONArray("previewPages").toString());
        assertEquals(1, onDevice.getSupplementsList().size());
        // With the size at 0, the refill must clear hasEnrichment rather than keep the earlier
        // value.
        assertFalse(onDevice.hasEnrichment);
    }
}
