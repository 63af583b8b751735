/*
 * Reads the "Pages" array of the document JSON and builds a DocumentPage for each page that has an
 * "Enrichments" array. Each enrichment object fills its own Enrichment, and the page is stored in
 * the shared ReaderDataHolder under its zero-based index.
 */
package com.melvarex.viewer.utils;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentJSONParser {
    public static void parseJson(JSONObject baseObject){

        ReaderDataHolder dataHolder = ReaderDataHolder.getReaderDataHolder();

        try {
            JSONArray pagesArray = baseObject.getJSONArray("Pages");
            for (int i = 0; i < pagesArray.length(); i++){
                JSONObject currentPageObject = pagesArray.getJSONObject(i);
                // Pages without enrichments are skipped, so no DocumentPage is stored for them.
                if (!currentPageObject.has("Enrichments"))
                    continue;
                // "Page" is one-based in the JSON, so page 1 is stored at index 0.
                int currentPageNumber = currentPageObject.getInt("Page") - 1;
                JSONArray enrichmentArray = currentPageObject.getJSONArray("Enrichments");
                // A new page is built for every JSON entry, so two entries with the same page
                // number leave the later one in the holder, depending on how
                // addDocumentPageAtIndex stores them.
                DocumentPage currentPage = new DocumentPage();

                for (int j = 0; j < enrichmentArray.length(); j++){
                    JSONObject enrichmentObject = enrichmentArray.getJSONObject(j);
                    Enrichment enrichment = new Enrichment();
                    enrichment.fillObjectFromJSON(enrichmentObject);
                    currentPage.addAnEnrichmentToList(enrichment);
                }

                dataHolder.addDocumentPageAtIndex(currentPage, currentPageNumber);
            }

        } catch (JSONException e) {
            // A JSONException stops the loop, but pages stored before the failure remain in the
            // data holder.
            e.printStackTrace();
        }

    }
}
