package pt.elsanor.pitchplayer;

public final class R {
    private R() {
        // empty
    }

    public static final class color {
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int iconBackground = 2131099768;
        public static int splashscreen_background = 2131100260;

        private color() {
            // empty
        }
    }

    public static final class drawable {
        public static int __node_modules_exporouter_assets_error = 2131230726;
        public static int __node_modules_exporouter_assets_file = 2131230727;
        public static int __node_modules_exporouter_assets_forward = 2131230728;
        public static int __node_modules_exporouter_assets_pkg = 2131230729;
        public static int __node_modules_exporouter_assets_sitemap = 2131230730;
        public static int __node_modules_exporouter_assets_unmatched = 2131230731;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230732;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230733;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230734;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230735;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230736;
        public static int assets_images_keeperplanlogo = 2131230816;
        public static int assets_marca_coach_hub_arranque = 2131230817;
        public static int assets_marca_coach_hub_emblema = 2131230818;
        public static int assets_marca_pitch_player_arranque = 2131230819;
        public static int assets_marca_pitch_player_emblema = 2131230820;
        public static int ic_launcher_background = 2131230952;
        public static int rn_edit_text_material = 2131231010;
        public static int splashscreen_logo = 2131231012;

        private drawable() {
            // empty
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
            // empty
        }
    }

    public static final class raw {
        public static int __node_modules_expogooglefonts_inter_100thin_inter_100thin = 2131820544;
        public static int __node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 2131820545;
        public static int __node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 2131820546;
        public static int __node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 2131820547;
        public static int __node_modules_expogooglefonts_inter_300light_inter_300light = 2131820548;
        public static int __node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 2131820549;
        public static int __node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131820550;
        public static int __node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 2131820551;
        public static int __node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131820552;
        public static int __node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 2131820553;
        public static int __node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131820554;
        public static int __node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 2131820555;
        public static int __node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131820556;
        public static int __node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 2131820557;
        public static int __node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 2131820558;
        public static int __node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 2131820559;
        public static int __node_modules_expogooglefonts_inter_900black_inter_900black = 2131820560;
        public static int __node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 2131820561;
        public static int __node_modules_expogooglefonts_sora_100thin_sora_100thin = 2131820562;
        public static int __node_modules_expogooglefonts_sora_200extralight_sora_200extralight = 2131820563;
        public static int __node_modules_expogooglefonts_sora_300light_sora_300light = 2131820564;
        public static int __node_modules_expogooglefonts_sora_400regular_sora_400regular = 2131820565;
        public static int __node_modules_expogooglefonts_sora_500medium_sora_500medium = 2131820566;
        public static int __node_modules_expogooglefonts_sora_600semibold_sora_600semibold = 2131820567;
        public static int __node_modules_expogooglefonts_sora_700bold_sora_700bold = 2131820568;
        public static int __node_modules_expogooglefonts_sora_800extrabold_sora_800extrabold = 2131820569;
        public static int assets_sounds_go = 2131820570;
        public static int assets_sounds_hit_green = 2131820571;
        public static int assets_sounds_hit_red = 2131820572;
        public static int assets_sounds_tick = 2131820573;

        private raw() {
            // empty
        }
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int expo_runtime_version = 2131886245;
        public static int expo_splash_screen_resize_mode = 2131886246;
        public static int expo_splash_screen_status_bar_translucent = 2131886247;
        public static int gcm_defaultSenderId = 2131886264;
        public static int google_api_key = 2131886268;
        public static int google_app_id = 2131886269;
        public static int google_crash_reporting_api_key = 2131886270;
        public static int google_storage_bucket = 2131886271;
        public static int project_id = 2131886372;

        private string() {
            // empty
        }
    }

    public static final class style {
        public static int AppTheme = 2131951626;
        public static int ResetEditText = 2131951972;
        public static int Theme_App_SplashScreen = 2131952179;

        private style() {
            // empty
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427383;

        private integer() {
            // empty
        }
    }
}
