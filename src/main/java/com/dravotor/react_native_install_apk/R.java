package com.dravotor.react_native_install_apk;

public final class R {
    private R() {}

    public static final class string {
        private string() {
        }
        public static int app_name = 2131755040;
    }
}
