package com.lormevik.dogagunlugu;

/** Android kaynak ID haritası (resources.arsc ile eşleşmeli). */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700ac;
        public static int ic_launcher_foreground = 0x7f0700ad;
        public static int doga_ic_launcher_fg = 0x7f07009a;
        public static int doga_ic_launcher_fg_beta = 0x7f07009b;
        public static int doga_ic_launcher_mono = 0x7f07009c;
        public static int doga_ic_stat_tree = 0x7f07009d;
        public static int doga_widget_bg = 0x7f07009e;
        public static int doga_widget_btn = 0x7f07009f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_beta = 0x7f0d0001;
        public static int ic_launcher_beta_round = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_profile = 0x7f0b001d;
        public static int dialog_add_marker = 0x7f0b002e;
        public static int dialog_map_menu = 0x7f0b002f;
        public static int dialog_sensor_info = 0x7f0b0030;
        public static int doga_widget = 0x7f0b0031;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int doga_file_paths = 0x7f120002;
        public static int doga_widget_info = 0x7f120003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Doga_Main = 0x7f10022a;
        public static int Theme_DogaGunlugu = 0x7f10022b;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f050301;
        public static int purple_200 = 0x7f0502ec;
        public static int purple_500 = 0x7f0502ed;
        public static int purple_700 = 0x7f0502ee;
        public static int teal_200 = 0x7f0502fb;
        public static int teal_700 = 0x7f0502fc;
        public static int doga_launcher_bg = 0x7f050065;
        public static int doga_window_bg = 0x7f050066;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class id {
        private id() {}
        public static int btnAddMedia = 0x7f08005b;
        public static int btnCancel = 0x7f08005c;
        public static int btnFocusMe = 0x7f08005d;
        public static int btnMapLayer = 0x7f08005e;
        public static int btnMenuAddNote = 0x7f08005f;
        public static int btnMenuMeasure = 0x7f080060;
        public static int btnSave = 0x7f080061;
        public static int btnSaveProfile = 0x7f080062;
        public static int btnSettingsIcon = 0x7f080063;
        public static int etMarkerNote = 0x7f0800ac;
        public static int etMarkerTitle = 0x7f0800ad;
        public static int etName = 0x7f0800ae;
        public static int etSearchLocation = 0x7f0800af;
        public static int imgAvatar = 0x7f0800d8;
        public static int map = 0x7f0800f1;
        public static int mediaContainer = 0x7f08010a;
        public static int searchResultsContainer = 0x7f080174;
        public static int tvSensorDetails = 0x7f0801d0;
        public static int widget_btn_note = 0x7f0801de;
        public static int widget_btn_rec = 0x7f0801df;
        public static int widget_btn_wx = 0x7f0801e0;
        public static int widget_desc = 0x7f0801e1;
        public static int widget_details = 0x7f0801e2;
        public static int widget_emoji = 0x7f0801e3;
        public static int widget_next = 0x7f0801e4;
        public static int widget_root = 0x7f0801e5;
        public static int widget_temp = 0x7f0801e6;
        public static int widget_updated = 0x7f0801e7;
    }
}
