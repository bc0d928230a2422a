package android.support.transition;

public final class R {

    public static final class attr {
        public static final int font = 2130968731;
        public static final int fontProviderAuthority = 2130968733;
        public static final int fontProviderCerts = 2130968734;
        public static final int fontProviderFetchStrategy = 2130968735;
        public static final int fontProviderFetchTimeout = 2130968736;
        public static final int fontProviderPackage = 2130968737;
        public static final int fontProviderQuery = 2130968738;
        public static final int fontStyle = 2130968739;
        public static final int fontWeight = 2130968740;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099756;
        public static final int notification_icon_bg_color = 2131099759;
        public static final int notification_material_background_media_default_color = 2131099763;
        public static final int primary_text_default_material_dark = 2131099771;
        public static final int ripple_material_light = 2131099776;
        public static final int secondary_text_default_material_dark = 2131099779;
        public static final int secondary_text_default_material_light = 2131099780;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165292;
        public static final int compat_button_inset_vertical_material = 2131165293;
        public static final int compat_button_padding_horizontal_material = 2131165294;
        public static final int compat_button_padding_vertical_material = 2131165295;
        public static final int compat_control_corner_material = 2131165296;
        public static final int notification_action_icon_size = 2131165399;
        public static final int notification_action_text_size = 2131165400;
        public static final int notification_big_circle_margin = 2131165401;
        public static final int notification_content_margin_start = 2131165402;
        public static final int notification_large_icon_height = 2131165404;
        public static final int notification_large_icon_width = 2131165405;
        public static final int notification_main_column_padding_top = 2131165407;
        public static final int notification_media_narrow_margin = 2131165408;
        public static final int notification_right_icon_size = 2131165412;
        public static final int notification_right_side_padding_top = 2131165413;
        public static final int notification_small_icon_background_padding = 2131165415;
        public static final int notification_small_icon_size_as_large = 2131165416;
        public static final int notification_subtext_size = 2131165418;
        public static final int notification_top_pad = 2131165419;
        public static final int notification_top_pad_large_text = 2131165420;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230880;
        public static final int notification_bg = 2131230881;
        public static final int notification_bg_low = 2131230882;
        public static final int notification_bg_low_normal = 2131230883;
        public static final int notification_bg_low_pressed = 2131230884;
        public static final int notification_bg_normal = 2131230885;
        public static final int notification_bg_normal_pressed = 2131230886;
        public static final int notification_icon_background = 2131230887;
        public static final int notification_template_icon_bg = 2131230888;
        public static final int notification_template_icon_low_bg = 2131230889;
        public static final int notification_tile_bg = 2131230890;
        public static final int notify_panel_notification_icon_bg = 2131230891;
    }

    public static final class id {
        public static final int action0 = 2131296262;
        public static final int action_container = 2131296280;
        public static final int action_divider = 2131296287;
        public static final int action_image = 2131296290;
        public static final int action_text = 2131296313;
        public static final int actions = 2131296317;
        public static final int async = 2131296327;
        public static final int blocking = 2131296335;
        public static final int cancel_action = 2131296344;
        public static final int chronometer = 2131296352;
        public static final int end_padder = 2131296384;
        public static final int forever = 2131296394;
        public static final int ghost_view = 2131296395;
        public static final int icon = 2131296404;
        public static final int icon_group = 2131296405;
        public static final int info = 2131296412;
        public static final int italic = 2131296415;
        public static final int line1 = 2131296421;
        public static final int line3 = 2131296422;
        public static final int media_actions = 2131296443;
        public static final int normal = 2131296452;
        public static final int notification_background = 2131296453;
        public static final int notification_main_column = 2131296454;
        public static final int notification_main_column_container = 2131296455;
        public static final int parent_matrix = 2131296460;
        public static final int right_icon = 2131296473;
        public static final int right_side = 2131296474;
        public static final int save_image_matrix = 2131296475;
        public static final int save_non_transition_alpha = 2131296476;
        public static final int save_scale_type = 2131296477;
        public static final int status_bar_latest_event_content = 2131296516;
        public static final int text = 2131296527;
        public static final int text2 = 2131296528;
        public static final int time = 2131296534;
        public static final int title = 2131296535;
        public static final int transition_current_scene = 2131296542;
        public static final int transition_layout_save = 2131296543;
        public static final int transition_position = 2131296544;
        public static final int transition_scene_layoutid_cache = 2131296545;
        public static final int transition_transform = 2131296546;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361796;
        public static final int status_bar_notification_info_maxnum = 2131361803;
    }

    public static final class layout {
        public static final int notification_action = 2131427406;
        public static final int notification_action_tombstone = 2131427407;
        public static final int notification_media_action = 2131427408;
        public static final int notification_media_cancel_action = 2131427409;
        public static final int notification_template_big_media = 2131427410;
        public static final int notification_template_big_media_custom = 2131427411;
        public static final int notification_template_big_media_narrow = 2131427412;
        public static final int notification_template_big_media_narrow_custom = 2131427413;
        public static final int notification_template_custom_big = 2131427414;
        public static final int notification_template_icon_group = 2131427415;
        public static final int notification_template_lines_media = 2131427416;
        public static final int notification_template_media = 2131427417;
        public static final int notification_template_media_custom = 2131427418;
        public static final int notification_template_part_chronometer = 2131427419;
        public static final int notification_template_part_time = 2131427420;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624327;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689740;
        public static final int TextAppearance_Compat_Notification_Info = 2131689741;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689742;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689743;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689744;
        public static final int TextAppearance_Compat_Notification_Media = 2131689745;
        public static final int TextAppearance_Compat_Notification_Time = 2131689746;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689747;
        public static final int TextAppearance_Compat_Notification_Title = 2131689748;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689749;
        public static final int Widget_Compat_NotificationActionContainer = 2131689870;
        public static final int Widget_Compat_NotificationActionText = 2131689871;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = new int[]{R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
