package com.meldavan.container;

public final class R {

    private R() {
    }

    public static final class anim {

        public static final int slide_in_from_bottom = 0x7f010020;
        public static final int slide_out_to_bottom = 0x7f010021;

        private anim() {
        }
    }

    public static final class attr {

        public static final int back_img = 0x7f03003e;
        public static final int bg = 0x7f03005f;
        public static final int image = 0x7f0301d6;
        public static final int image2 = 0x7f0301d7;
        public static final int right_title = 0x7f03030b;
        public static final int right_title_color = 0x7f03030c;
        public static final int title = 0x7f0303c8;
        public static final int title_color = 0x7f0303d6;

        private attr() {
        }
    }

    public static final class color {

        public static final int black = 0x7f050028;
        public static final int color_3785FB = 0x7f05003c;
        public static final int color_979797 = 0x7f05003d;
        public static final int color_A6000000 = 0x7f05003e;
        public static final int color_exit_version_update = 0x7f05003f;
        public static final int color_f4f4f4 = 0x7f050040;
        public static final int purple_200 = 0x7f05024e;
        public static final int purple_500 = 0x7f05024f;
        public static final int purple_700 = 0x7f050250;
        public static final int status_bar = 0x7f050259;
        public static final int teal_200 = 0x7f050260;
        public static final int teal_700 = 0x7f050261;
        public static final int transparent = 0x7f050267;
        public static final int white = 0x7f050268;

        private color() {
        }
    }

    public static final class drawable {

        public static final int bg_3785fb_24 = 0x7f07005a;
        public static final int bg_dialog_versions = 0x7f07005b;
        public static final int bg_remain_second = 0x7f07005c;
        public static final int bg_update_button = 0x7f07005d;
        public static final int ic_back = 0x7f07006b;
        public static final int ic_back_web = 0x7f07006c;
        public static final int ic_launcher_background = 0x7f070075;
        public static final int ic_launcher_foreground = 0x7f070076;
        public static final int ic_rotate = 0x7f07007f;
        public static final int icon_back = 0x7f070081;
        public static final int icon_close_dialog = 0x7f070082;
        public static final int icon_dialog_versions_dismiss = 0x7f070085;
        public static final int icon_flashlight = 0x7f070086;
        public static final int icon_photo_album = 0x7f070087;
        public static final int icon_qr_code = 0x7f070088;
        public static final int icon_tick_success = 0x7f070089;
        public static final int logo = 0x7f07008a;
        public static final int popup_update = 0x7f0700b5;
        public static final int shape_rotate_bg = 0x7f0700b9;
        public static final int solid_white_bottom_12 = 0x7f0700ba;
        public static final int splash = 0x7f0700bb;

        private drawable() {
        }
    }

    public static final class id {

        public static final int album_layout = 0x7f080045;
        public static final int back = 0x7f080054;
        public static final int back_button = 0x7f080055;
        public static final int btn_back = 0x7f08005e;
        public static final int clear_cache_button = 0x7f080073;
        public static final int contentView = 0x7f08007f;
        public static final int dismiss = 0x7f08009a;
        public static final int exit = 0x7f0800af;
        public static final int flashlight = 0x7f0800c0;
        public static final int flashlight_text = 0x7f0800c1;
        public static final int full_screen_button = 0x7f0800c7;
        public static final int hot_update_button = 0x7f0800d7;
        public static final int image = 0x7f0800dd;
        public static final int image2 = 0x7f0800de;
        public static final int inner_system_button = 0x7f0800e3;
        public static final int layoutDismiss = 0x7f0800ef;
        public static final int popupTop = 0x7f080154;
        public static final int qe_code_layout = 0x7f08015b;
        public static final int remainSecond = 0x7f080161;
        public static final int remainView = 0x7f080162;
        public static final int right_title = 0x7f080169;
        public static final int rlparent = 0x7f08016a;
        public static final int rotate_button = 0x7f08016b;
        public static final int splash = 0x7f080192;
        public static final int sys_browser_button = 0x7f0801a6;
        public static final int textView55 = 0x7f0801c0;
        public static final int title = 0x7f0801cc;
        public static final int titleBar = 0x7f0801cd;
        public static final int title_view = 0x7f0801d0;
        public static final int toolBarView = 0x7f0801d2;
        public static final int toolbar_layout = 0x7f0801d3;
        public static final int txtDismiss = 0x7f0801e8;
        public static final int update = 0x7f0801ed;
        public static final int update_button = 0x7f0801ee;
        public static final int webView = 0x7f0801fc;
        public static final int web_view = 0x7f0801fd;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_container = 0x7f0b002d;
        public static final int activity_scan_qr_code = 0x7f0b002e;
        public static final int activity_web_view = 0x7f0b0030;
        public static final int dialog_versions_update = 0x7f0b0043;
        public static final int item_back = 0x7f0b0046;
        public static final int view_toolbar = 0x7f0b008f;

        private layout() {
        }
    }

    public static final class string {

        public static final int app_name = 0x7f0e001d;

        private string() {
        }
    }

    public static final class style {

        public static final int BottomDialog = 0x7f0f0112;
        public static final int BottomDialog_AnimationStyle = 0x7f0f0113;
        public static final int Theme_Container = 0x7f0f01f1;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ToolBarView = {0x7f03003e, 0x7f03005f, 0x7f0301d6, 0x7f0301d7, 0x7f03030b
                , 0x7f03030c, 0x7f0303c8, 0x7f0303d6};
        public static final int ToolBarView_back_img = 0;
        public static final int ToolBarView_bg = 1;
        public static final int ToolBarView_image = 2;
        public static final int ToolBarView_image2 = 3;
        public static final int ToolBarView_right_title = 4;
        public static final int ToolBarView_right_title_color = 5;
        public static final int ToolBarView_title = 6;
        public static final int ToolBarView_title_color = 7;

        private styleable() {
        }
    }

    public static final class xml {

        public static final int backup_rules = 0x7f110000;
        public static final int data_extraction_rules = 0x7f110001;
        public static final int file_path = 0x7f110002;
        public static final int network_security_config = 0x7f110003;

        private xml() {
        }
    }
}
