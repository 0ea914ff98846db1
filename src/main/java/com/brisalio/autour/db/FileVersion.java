package com.brisalio.autour.db;

/**
 * A stored file's record. Its bytes live at Platform.getFile(get_path()).
 */
public class FileVersion extends VersionedModel {
    /** The name the app asks for, such as "assets/json/config.json". */
    public String name;
    public String content_type;
    public boolean mandatory;
    public long size;

    /** Where this version's bytes are kept, relative to the app's files. */
    public String get_path() {
        String base = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
        return "content/" + uid + "/" + version_id + "/" + base;
    }
}
