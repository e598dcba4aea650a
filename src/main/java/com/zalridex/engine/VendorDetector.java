/*
 * Decides once, in the constructor, whether the package-visible enabled flag is set, based on the
 * device maker and the home launcher. It upper-cases the manufacturer and model and resolves which
 * package handles the HOME intent. It also checks that package against system prefixes. For a
 * manufacturer listed in knownVendors, enabled is cleared when the launcher starts with that
 * vendor's package prefix. It is also cleared when the launcher is a system one and any installed
 * package starts with the prefix. Unlisted manufacturers and any exception leave enabled true.
 */
package com.zalridex.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public final class VendorDetector {

    /**
     * Matched with startsWith, so "android" covers any package name beginning with it, including
     * "android" itself.
     */
    private static final String[] systemPackagePrefixes = { "com.android.", "com.sec.android.", "android" };
    /**
     * Names are compared ignoring case with the upper-cased manufacturer, and prefixes are matched
     * against package names.
     */
    private static final Vendor[] knownVendors = { new Vendor("Samsung", "com.samsung"), new Vendor("HTC", "com.htc") };

    private final String manufacturer;
    private final String model;
    private final int sdkInt;
    private final String launcherPackage;
    private final boolean launcherIsSystem;


    public VendorDetector(Context context) {
        final String Manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
        final String Model = Build.MODEL.toUpperCase(Locale.US);
        final int manufacturerLength = Manufacturer.length();
        final int prefixIndex = Model.indexOf(Manufacturer);
        // The manufacturer is stripped only when the model starts with it. For example, "SAMSUNG"
        // and "SAMSUNG SM-X" give " SM-X", keeping the space, while "SM-X" stays unchanged.
        final String deviceModel = ( prefixIndex != 0 ) ? Model : Model.substring(prefixIndex + manufacturerLength, Model.length());
        manufacturer = Manufacturer;
        model = deviceModel;
        sdkInt = Build.VERSION.SDK_INT;
        launcherPackage = resolveHomePackage(context, "android.intent.category.HOME");
        launcherIsSystem = isSystemPackage(launcherPackage);

        enabled = true; // Assume normal.
        try {
            Vendor vendor = findVendor(manufacturer);
            if (vendor == null) {
                enabled = true;
            }
            else {
                // Disable when the home launcher is the vendor's own, or a system launcher is used and a vendor package is installed
                if ((!TextUtils.isEmpty(launcherPackage)) && (launcherPackage.startsWith(vendor.packagePrefix))) {
                    enabled = false;
                } else if ((launcherIsSystem) && (hasInstalledPackage(context, vendor.packagePrefix))) {
                    enabled = false;
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Field initializers run before the constructor body, so this default does not overwrite the
     * value the constructor computes.
     */
    boolean enabled = true;

    private static String resolveHomePackage(Context context, String category) {
        try {
            Intent queryIntent = new Intent(Intent.ACTION_MAIN);
            queryIntent.addCategory(category);
            // A null resolve result raises an exception inside the try, so an unresolved launcher
            // comes back as null.
            return context.getPackageManager().resolveActivity(queryIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        } catch (Exception e) { return null; }
    }
    private static boolean isSystemPackage(String packageName){
        if (!TextUtils.isEmpty(packageName)) {
            for (String str : systemPackagePrefixes) { if (packageName.startsWith(str)) { return true; } }
        }
        return false;
    }
    private static Vendor findVendor(String manufacturer) {
        if (TextUtils.isEmpty(manufacturer)) { return null; }
        // equalsIgnoreCase lets the upper-cased "SAMSUNG" match "Samsung".
        for (Vendor v : knownVendors) { if (manufacturer.equalsIgnoreCase(v.name)) { return v; } }
        return null;
    }
    private static boolean hasInstalledPackage(Context context, String packagePrefix) {
        try {
            // Returns at the first installed package with the prefix. A query failure counts as
            // none installed.
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                if (info.packageName.startsWith(packagePrefix)) { return true; }
            }
        } catch (Exception e) { }
        return false;
    }


    /**
     * Pairs a manufacturer name with the package prefix that marks that vendor's software.
     */
    static final class Vendor {

        public final String name;
        public final String packagePrefix;

        public Vendor(String name, String packagePrefix) {
            this.name = name;
            this.packagePrefix = packagePrefix;
        }

    }

}
