package com.brisalio.autour.db;

import java.util.List;
import java.util.Map;

public class Stop extends VersionedModel {
    public String name;
    /** The number a visitor types on the keypad. */
    public String code;
    /** "&lt;map name&gt;:&lt;x&gt;,&lt;y&gt;". */
    public String location;
    /** The tile image's file id; 0 takes the first section image. */
    public long stopUid;
    public Map<String, StopByLanguage> i18n;

    public static class StopByLanguage {
        public String title;
        public String subtitle;
        public List<StopSectionByLanguage> sections;
    }

    public static class StopSectionByLanguage {
        public String title;
        public String subtitle;
        public String description;
        /** 0 image, 1 audio, 2 video. */
        public int type;
        /** The audio or video file's id. */
        public long media;
        /** A video's still image, 0 for none. */
        public long secondary_media;
        public Fields fields;
        public List<StopSectionByLanguage_Images> images;

        /** Images that start at given seconds of the audio make a slideshow that follows it. */
        public boolean hasTimedSlideshow() {
            if (images == null)
                return false;
            for (StopSectionByLanguage_Images image : images)
                if (image.time > 0)
                    return true;
            return false;
        }
    }

    public static class Fields {
        /** A video's transcript. */
        public String text1;
        /** The transcript of any other section. */
        public String text2;
    }

    public static class StopSectionByLanguage_Images {
        public long image_id;
        public long thumbnail_id;
        public String description;
        /** Seconds into the audio at which the image shows. */
        public int time;

        public int getTime() {
            return time;
        }
    }
}
