package com.fenrero.pfclient;

public final class R {
    public static final class layout {
        public static final int activity_startup_text=0x7f030001;
        public static final int activity_web=0x7f030002;
        public static final int fullscreenimage=0x7f030003;
    }
    public static final class id {
        public static final int button_bar=0x7f050009;
        public static final int button_bar_done=0x7f05000a;
        public static final int imageView=0x7f05000c;
        public static final int startup_layout=0x7f050008;
        public static final int webview=0x7f05000b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class color {
        public static final int black=0x7f04000c;
        public static final int blue=0x7f04000b;
        public static final int white=0x7f04000a;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f0a0000;
        public static final int ga_reportUncaughtExceptions=0x7f0a0001;
    }
    public static final class string {
        public static final int action_settings=0x7f06002e;
        public static final int app_name=0x7f060023;
        public static final int app_version=0x7f06001c;
        public static final int client_id=0x7f06001d;
        public static final int cms_json_url_format=0x7f060022;
        public static final int cms_server_name=0x7f06001b;
        public static final int cms_server_protocol=0x7f06001a;
        public static final int config_server_locale_code=0x7f060025;
        public static final int error_internetrequired_text=0x7f060027;
        public static final int error_internetrequired_title=0x7f060026;
        public static final int ga_trackingId=0x7f060024;
        public static final int pdf_dialog_message=0x7f06002c;
        public static final int pdf_dialog_no=0x7f06002b;
        public static final int pdf_dialog_title=0x7f060029;
        public static final int pdf_dialog_yes=0x7f06002a;
        public static final int pdf_toast_message=0x7f06002d;
        public static final int slide_button_done_text=0x7f060028;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
    }
}
