package com.umeng.lib;

public final class R {
    public static final class string {
        public static final int app_name = 2131755039;

        private string() {
        }
    }

    private R() {
    }
}
