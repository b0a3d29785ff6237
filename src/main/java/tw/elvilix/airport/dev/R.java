package tw.elvilix.airport.dev;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int launch_brand_background = 2131034180;
        private color() {}
    }
    public static final class drawable {
        public static int google_signin_g = 2131165292;
        public static int ic_entry_back = 2131165301;
        public static int ic_launcher_background = 2131165302;
        public static int ic_launcher_foreground = 2131165303;
        public static int ic_launcher_monochrome = 2131165304;
        public static int ic_member_back = 2131165305;
        public static int ic_share_watermark = 2131165306;
        public static int ic_stat_flight = 2131165307;
        public static int launch_brand_logo = 2131165309;
        public static int launch_system_placeholder = 2131165310;
        public static int splash = 2131165324;
        private drawable() {}
    }
    public static final class font {
        public static int inter_variable = 2131230720;
        private font() {}
    }
    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }
    public static final class raw {
        public static int boarding_chime = 2131623936;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689526;
        public static int google_maps_android_api_key = 2131689527;
        public static int package_name = 2131689529;
        public static int title_activity_main = 2131689532;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int config = 2131886081;
        public static int data_extraction_rules = 2131886082;
        public static int file_paths = 2131886083;
        private xml() {}
    }
}
