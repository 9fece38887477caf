package com.sec.android.mmapp.library;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Private (personal) mode storage: files under its root are personal and are not previewed.
 */
public class PrivateMode {
    private static final String PRIVATE_DIR = "Private";

    /**
     * @param context unused; the root does not depend on the caller and may be asked for with null
     * @return the root folder of private mode storage
     */
    public static String getRootDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), PRIVATE_DIR).getPath();
    }
}
