/*
 * Static wrappers around ContentResolver that check for a resolver and, for media-provider URIs,
 * check WRITE_EXTERNAL_STORAGE through PermissionCheckUtil. When the resolver is missing, the
 * permission is missing or the provider throws UnsupportedOperationException, they return null or
 * 0, or do nothing, instead of throwing. Callers must therefore handle null cursors, URIs,
 * descriptors and streams, and zero counts. Other exceptions, such as FileNotFoundException from
 * the open methods, still propagate. unregisterContentObserver is the one wrapper that skips the
 * permission check.
 */
package com.sec.android.mmapp.util;

import android.Manifest.permission;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ContentResolverWrapper {
    private static String TAG = ContentResolverWrapper.class.getSimpleName();

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ContentResolverWrapper() {
    }

    /**
     * Checks the storage permission for uris of the media provider; other uris are always allowed.
     */
    private static boolean hasPermission(Context context, Uri uri) {
        boolean hasPermission = true;
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())
                && !PermissionCheckUtil.hasPermission(context, permission.WRITE_EXTERNAL_STORAGE)) {
            // Both outcomes go straight to android.util.Log at error level, so the iLog REAL
            // gating does not suppress them.
            Log.e(TAG, " hasPermission : no");
            hasPermission = false;
        } else
            Log.e(TAG, " hasPermission : yes");
        return hasPermission;
    }

    /**
     * limit > 0 is passed to the provider as a "limit" query parameter, e.g. 20 gives
     * ...?limit=20; 0 or a negative value leaves the URI unchanged.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String where, String[] selectionArgs,
            String sortOrder, int limit) {

        ContentResolver resolver = context.getContentResolver();

        Cursor result = null;

        try {
            if (resolver == null) {
                Log.e(TAG, " query : resolver = null");
                result = null;
            } else {
                if (!hasPermission(context, uri)) {
                    Log.e(TAG, " query : No Permission");
                    result = null;
                } else {
                    if (limit > 0) {
                        uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
                    }
                    result = resolver.query(uri, projection, where, selectionArgs, sortOrder);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " query " + ex);
            result = null;
        }
        return result;
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String where, String[] selectionArgs,
            String sortOrder) {

        ContentResolver resolver = context.getContentResolver();

        Cursor result = null;

        try {
            if (resolver == null) {
                Log.e(TAG, " query : resolver = null");
                result = null;
            } else {
                if (!hasPermission(context, uri)) {
                    Log.e(TAG, " query : No Permission");
                    result = null;
                } else {
                    // Delegates with limit 0, so the resolver and permission checks run a second
                    // time inside the seven-argument overload.
                    result =
                            query(context, uri, projection, where, selectionArgs, sortOrder, 0);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " query " + ex);
            result = null;
        }
        return result;
    }

    public static Uri insert(Context context, Uri url, ContentValues values) {

        ContentResolver resolver = context.getContentResolver();

        Uri result = null;

        try {
            if (resolver == null) {
                Log.e(TAG, " insert : resolver = null");
            } else {
                if (!hasPermission(context, url)) {
                    Log.e(TAG, " insert : No Permission");
                } else {
                    // On any refused path the result stays null, which callers cannot tell apart
                    // from the provider returning null.
                    result = resolver.insert(url, values);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " insert " + ex);
        }
        return result;
    }

    public static int bulkInsert(Context context, Uri url, ContentValues[] values) {

        ContentResolver resolver = context.getContentResolver();

        int result = 0;

        try {
            if (resolver == null) {
                Log.e(TAG, " bulkInsert : resolver = null");
            } else {
                if (!hasPermission(context, url)) {
                    Log.e(TAG, " bulkInsert : No Permission");
                } else {
                    // 0 is returned on refusal, the same value as a call that inserted nothing.
                    result = resolver.bulkInsert(url, values);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " bulkInsert " + ex);
        }
        return result;
    }

    public static int delete(Context context, Uri url, String where, String[] selectionArgs) {

        ContentResolver resolver = context.getContentResolver();

        int result = 0;

        try {
            if (resolver == null) {
                Log.e(TAG, " delete : resolver = null");
            } else {
                if (!hasPermission(context, url)) {
                    Log.e(TAG, " delete : No Permission");
                } else {
                    // 0 on refusal, indistinguishable from a delete that matched no rows.
                    result = resolver.delete(url, where, selectionArgs);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " delete " + ex);
        }
        return result;
    }

    public static int update(Context context, Uri uri, ContentValues values, String where,
            String[] selectionArgs) {

        ContentResolver resolver = context.getContentResolver();

        int result = 0;

        try {
            if (resolver == null) {
                Log.e(TAG, " update : resolver = null");
            } else {
                if (!hasPermission(context, uri)) {
                    Log.e(TAG, " update : No Permission");
                } else {
                    // 0 on refusal, indistinguishable from an update that matched no rows.
                    result = resolver.update(uri, values, where, selectionArgs);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " update " + ex);
        }
        return result;
    }

    public static ParcelFileDescriptor openFileDescriptor(Context context, Uri uri, String mode) throws FileNotFoundException {

        ContentResolver resolver = context.getContentResolver();

        ParcelFileDescriptor result = null;

        try {
            if (resolver == null) {
                Log.e(TAG, " openFileDescriptor : resolver = null");
            } else {
                if (!hasPermission(context, uri)) {
                    Log.e(TAG, " openFileDescriptor : No Permission");
                } else {
                    // FileNotFoundException from the resolver is not caught here and reaches the
                    // caller; a missing permission returns null instead.
                    result = resolver.openFileDescriptor(uri, mode);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " openFileDescriptor " + ex);
        }
        return result;
    }

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {

        ContentResolver resolver = context.getContentResolver();

        InputStream result = null;

        try {
            // Unlike the other wrappers, a missing resolver or permission returns null here with
            // no log line.
            if (resolver != null) {
                if (hasPermission(context, uri)) {
                    result = resolver.openInputStream(uri);
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, " openInputStream " + ex);
        }
        return result;
    }

    public static void registerContentObserver(Context context, Uri uri, boolean notifyForDescendents,
            ContentObserver observer) {

        ContentResolver resolver = context.getContentResolver();

        try {
            if (resolver != null) {
                if (hasPermission(context, uri)) {
                    // Without permission the observer is silently not registered, so it will never
                    // receive change notifications.
                    resolver.registerContentObserver(uri, notifyForDescendents, observer);
                }
            }
        } catch (UnsupportedOperationException ex) {
        }
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer) {

        ContentResolver resolver = context.getContentResolver();

        try {
            if (resolver != null) {
                // No permission check, so an observer can always be unregistered.
                resolver.unregisterContentObserver(observer);
            }
        } catch (UnsupportedOperationException ex) {
        }

    }

    public static void notifyChange(Context context, Uri uri, ContentObserver observer) {

        ContentResolver resolver = context.getContentResolver();

        try {
            if (resolver != null) {
                if (hasPermission(context, uri)) {
                    // Without permission no notification is sent, and nothing is logged.
                    resolver.notifyChange(uri, observer);
                }
            }
        } catch (UnsupportedOperationException ex) {
        }

    }
}
