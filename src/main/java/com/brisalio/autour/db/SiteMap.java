package com.brisalio.autour.db;

import java.util.Map;

public class SiteMap extends VersionedModel {
    /** Matches the map part of Stop.location. */
    public String name;
    public Map<String, String> title;
    public String tags;
    /** The map image's file id, as text; empty for none. */
    public String image;
}
