/*
 * Shared constants: the list of server hosts, the storage permissions requested together, and the
 * URL template for the app list.
 */
package com.evrirel.store.util;

import android.Manifest;

public class AppConstants {
    // The store servers, tried in this order
    public static String[] serverHosts = {"market1.example:8981", "market2.example:8982", "market3.example:8983"};

    public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    public static class ApiConfig {
        // %s is the host, e.g. market1.example:8981
        public static String marketUrl = "http://%s/market/app/list";
    }
}
