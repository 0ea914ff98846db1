/*
 * A versioned tour with its tags, an image id, a list of stop ids, and a title, subtitle and
 * description for each language key.
 */
package com.brisalio.autour.db;

import java.util.List;
import java.util.Map;

public class Tour extends VersionedModel {
    public String tags;
    public long imageId;
    public List<Long> stops;
    public Map<String, TourByLanguage> i18n;

    public static class TourByLanguage {
        public String title;
        public String subtitle;
        public String description;
    }
}
