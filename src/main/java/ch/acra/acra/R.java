package ch.acra.acra;

public final class R {

    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 0x7f02007b;
        public static final int fontProviderAuthority = 0x7f02007d;
        public static final int fontProviderCerts = 0x7f02007e;
        public static final int fontProviderFetchStrategy = 0x7f02007f;
        public static final int fontProviderFetchTimeout = 0x7f020080;
        public static final int fontProviderPackage = 0x7f020081;
        public static final int fontProviderQuery = 0x7f020082;
        public static final int fontStyle = 0x7f020083;
        public static final int fontWeight = 0x7f020085;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 0x7f04003f;
        public static final int notification_icon_bg_color = 0x7f040040;
        public static final int ripple_material_light = 0x7f04004a;
        public static final int secondary_text_default_material_light = 0x7f04004c;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 0x7f050050;
        public static final int compat_button_inset_vertical_material = 0x7f050051;
        public static final int compat_button_padding_horizontal_material = 0x7f050052;
        public static final int compat_button_padding_vertical_material = 0x7f050053;
        public static final int compat_control_corner_material = 0x7f050054;
        public static final int notification_action_icon_size = 0x7f050060;
        public static final int notification_action_text_size = 0x7f050061;
        public static final int notification_big_circle_margin = 0x7f050062;
        public static final int notification_content_margin_start = 0x7f050063;
        public static final int notification_large_icon_height = 0x7f050064;
        public static final int notification_large_icon_width = 0x7f050065;
        public static final int notification_main_column_padding_top = 0x7f050066;
        public static final int notification_media_narrow_margin = 0x7f050067;
        public static final int notification_right_icon_size = 0x7f050068;
        public static final int notification_right_side_padding_top = 0x7f050069;
        public static final int notification_small_icon_background_padding = 0x7f05006a;
        public static final int notification_small_icon_size_as_large = 0x7f05006b;
        public static final int notification_subtext_size = 0x7f05006c;
        public static final int notification_top_pad = 0x7f05006d;
        public static final int notification_top_pad_large_text = 0x7f05006e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 0x7f06008a;
        public static final int notification_bg = 0x7f06008b;
        public static final int notification_bg_low = 0x7f06008c;
        public static final int notification_bg_low_normal = 0x7f06008d;
        public static final int notification_bg_low_pressed = 0x7f06008e;
        public static final int notification_bg_normal = 0x7f06008f;
        public static final int notification_bg_normal_pressed = 0x7f060090;
        public static final int notification_icon_background = 0x7f060091;
        public static final int notification_template_icon_bg = 0x7f060092;
        public static final int notification_template_icon_low_bg = 0x7f060093;
        public static final int notification_tile_bg = 0x7f060094;
        public static final int notify_panel_notification_icon_bg = 0x7f060095;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 0x7f07002f;
        public static final int action_divider = 0x7f070031;
        public static final int action_image = 0x7f070032;
        public static final int action_text = 0x7f070038;
        public static final int actions = 0x7f070039;
        public static final int async = 0x7f07003e;
        public static final int blocking = 0x7f070040;
        public static final int bottom = 0x7f070041;
        public static final int chronometer = 0x7f070062;
        public static final int end = 0x7f07006d;
        public static final int forever = 0x7f070071;
        public static final int icon = 0x7f070077;
        public static final int icon_group = 0x7f070078;
        public static final int info = 0x7f07007b;
        public static final int italic = 0x7f07007c;
        public static final int line1 = 0x7f070080;
        public static final int line3 = 0x7f070081;
        public static final int none = 0x7f070097;
        public static final int normal = 0x7f070098;
        public static final int notification_background = 0x7f070099;
        public static final int notification_main_column = 0x7f07009a;
        public static final int notification_main_column_container = 0x7f07009b;
        public static final int right_icon = 0x7f0700a2;
        public static final int right_side = 0x7f0700a3;
        public static final int tag_transition_group = 0x7f0700d2;
        public static final int text = 0x7f0700d5;
        public static final int text2 = 0x7f0700d6;
        public static final int time = 0x7f0700da;
        public static final int title = 0x7f0700db;
        public static final int top = 0x7f0700e2;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 0x7f080004;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 0x7f0a002a;
        public static final int notification_action_tombstone = 0x7f0a002b;
        public static final int notification_template_custom_big = 0x7f0a002c;
        public static final int notification_template_icon_group = 0x7f0a002d;
        public static final int notification_template_part_chronometer = 0x7f0a002e;
        public static final int notification_template_part_time = 0x7f0a002f;
    }

    public static final class string {
        private string() {
        }

        public static final int not_used = 0x7f0d0029;
        public static final int status_bar_notification_info_overflow = 0x7f0d002b;
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification_Info = 0x7f0e00ef;

        public static final int TextAppearance_Compat_Notification_Time = 0x7f0e00f1;

        private style() {
        }

        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e00f0;

        public static final int TextAppearance_Compat_Notification_Title = 0x7f0e00f2;
        public static final int TextAppearance_Compat_Notification = 0x7f0e00ee;
        public static final int Widget_Compat_NotificationActionText = 0x7f0e015f;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0e015e;
    }

    public static final class styleable {
        private styleable() {
        }


        /**
         * Attributes that can be used with a FontFamilyFont.
         * <p/>
         * Includes the following attributes:
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr>
         * <th>Attribute</th>
         * <th>Description</th>
         * </tr>
         * <tr><td><code>{@link #FontFamilyFont_android_font ch.acra.acra:android_font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontStyle ch.acra.acra:android_fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontVariationSettings ch.acra.acra:android_fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontWeight ch.acra.acra:android_fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_ttcIndex ch.acra.acra:android_ttcIndex}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_font ch.acra.acra:font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontStyle ch.acra.acra:fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontVariationSettings ch.acra.acra:fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontWeight ch.acra.acra:fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_ttcIndex ch.acra.acra:ttcIndex}</code></td><td></td></tr>
         * </table>
         *
         * @see #FontFamilyFont_android_font
         * @see #FontFamilyFont_android_fontStyle
         * @see #FontFamilyFont_android_fontVariationSettings
         * @see #FontFamilyFont_android_fontWeight
         * @see #FontFamilyFont_android_ttcIndex
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontVariationSettings
         * @see #FontFamilyFont_fontWeight
         * @see #FontFamilyFont_ttcIndex
         */
        public static final int[] FontFamilyFont = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f02007b,
                0x7f020083, 0x7f020084, 0x7f020085, 0x7f020109
        };
        /**
         * <p>This symbol is the offset where the <code>{@link android.R.attr#font}</code>
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * <p>This symbol is the offset where the <code>{@link android.R.attr#fontStyle}</code>
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * <p>This symbol is the offset where the <code>{@link android.R.attr#fontVariationSettings}</code>
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * <p>This symbol is the offset where the <code>{@link android.R.attr#fontWeight}</code>
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * <p>This symbol is the offset where the <code>{@link android.R.attr#ttcIndex}</code>
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name ch.acra.acra:font
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name ch.acra.acra:fontStyle
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * <p>This symbol is the offset where the fontVariationSettings
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name ch.acra.acra:fontVariationSettings
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name ch.acra.acra:fontWeight
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * <p>This symbol is the offset where the ttcIndex
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name ch.acra.acra:ttcIndex
         */
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * Attributes that can be used with a FontFamily.
         * <p/>
         * Includes the following attributes:
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr>
         * <th>Attribute</th>
         * <th>Description</th>
         * </tr>
         * <tr><td><code>{@link #FontFamily_fontProviderAuthority ch.acra.acra:fontProviderAuthority}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderCerts ch.acra.acra:fontProviderCerts}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy ch.acra.acra:fontProviderFetchStrategy}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout ch.acra.acra:fontProviderFetchTimeout}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderPackage ch.acra.acra:fontProviderPackage}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderQuery ch.acra.acra:fontProviderQuery}</code></td><td></td></tr>
         * </table>
         *
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
                0x7f02007d, 0x7f02007e, 0x7f02007f, 0x7f020080,
                0x7f020081, 0x7f020082
        };
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontProviderAuthority}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name ch.acra.acra:fontProviderAuthority
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontProviderCerts}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name ch.acra.acra:fontProviderCerts
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontProviderFetchStrategy}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name ch.acra.acra:fontProviderFetchStrategy
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontProviderFetchTimeout}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name ch.acra.acra:fontProviderFetchTimeout
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontProviderPackage}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name ch.acra.acra:fontProviderPackage
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * <p>This symbol is the offset where the {@link ch.acra.acra.R.attr#fontProviderQuery}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name ch.acra.acra:fontProviderQuery
         */
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
