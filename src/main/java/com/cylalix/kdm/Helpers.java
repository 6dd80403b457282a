package com.cylalix.kdm;

import java.io.File;
import java.util.Random;

class Helpers {

    public static Random sRandom = new Random(System.currentTimeMillis());

    /**
     * Deletes the local file of a download that was marked deleted.
     */
    static void deleteFile(DataModel model, long id, String path, String mimeType) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
