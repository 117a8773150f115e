package com.bradarel.historymap;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;
        public static int white = 2131034209;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {}
    }

    public static final class style {
        public static int Theme_HistoryMapAndroid = 2131689750;
        public static int main = 2131689838;
        public static int splash = 2131689839;

        private style() {}
    }

    public static final class drawable {
        public static int _d_rotation = 2131165207;
        public static int acute = 2131165287;
        public static int bottom_button = 2131165288;
        public static int calendar_month = 2131165297;
        public static int checkbook = 2131165298;
        public static int download_for_offline = 2131165301;
        public static int event_list = 2131165302;
        public static int experiment = 2131165303;
        public static int ic_activity_zone = 2131165304;
        public static int ic_animated = 2131165305;
        public static int ic_apartment = 2131165306;
        public static int ic_check = 2131165313;
        public static int ic_event = 2131165314;
        public static int ic_grid_on = 2131165315;
        public static int ic_landscape = 2131165316;
        public static int ic_launcher_background = 2131165317;
        public static int ic_launcher_foreground = 2131165318;
        public static int ic_launcher_monochrome = 2131165319;
        public static int ic_merge = 2131165320;
        public static int ic_screen_rotation = 2131165321;
        public static int ic_splash1 = 2131165322;
        public static int ic_splash2 = 2131165323;
        public static int ic_splash3 = 2131165324;
        public static int ic_splash4 = 2131165325;
        public static int ic_splash5 = 2131165326;
        public static int ic_things_to_do = 2131165327;
        public static int ic_water = 2131165328;
        public static int layer_base_dark = 2131165330;
        public static int layer_base_light = 2131165331;
        public static int layer_bingcn = 2131165332;
        public static int layer_eco = 2131165333;
        public static int layer_satellite = 2131165334;
        public static int layer_terrain = 2131165335;
        public static int layer_toner = 2131165336;
        public static int layer_watercolor = 2131165337;
        public static int map_search = 2131165338;
        public static int moved_location = 2131165339;
        public static int movie_edit = 2131165340;
        public static int newspaper = 2131165341;
        public static int rate_review = 2131165355;
        public static int search = 2131165356;
        public static int splash = 2131165357;
        public static int start_icon = 2131165358;
        public static int terminal = 2131165359;
        public static int travel_explore = 2131165363;
        public static int two_d = 2131165364;
        public static int wechat = 2131165365;

        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820547;

        private xml() {}
    }
}
