/*
 * Holds one text article read from JSON: optional metadata strings, the page numbers it appears
 * on, and images with optional captions. fillObjectFromJSON fills the object in place and appends
 * to both lists, so a second call on the same instance adds to the pages and images already there.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticle {
    public String auteur;
    public String date;
    public String id;
    public String subtitle;
    public String theme;
    public String title;

    private List<AssociatedImage> associatedImagesList = new ArrayList<>();
    private List<Integer> associatedPagesNumbers = new ArrayList<>();

    public class AssociatedImage {
        public String imageCaption;
        public String imageName;
    }

    /**
     * Each optional key is read only when present, otherwise its field stays as it was. A
     * JSONException stops parsing where it occurs and is only printed, so values set before it
     * remain.
     */
    public void fillObjectFromJSON(JSONObject pJsonObject) {
        try {
            if (pJsonObject.has("id")) {
                id = pJsonObject.getString("id");
            }

            if (pJsonObject.has("date")) {
                date = pJsonObject.getString("date");
            }

            if (pJsonObject.has("title")) {
                title = pJsonObject.getString("title");
            }

            if (pJsonObject.has("subtitle")) {
                subtitle = pJsonObject.getString("subtitle");
            }

            // The JSON key "author" is stored in the field auteur.
            if (pJsonObject.has("author")) {
                auteur = pJsonObject.getString("author");
            }

            if (pJsonObject.has("theme")) {
                theme = pJsonObject.getString("theme");
            }

            // "pages" is required: when it is missing, getJSONArray throws after the metadata
            // fields are set, and no pages or images are read.
            JSONArray jsonArray = pJsonObject.getJSONArray("pages");

            for (int i = 0; i < jsonArray.length(); i++) {
                associatedPagesNumbers.add(jsonArray.getInt(i));
            }

            if (pJsonObject.has("images")) {
                JSONArray jsonImages = pJsonObject.getJSONArray("images");

                for (int i = 0; i < jsonImages.length(); i++) {
                    JSONObject images = jsonImages.getJSONObject(i);
                    AssociatedImage associatedImage = new AssociatedImage();
                    // Each image must have a "name"; a missing one ends the loop, keeping the
                    // images already added.
                    associatedImage.imageName = images.getString("name");

                    if (images.has("caption")) {
                        associatedImage.imageCaption = images.getString("caption");
                    }
                    associatedImagesList.add(associatedImage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<AssociatedImage> getAssociatedImages() {
        return associatedImagesList;
    }

    public List<Integer> getAssociatedPagesNumbers() {
        return associatedPagesNumbers;
    }
}
