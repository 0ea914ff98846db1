package com.brisalio.autour.db;

import java.util.List;

/**
 * The site's application configuration, as the content server gives it.
 */
public class Site extends Model {
    public long uid;
    public String identifier;
    public String name;
    public List<String> languages;
}
