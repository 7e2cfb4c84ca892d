package com.daldavo.drivers;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int bell_shake = 2130771980;
        public static int slide_in_bottom = 2130772039;
        public static int slide_out_bottom = 2130772040;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034152;
        public static int black_opacity_25 = 2131034153;
        public static int black_opacity_66 = 2131034154;
        public static int brand_main = 2131034158;
        public static int brand_main_1 = 2131034159;
        public static int brand_main_2 = 2131034160;
        public static int brand_main_3 = 2131034161;
        public static int brand_red = 2131034162;
        public static int brand_secondary = 2131034163;
        public static int brand_secondary_1 = 2131034164;
        public static int brand_secondary_1_opacity_50 = 2131034165;
        public static int brand_secondary_1_opacity_90 = 2131034166;
        public static int brand_secondary_dark = 2131034167;
        public static int chat_away = 2131034190;
        public static int gray_separator = 2131034284;
        public static int grey = 2131034287;
        public static int grey_1 = 2131034288;
        public static int grey_2 = 2131034289;
        public static int grey_dark = 2131034290;
        public static int grey_dark_1 = 2131034291;
        public static int grey_dark_2 = 2131034292;
        public static int grey_dark_2_opacity_25 = 2131034293;
        public static int grey_light = 2131034294;
        public static int grey_light_1 = 2131034295;
        public static int grey_light_2 = 2131034296;
        public static int highlight_on_blue = 2131034297;
        public static int highlight_on_dark_grey = 2131034298;
        public static int highlight_on_light_grey = 2131034299;
        public static int highlight_on_white = 2131034300;
        public static int important = 2131034305;
        public static int loud = 2131034330;
        public static int loud_dark = 2131034331;
        public static int loud_light = 2131034332;
        public static int navigation = 2131034979;
        public static int neutral = 2131034981;
        public static int positive_loud = 2131034999;
        public static int positive_quiet = 2131035000;
        public static int quiet = 2131035011;
        public static int quiet_1 = 2131035012;
        public static int quiet_2 = 2131035013;
        public static int quiet_3 = 2131035014;
        public static int quiet_4 = 2131035015;
        public static int red_dark = 2131035017;
        public static int red_darkest = 2131035018;
        public static int white = 2131035055;
        public static int white_opacity_30 = 2131035056;
        public static int white_opacity_50 = 2131035057;
        public static int white_opacity_70 = 2131035058;

        private color() {
        }
    }

    public static final class drawable {
        public static int accept_button_background = 2131165303;
        public static int bubble_counter_bkg = 2131165317;
        public static int bubble_icon = 2131165318;
        public static int decline_button_background = 2131165338;
        public static int floating_notification_background = 2131165344;
        public static int ic_bell = 2131165349;
        public static int ic_notification = 2131165360;
        public static int node_modules_reactnativedropdownalert_assets_cancel = 2131165437;
        public static int node_modules_reactnativedropdownalert_assets_error = 2131165438;
        public static int node_modules_reactnativedropdownalert_assets_info = 2131165439;
        public static int node_modules_reactnativedropdownalert_assets_success = 2131165440;
        public static int node_modules_reactnativedropdownalert_assets_warn = 2131165441;
        public static int node_modules_reactnativeratings_dist_images_airbnbstar = 2131165442;
        public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131165443;
        public static int node_modules_reactnativeratings_dist_images_bell = 2131165444;
        public static int node_modules_reactnativeratings_dist_images_heart = 2131165445;
        public static int node_modules_reactnativeratings_dist_images_rocket = 2131165446;
        public static int node_modules_reactnativeratings_dist_images_star = 2131165447;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165448;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165449;
        public static int profile_decorator = 2131165464;
        public static int rn_edit_text_material = 2131165466;
        public static int rounded_background = 2131165467;
        public static int rounded_reject_button = 2131165468;
        public static int rounded_view_background = 2131165469;
        public static int rounded_view_button = 2131165470;
        public static int src_assets_app_logo_black = 2131165471;
        public static int src_assets_flags_algeria = 2131165472;
        public static int src_assets_flags_france = 2131165473;
        public static int src_assets_flags_unitedkingdom = 2131165474;
        public static int src_assets_no_orders_found = 2131165475;

        private drawable() {
        }
    }

    public static final class id {
        public static int accept_button = 2131230735;
        public static int bell_icon = 2131230825;
        public static int bubble_container = 2131230834;
        public static int decline_button = 2131230874;
        public static int notification_message = 2131231087;
        public static int notification_title = 2131231088;
        public static int react_floating_view = 2131231117;

        private id() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296322;

        private integer() {
        }
    }

    public static final class layout {
        public static int floating_notification_layout = 2131427379;
        public static int floating_view = 2131427380;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int bubble_trash_background = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int animation_alert = 2131689492;
        public static int ca = 2131689493;
        public static int new_order_notification_sound = 2131689495;
        public static int notification_sound = 2131689496;
        public static int notification_sound_new = 2131689497;
        public static int src_assets_lottie_loading = 2131689498;
        public static int src_assets_lottie_upgrade = 2131689499;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755040;
        public static int default_web_client_id = 2131755100;
        public static int gcm_defaultSenderId = 2131755110;
        public static int google_api_key = 2131755111;
        public static int google_app_id = 2131755112;
        public static int google_crash_reporting_api_key = 2131755113;
        public static int google_storage_bucket = 2131755114;
        public static int project_id = 2131755245;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131951618;

        private xml() {
        }
    }
}
