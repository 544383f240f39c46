package com.fenvabex.libcamera;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968629;
        public static int coordinatorLayoutStyle = 2130968930;
        public static int font = 2130969124;
        public static int fontProviderAuthority = 2130969126;
        public static int fontProviderCerts = 2130969127;
        public static int fontProviderFetchStrategy = 2130969129;
        public static int fontProviderFetchTimeout = 2130969130;
        public static int fontProviderPackage = 2130969131;
        public static int fontProviderQuery = 2130969132;
        public static int fontStyle = 2130969134;
        public static int fontVariationSettings = 2130969135;
        public static int fontWeight = 2130969136;
        public static int keylines = 2130969235;
        public static int layout_anchor = 2130969251;
        public static int layout_anchorGravity = 2130969252;
        public static int layout_behavior = 2130969253;
        public static int layout_dodgeInsetEdges = 2130969298;
        public static int layout_insetEdge = 2130969307;
        public static int layout_keyline = 2130969308;
        public static int statusBarBackground = 2130969681;
        public static int ttcIndex = 2130969880;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100575;
        public static int notification_icon_bg_color = 2131100576;
        public static int notification_material_background_media_default_color = 2131100577;
        public static int primary_text_default_material_dark = 2131100589;
        public static int ripple_material_light = 2131100594;
        public static int secondary_text_default_material_dark = 2131100595;
        public static int secondary_text_default_material_light = 2131100596;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165301;
        public static int compat_button_inset_vertical_material = 2131165302;
        public static int compat_button_padding_horizontal_material = 2131165303;
        public static int compat_button_padding_vertical_material = 2131165304;
        public static int compat_control_corner_material = 2131165305;
        public static int compat_notification_large_icon_max_height = 2131165306;
        public static int compat_notification_large_icon_max_width = 2131165307;
        public static int notification_action_icon_size = 2131166108;
        public static int notification_action_text_size = 2131166109;
        public static int notification_big_circle_margin = 2131166110;
        public static int notification_content_margin_start = 2131166111;
        public static int notification_large_icon_height = 2131166112;
        public static int notification_large_icon_width = 2131166113;
        public static int notification_main_column_padding_top = 2131166114;
        public static int notification_media_narrow_margin = 2131166115;
        public static int notification_right_icon_size = 2131166116;
        public static int notification_right_side_padding_top = 2131166117;
        public static int notification_small_icon_background_padding = 2131166118;
        public static int notification_small_icon_size_as_large = 2131166119;
        public static int notification_subtext_size = 2131166120;
        public static int notification_top_pad = 2131166121;
        public static int notification_top_pad_large_text = 2131166122;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int camera_background_action = 2131231126;
        public static int camera_background_take_button = 2131231127;
        public static int camera_close_camera = 2131231128;
        public static int camera_switch_camera = 2131231129;
        public static int cancel = 2131231130;
        public static int notification_action_background = 2131231792;
        public static int notification_bg = 2131231794;
        public static int notification_bg_low = 2131231795;
        public static int notification_bg_low_normal = 2131231796;
        public static int notification_bg_low_pressed = 2131231797;
        public static int notification_bg_normal = 2131231798;
        public static int notification_bg_normal_pressed = 2131231799;
        public static int notification_icon_background = 2131231800;
        public static int notification_template_icon_bg = 2131231802;
        public static int notification_template_icon_low_bg = 2131231803;
        public static int notification_tile_bg = 2131231804;
        public static int notify_panel_notification_icon_bg = 2131231805;

        private drawable() {
        }
    }

    public static final class id {
        public static int action0 = 2131361841;
        public static int action_container = 2131361850;
        public static int action_divider = 2131361852;
        public static int action_image = 2131361853;
        public static int action_text = 2131361860;
        public static int actions = 2131361861;
        public static int async = 2131361903;
        public static int blocking = 2131361926;
        public static int bottom = 2131361928;
        public static int bt_cancel = 2131361936;
        public static int bt_ok = 2131361939;
        public static int cancel_action = 2131361950;
        public static int chronometer = 2131361963;
        public static int end = 2131362056;
        public static int end_padder = 2131362058;
        public static int fm_output_container = 2131362134;
        public static int forever = 2131362135;
        public static int icon = 2131362210;
        public static int icon_group = 2131362212;
        public static int im_local_picture = 2131362217;
        public static int im_matrix = 2131362218;
        public static int imbt_capture = 2131362223;
        public static int imbt_close = 2131362224;
        public static int imbt_switch = 2131362225;
        public static int include_camera_action = 2131362226;
        public static int include_selector_action = 2131362227;
        public static int info = 2131362229;
        public static int italic = 2131362245;
        public static int left = 2131362253;
        public static int line1 = 2131362257;
        public static int line3 = 2131362258;
        public static int media_actions = 2131362477;
        public static int none = 2131362535;
        public static int normal = 2131362536;
        public static int notification_background = 2131362537;
        public static int notification_main_column = 2131362538;
        public static int notification_main_column_container = 2131362539;
        public static int right = 2131362606;
        public static int right_icon = 2131362608;
        public static int right_side = 2131362609;
        public static int start = 2131362672;
        public static int status_bar_latest_event_content = 2131362678;
        public static int tag_transition_group = 2131362697;
        public static int tag_unhandled_key_event_manager = 2131362698;
        public static int tag_unhandled_key_listeners = 2131362699;
        public static int text = 2131362704;
        public static int text2 = 2131362705;
        public static int time = 2131362722;
        public static int title = 2131362723;
        public static int top = 2131362730;
        public static int view_camera = 2131362763;

        private id() {
        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha = 2131427332;
        public static int status_bar_notification_info_maxnum = 2131427404;

        private integer() {
        }
    }

    public static final class layout {
        public static int camera_action_view = 2131558443;
        public static int layout_fragment_camera = 2131558509;
        public static int notification_action = 2131558628;
        public static int notification_action_tombstone = 2131558629;
        public static int notification_media_action = 2131558630;
        public static int notification_media_cancel_action = 2131558631;
        public static int notification_template_big_media = 2131558632;
        public static int notification_template_big_media_custom = 2131558633;
        public static int notification_template_big_media_narrow = 2131558634;
        public static int notification_template_big_media_narrow_custom = 2131558635;
        public static int notification_template_custom_big = 2131558636;
        public static int notification_template_icon_group = 2131558637;
        public static int notification_template_lines_media = 2131558638;
        public static int notification_template_media = 2131558639;
        public static int notification_template_media_custom = 2131558640;
        public static int notification_template_part_chronometer = 2131558641;
        public static int notification_template_part_time = 2131558642;
        public static int selector_action_view = 2131558666;

        private layout() {
        }
    }

    public static final class string {
        public static int camera_failed_permission_denied = 2131951754;
        public static int failed_create_file = 2131951911;
        public static int failed_create_file_Path = 2131951912;
        public static int failed_msg_open_camera = 2131951913;
        public static int failed_permission_no_declared = 2131951914;
        public static int failed_popfile_null = 2131951915;
        public static int failed_receive_data = 2131951916;
        public static int failed_save_picture = 2131951918;
        public static int failed_storage_permission_denied = 2131951919;
        public static int msg_selector_in_album = 2131952168;
        public static int msg_selector_picture_source = 2131952169;
        public static int msg_take_photo = 2131952170;
        public static int status_bar_notification_info_overflow = 2131952334;
        public static int title_option = 2131952349;
        public static int txt_camera_cancel = 2131952517;
        public static int txt_camera_ok = 2131952518;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2132017700;
        public static int TextAppearance_Compat_Notification_Info = 2132017701;
        public static int TextAppearance_Compat_Notification_Info_Media = 2132017702;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017703;
        public static int TextAppearance_Compat_Notification_Line2_Media = 2132017704;
        public static int TextAppearance_Compat_Notification_Media = 2132017705;
        public static int TextAppearance_Compat_Notification_Time = 2132017706;
        public static int TextAppearance_Compat_Notification_Time_Media = 2132017707;
        public static int TextAppearance_Compat_Notification_Title = 2132017708;
        public static int TextAppearance_Compat_Notification_Title_Media = 2132017709;
        public static int Widget_Compat_NotificationActionContainer = 2132018082;
        public static int Widget_Compat_NotificationActionText = 2132018083;
        public static int Widget_Support_CoordinatorLayout = 2132018396;
        public static int theme_dialog_camera = 2132018453;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968629, 2130969236};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] CoordinatorLayout = {2130969235, 2130969681};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969251, 2130969252, 2130969253, 2130969298,
                2130969307, 2130969308};
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] FontFamily = {2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131,
                2130969132, 2130969133};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969124, 2130969134,
                2130969135, 2130969136, 2130969880};
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        private styleable() {
        }
    }

    public static final class xml {
        public static int camera_file_paths = 2132148227;

        private xml() {
        }
    }
}
