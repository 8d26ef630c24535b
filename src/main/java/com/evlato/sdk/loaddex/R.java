package com.evlato.sdk.loaddex;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int webview_real_close = 2131558411;
    }

    public static final class layout {
        private layout() {
        }

        public static final int real_why_webiew = 2131427507;
    }

    public static final class id {
        private id() {
        }

        public static final int LawWebView = 2131296260;
        public static final int LawWebView_PhoneBangHeight = 2131296261;
        public static final int WebViewClose = 2131296268;
        public static final int WebViewLoading = 2131296269;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689537;
    }

}
