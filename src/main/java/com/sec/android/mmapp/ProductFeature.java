package com.sec.android.mmapp;

/**
 * Product constants of this build: a phone.
 */
public class ProductFeature {
    public static final boolean IS_TABLET = false;

    public static final boolean SUPPORT_LATEST_PHONE_UI = false;
}
