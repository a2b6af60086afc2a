package valrarix._engine30;

public final class R {
    public static final class attr {
        public static final int aspectRatio=0x7f010032;
        public static final int calendarHeaderLayout=0x7f010020;
        public static final int calendarItemLayout=0x7f010022;
        public static final int calendarLayout=0x7f010021;
        public static final int cancelText=0x7f01003f;
        public static final int defaultSelection=0x7f01002d;
        public static final int editorDialogHideWindowTitle=0x7f010036;
        public static final int editorDialogTheme=0x7f010035;
        public static final int editorDialogTitle=0x7f010034;
        public static final int emptyText=0x7f01003c;
        public static final int entries=0x7f01002b;
        public static final int entryValues=0x7f01002c;
        public static final int iconSrc=0x7f010023;
        public static final int imageChooserTitle=0x7f010037;
        public static final int imageChooserToolTip=0x7f010038;
        public static final int listitemhighlightdrawable=0x7f010029;
        public static final int listitemhighlighttextcolor=0x7f01002a;
        public static final int listitemlayout=0x7f010027;
        public static final int listitemlayout23=0x7f010028;
        public static final int loadText=0x7f01003e;
        public static final int max=0x7f010041;
        public static final int maxLabel=0x7f010043;
        public static final int min=0x7f010040;
        public static final int minLabel=0x7f010042;
        public static final int minScale=0x7f010033;
        public static final int minSelection=0x7f01002f;
        public static final int minSelection1Text=0x7f010031;
        public static final int minSelectionText=0x7f010030;
        public static final int overlayImage=0x7f010039;
        public static final int prefix=0x7f010024;
        public static final int radioSharedKey=0x7f010044;
        public static final int radioValue=0x7f010045;
        public static final int savePrefs=0x7f01003b;
        public static final int saveSlots=0x7f01003a;
        public static final int saveText=0x7f01003d;
        public static final int separator=0x7f01002e;
        public static final int widgetlayout=0x7f010025;
        public static final int widgetlayout23=0x7f010026;
    }
    public static final class color {
        public static final int calendarview_dialog_blue=0x7f070017;
    }
    public static final class dimen {
        public static final int dialog_image_editor_margin_bottom=0x7f0a0003;
        public static final int dialog_image_editor_margin_left=0x7f0a0000;
        public static final int dialog_image_editor_margin_right=0x7f0a0002;
        public static final int dialog_image_editor_margin_top=0x7f0a0001;
    }
    public static final class drawable {
        public static final int calendarview_header_background=0x7f020006;
        public static final int color_picker_frame=0x7f020007;
        public static final int color_picker_hues=0x7f020008;
        public static final int color_picker_saturation=0x7f020009;
        public static final int color_picker_saturation_bg=0x7f02000a;
        public static final int color_picker_value=0x7f02000b;
        public static final int crop_frame=0x7f020024;
        public static final int enginefont=0x7f020025;
        public static final int fifty_percent_black=0x7f020026;
        public static final int help=0x7f020027;
        public static final int listpreferencewithicon_listitem_highlight=0x7f02002d;
        public static final int preferencecolor_swatch=0x7f020030;
        public static final int rotate_ccw=0x7f020031;
        public static final int rotate_cw=0x7f020032;
        public static final int twentyfive_percent_black=0x7f020034;
        public static final int white_dot=0x7f020035;
    }
    public static final class id {
        public static final int ButtonLayoutBottom=0x7f0c004c;
        public static final int LinearLayout01=0x7f0c0060;
        public static final int SliderBar=0x7f0c0062;
        public static final int SliderLabelCenter=0x7f0c005f;
        public static final int SliderLabelLeft=0x7f0c0061;
        public static final int SliderLabelRight=0x7f0c0063;
        public static final int TextView01=0x7f0c0034;
        public static final int TextView02=0x7f0c0029;
        public static final int TextView03=0x7f0c002a;
        public static final int TextView04=0x7f0c002b;
        public static final int TextView06=0x7f0c0027;
        public static final int alpha=0x7f0c001e;
        public static final int baseappwidget_configurationactivity_cancel_button=0x7f0c0014;
        public static final int baseappwidget_configurationactivity_ok_button=0x7f0c0015;
        public static final int button_1=0x7f0c004d;
        public static final int button_2=0x7f0c004e;
        public static final int button_3=0x7f0c004f;
        public static final int button_4=0x7f0c0050;
        public static final int button_5=0x7f0c0051;
        public static final int button_close=0x7f0c002f;
        public static final int button_otherproducts=0x7f0c002e;
        public static final int button_settings=0x7f0c0033;
        public static final int button_takeme=0x7f0c002c;
        public static final int button_upgrade=0x7f0c002d;
        public static final int button_web=0x7f0c005a;
        public static final int buttons_linearlayout=0x7f0c0059;
        public static final int calendarview_date=0x7f0c0019;
        public static final int calendarview_next=0x7f0c0018;
        public static final int calendarview_previous=0x7f0c0016;
        public static final int calendarview_title=0x7f0c0017;
        public static final int dialog_image_editor_cancel=0x7f0c0024;
        public static final int dialog_image_editor_help=0x7f0c0022;
        public static final int dialog_image_editor_image_layout=0x7f0c0023;
        public static final int dialog_image_editor_ok=0x7f0c0025;
        public static final int dialog_image_editor_reset=0x7f0c001f;
        public static final int dialog_image_editor_rotate_ccw=0x7f0c0020;
        public static final int dialog_image_editor_rotate_cw=0x7f0c0021;
        public static final int gamesurfaceview=0x7f0c004b;
        public static final int horizlayout=0x7f0c005c;
        public static final int horizlayout2=0x7f0c005d;
        public static final int horizlayout3=0x7f0c005e;
        public static final int howto_description=0x7f0c0028;
        public static final int howto_landscape_column1=0x7f0c0031;
        public static final int howto_landscape_column2=0x7f0c0032;
        public static final int howto_landscape_columncontainer=0x7f0c0030;
        public static final int howto_linearlayout=0x7f0c0026;
        public static final int hue=0x7f0c001b;
        public static final int label_main=0x7f0c0044;
        public static final int label_summary=0x7f0c0045;
        public static final int listpreference_icon=0x7f0c0037;
        public static final int listpreferencewithicon_listitem_icon=0x7f0c0036;
        public static final int listpreferencewithicon_listitem_text=0x7f0c0035;
        public static final int main_summary_layout=0x7f0c0043;
        public static final int preferencecheckboxlistwithicon_listitem_icon=0x7f0c0041;
        public static final int preview=0x7f0c001a;
        public static final int radio_button=0x7f0c0040;
        public static final int ringtone_done_btn=0x7f0c0049;
        public static final int ringtone_install_btn=0x7f0c0048;
        public static final int ringtone_preview_btn=0x7f0c0047;
        public static final int saturation=0x7f0c001c;
        public static final int swatch=0x7f0c0046;
        public static final int upsell_bullet1=0x7f0c0054;
        public static final int upsell_bullet2=0x7f0c0055;
        public static final int upsell_bullet3=0x7f0c0056;
        public static final int upsell_bullet4=0x7f0c0057;
        public static final int upsell_bullet5=0x7f0c0058;
        public static final int upsell_desc=0x7f0c0053;
        public static final int upsell_header=0x7f0c0052;
        public static final int upsell_title=0x7f0c005b;
        public static final int value=0x7f0c001d;
        public static final int widget_frame=0x7f0c0042;
    }
    public static final class integer {
        public static final int orientation_landscape_auto=0x7f090001;
        public static final int orientation_portrait_auto=0x7f090002;
    }
    public static final class layout {
        public static final int baseappwidget_configurationactivity=0x7f030000;
        public static final int calendarview_calendar=0x7f030001;
        public static final int calendarview_header=0x7f030002;
        public static final int calendarview_item=0x7f030003;
        public static final int color_picker=0x7f030004;
        public static final int dialog_image_editor=0x7f030005;
        public static final int howto=0x7f030006;
        public static final int howto_landscape=0x7f030007;
        public static final int howto_nook=0x7f030008;
        public static final int howto_nosupport=0x7f030009;
        public static final int listpreferencewithicon_listitem=0x7f03000a;
        public static final int listpreferencewithicon_listitem_23=0x7f03000b;
        public static final int listpreferencewithicon_widget=0x7f03000c;
        public static final int listpreferencewithicon_widget_23=0x7f03000d;
        public static final int preference_radio_widget=0x7f03000f;
        public static final int preferencecheckboxlistwithicon_listitem=0x7f030010;
        public static final int preferencecheckboxlistwithicon_listitem_23=0x7f030011;
        public static final int preferencecolor_layout=0x7f030012;
        public static final int preferencecolor_layout23=0x7f030013;
        public static final int preferencecolor_widget=0x7f030014;
        public static final int preferencecolor_widget_23=0x7f030015;
        public static final int ringtone_preview_dialog=0x7f030016;
        public static final int testactivitylayout=0x7f030019;
        public static final int upsell=0x7f03001a;
        public static final int upsell_landscape=0x7f03001b;
        public static final int value_slider=0x7f03001c;
    }
    public static final class raw {
        public static final int animblended_vs=0x7f050000;
        public static final int curvedpath_ps=0x7f050001;
        public static final int curvedpath_vs=0x7f050002;
        public static final int default_ps=0x7f050003;
        public static final int depth_ps=0x7f050004;
        public static final int depth_vs=0x7f050005;
        public static final int enginefont=0x7f050006;
        public static final int hardwarecamera_ps=0x7f050007;
        public static final int hardwarecamera_vs=0x7f050008;
        public static final int mesh_axis=0x7f050009;
        public static final int mesh_character=0x7f05000a;
        public static final int mix_ps=0x7f05001c;
        public static final int particle_attr_ps=0x7f05001d;
        public static final int particle_attr_vs=0x7f05001e;
        public static final int particle_basic_ps=0x7f05001f;
        public static final int particle_basic_vs=0x7f050020;
        public static final int plane_16x16=0x7f050021;
        public static final int plane_2x2=0x7f050022;
        public static final int plane_rendertarget=0x7f050023;
        public static final int points_ps=0x7f050024;
        public static final int points_vs=0x7f050025;
        public static final int post_blur_3_ps=0x7f050026;
        public static final int post_blur_3_vs=0x7f050027;
        public static final int post_blur_5_ps=0x7f050028;
        public static final int post_blur_5_vs=0x7f050029;
        public static final int post_blur_7_ps=0x7f05002a;
        public static final int post_blur_7_vs=0x7f05002b;
        public static final int post_blurpass_vs=0x7f05002c;
        public static final int post_pass_vs=0x7f05002d;
        public static final int post_rays_radial_vs=0x7f05002e;
        public static final int post_rays_rgba_ps=0x7f05002f;
        public static final int scroll_vs=0x7f050030;
        public static final int simple_ps=0x7f050031;
        public static final int simple_vs=0x7f050032;
        public static final int skin_vsi=0x7f050033;
        public static final int skinned_vs=0x7f050034;
        public static final int tint_ps=0x7f050035;
        public static final int typewriter_alpha_ps=0x7f050036;
        public static final int typewriter_ps=0x7f050037;
        public static final int typewriter_vs=0x7f050038;
    }
    public static final class string {
        public static final int build_date=0x7f08001b;
        public static final int build_info=0x7f080056;
        public static final int build_revision=0x7f08001a;
        public static final int calendarview_day_format=0x7f080055;
        public static final int calendarview_month_next=0x7f080053;
        public static final int calendarview_month_previous=0x7f080052;
        public static final int calendarview_title_format=0x7f080054;
        public static final int color_a=0x7f080020;
        public static final int color_dialog_title=0x7f08001c;
        public static final int color_h=0x7f08001d;
        public static final int color_s=0x7f08001e;
        public static final int color_v=0x7f08001f;
        public static final int creating_shortcuts_error=0x7f080050;
        public static final int creating_shortcuts_message=0x7f08004f;
        public static final int dialog_image_editor_help=0x7f080026;
        public static final int dialog_image_editor_help_content=0x7f080027;
        public static final int dialog_image_editor_reset=0x7f080022;
        public static final int dialog_image_editor_rotate_ccw=0x7f080024;
        public static final int dialog_image_editor_rotate_cw=0x7f080025;
        public static final int dialog_image_editor_system_chooser_title=0x7f080023;
        public static final int dialog_image_editor_title=0x7f080021;
        public static final int dialog_saveload_cancel=0x7f080042;
        public static final int dialog_saveload_empty=0x7f080043;
        public static final int dialog_saveload_load=0x7f080041;
        public static final int dialog_saveload_save=0x7f080040;
        public static final int dialog_saveload_title=0x7f08003f;
        public static final int howto_close=0x7f080032;
        public static final int howto_getdonation=0x7f08002e;
        public static final int howto_namedefault=0x7f08003c;
        public static final int howto_nook_close=0x7f08005e;
        public static final int howto_nook_description=0x7f080058;
        public static final int howto_nook_how1=0x7f080059;
        public static final int howto_nook_how2=0x7f08005a;
        public static final int howto_nook_how3=0x7f08005b;
        public static final int howto_nook_settings=0x7f08005d;
        public static final int howto_nook_takeme=0x7f08005c;
        public static final int howto_nook_title=0x7f080057;
        public static final int howto_nosupport=0x7f08003a;
        public static final int howto_nosupport_title=0x7f08003b;
        public static final int howto_otherproducts=0x7f08002f;
        public static final int howto_setforme=0x7f080031;
        public static final int howto_takeme=0x7f080030;
        public static final int howto_text1=0x7f080029;
        public static final int howto_text1_paid=0x7f08002a;
        public static final int howto_text2=0x7f08002b;
        public static final int howto_text3=0x7f08002c;
        public static final int howto_text4=0x7f08002d;
        public static final int howto_title=0x7f080028;
        public static final int howto_toast1=0x7f080033;
        public static final int howto_toast2=0x7f080034;
        public static final int loading_dialog_message=0x7f080051;
        public static final int preference_checkboxlist_min_length=0x7f08003d;
        public static final int preference_checkboxlist_min_length_1=0x7f08003e;
        public static final int rate_enjoy=0x7f08005f;
        public static final int rate_no=0x7f080062;
        public static final int rate_remind=0x7f080061;
        public static final int rate_support=0x7f080060;
        public static final int ringtone_default_artist=0x7f080048;
        public static final int ringtone_default_set_error_message=0x7f080049;
        public static final int ringtone_done=0x7f080047;
        public static final int ringtone_install=0x7f080046;
        public static final int ringtone_preview=0x7f080044;
        public static final int ringtone_stop=0x7f080045;
        public static final int shortcut_links=0x7f08004a;
        public static final int shortcut_otherproducts=0x7f08004d;
        public static final int shortcut_otherproducts_desc=0x7f08004e;
        public static final int shortcut_review=0x7f08004b;
        public static final int shortcut_review_desc=0x7f08004c;
        public static final int upsell_close=0x7f080038;
        public static final int upsell_getfull=0x7f080036;
        public static final int upsell_products=0x7f080039;
        public static final int upsell_title=0x7f080035;
        public static final int upsell_visitwebpage=0x7f080037;
    }
    public static final class styleable {
        /** Attributes that can be used with a CalendarView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CalendarView_calendarHeaderLayout valrarix._engine30:calendarHeaderLayout}</code></td><td></td></tr>
           <tr><td><code>{@link #CalendarView_calendarItemLayout valrarix._engine30:calendarItemLayout}</code></td><td></td></tr>
           <tr><td><code>{@link #CalendarView_calendarLayout valrarix._engine30:calendarLayout}</code></td><td></td></tr>
           </table>
           @see #CalendarView_calendarHeaderLayout
           @see #CalendarView_calendarItemLayout
           @see #CalendarView_calendarLayout
         */
        public static final int[] CalendarView = {
            0x7f010020, 0x7f010021, 0x7f010022
        };
        public static final int CalendarView_calendarHeaderLayout = 0;
        public static final int CalendarView_calendarItemLayout = 2;
        public static final int CalendarView_calendarLayout = 1;
        /** Attributes that can be used with a ListPreferenceWithIcon.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_listitemhighlightdrawable valrarix._engine30:listitemhighlightdrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_listitemhighlighttextcolor valrarix._engine30:listitemhighlighttextcolor}</code></td><td></td></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_listitemlayout valrarix._engine30:listitemlayout}</code></td><td></td></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_listitemlayout23 valrarix._engine30:listitemlayout23}</code></td><td></td></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_prefix valrarix._engine30:prefix}</code></td><td></td></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_widgetlayout valrarix._engine30:widgetlayout}</code></td><td></td></tr>
           <tr><td><code>{@link #ListPreferenceWithIcon_widgetlayout23 valrarix._engine30:widgetlayout23}</code></td><td></td></tr>
           </table>
           @see #ListPreferenceWithIcon_listitemhighlightdrawable
           @see #ListPreferenceWithIcon_listitemhighlighttextcolor
           @see #ListPreferenceWithIcon_listitemlayout
           @see #ListPreferenceWithIcon_listitemlayout23
           @see #ListPreferenceWithIcon_prefix
           @see #ListPreferenceWithIcon_widgetlayout
           @see #ListPreferenceWithIcon_widgetlayout23
         */
        public static final int[] ListPreferenceWithIcon = {
            0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027,
            0x7f010028, 0x7f010029, 0x7f01002a
        };
        public static final int ListPreferenceWithIcon_listitemhighlightdrawable = 5;
        public static final int ListPreferenceWithIcon_listitemhighlighttextcolor = 6;
        public static final int ListPreferenceWithIcon_listitemlayout = 3;
        public static final int ListPreferenceWithIcon_listitemlayout23 = 4;
        public static final int ListPreferenceWithIcon_prefix = 0;
        public static final int ListPreferenceWithIcon_widgetlayout = 1;
        public static final int ListPreferenceWithIcon_widgetlayout23 = 2;
        /** Attributes of the preferenceCheckBoxList styleable.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_defaultSelection valrarix._engine30:defaultSelection}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_entries valrarix._engine30:entries}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_entryValues valrarix._engine30:entryValues}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_minSelection valrarix._engine30:minSelection}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_minSelection1Text valrarix._engine30:minSelection1Text}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_minSelectionText valrarix._engine30:minSelectionText}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCheckBoxList_separator valrarix._engine30:separator}</code></td><td></td></tr>
           </table>
           @see #preferenceCheckBoxList_defaultSelection
           @see #preferenceCheckBoxList_entries
           @see #preferenceCheckBoxList_entryValues
           @see #preferenceCheckBoxList_minSelection
           @see #preferenceCheckBoxList_minSelection1Text
           @see #preferenceCheckBoxList_minSelectionText
           @see #preferenceCheckBoxList_separator
         */
        public static final int[] preferenceCheckBoxList = {
            0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e,
            0x7f01002f, 0x7f010030, 0x7f010031
        };
        public static final int preferenceCheckBoxList_defaultSelection = 2;
        public static final int preferenceCheckBoxList_entries = 0;
        public static final int preferenceCheckBoxList_entryValues = 1;
        public static final int preferenceCheckBoxList_minSelection = 4;
        public static final int preferenceCheckBoxList_minSelection1Text = 6;
        public static final int preferenceCheckBoxList_minSelectionText = 5;
        public static final int preferenceCheckBoxList_separator = 3;
        /** Attributes of the preferenceColor styleable.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #preferenceColor_iconSrc valrarix._engine30:iconSrc}</code></td><td></td></tr>
           </table>
           @see #preferenceColor_iconSrc
         */
        public static final int[] preferenceColor = {
            0x7f010023
        };
        public static final int preferenceColor_iconSrc = 0;
        /** Attributes of the preferenceCustomImage styleable.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #preferenceCustomImage_aspectRatio valrarix._engine30:aspectRatio}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_editorDialogHideWindowTitle valrarix._engine30:editorDialogHideWindowTitle}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_editorDialogTheme valrarix._engine30:editorDialogTheme}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_editorDialogTitle valrarix._engine30:editorDialogTitle}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_imageChooserTitle valrarix._engine30:imageChooserTitle}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_imageChooserToolTip valrarix._engine30:imageChooserToolTip}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_minScale valrarix._engine30:minScale}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceCustomImage_overlayImage valrarix._engine30:overlayImage}</code></td><td></td></tr>
           </table>
           @see #preferenceCustomImage_aspectRatio
           @see #preferenceCustomImage_editorDialogHideWindowTitle
           @see #preferenceCustomImage_editorDialogTheme
           @see #preferenceCustomImage_editorDialogTitle
           @see #preferenceCustomImage_imageChooserTitle
           @see #preferenceCustomImage_imageChooserToolTip
           @see #preferenceCustomImage_minScale
           @see #preferenceCustomImage_overlayImage
         */
        public static final int[] preferenceCustomImage = {
            0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035,
            0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039
        };
        public static final int preferenceCustomImage_aspectRatio = 0;
        public static final int preferenceCustomImage_editorDialogHideWindowTitle = 4;
        public static final int preferenceCustomImage_editorDialogTheme = 3;
        public static final int preferenceCustomImage_editorDialogTitle = 2;
        public static final int preferenceCustomImage_imageChooserTitle = 5;
        public static final int preferenceCustomImage_imageChooserToolTip = 6;
        public static final int preferenceCustomImage_minScale = 1;
        public static final int preferenceCustomImage_overlayImage = 7;
        /** Attributes of the preferenceRadio styleable.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #preferenceRadio_radioSharedKey valrarix._engine30:radioSharedKey}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceRadio_radioValue valrarix._engine30:radioValue}</code></td><td></td></tr>
           </table>
           @see #preferenceRadio_radioSharedKey
           @see #preferenceRadio_radioValue
         */
        public static final int[] preferenceRadio = {
            0x7f010044, 0x7f010045
        };
        public static final int preferenceRadio_radioSharedKey = 0;
        public static final int preferenceRadio_radioValue = 1;
        /** Attributes of the preferenceSaveLoad styleable.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #preferenceSaveLoad_cancelText valrarix._engine30:cancelText}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSaveLoad_emptyText valrarix._engine30:emptyText}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSaveLoad_loadText valrarix._engine30:loadText}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSaveLoad_savePrefs valrarix._engine30:savePrefs}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSaveLoad_saveSlots valrarix._engine30:saveSlots}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSaveLoad_saveText valrarix._engine30:saveText}</code></td><td></td></tr>
           </table>
           @see #preferenceSaveLoad_cancelText
           @see #preferenceSaveLoad_emptyText
           @see #preferenceSaveLoad_loadText
           @see #preferenceSaveLoad_savePrefs
           @see #preferenceSaveLoad_saveSlots
           @see #preferenceSaveLoad_saveText
         */
        public static final int[] preferenceSaveLoad = {
            0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d,
            0x7f01003e, 0x7f01003f
        };
        public static final int preferenceSaveLoad_cancelText = 5;
        public static final int preferenceSaveLoad_emptyText = 2;
        public static final int preferenceSaveLoad_loadText = 4;
        public static final int preferenceSaveLoad_savePrefs = 1;
        public static final int preferenceSaveLoad_saveSlots = 0;
        public static final int preferenceSaveLoad_saveText = 3;
        /** Attributes of the preferenceSlider styleable.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #preferenceSlider_max valrarix._engine30:max}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSlider_maxLabel valrarix._engine30:maxLabel}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSlider_min valrarix._engine30:min}</code></td><td></td></tr>
           <tr><td><code>{@link #preferenceSlider_minLabel valrarix._engine30:minLabel}</code></td><td></td></tr>
           </table>
           @see #preferenceSlider_max
           @see #preferenceSlider_maxLabel
           @see #preferenceSlider_min
           @see #preferenceSlider_minLabel
         */
        public static final int[] preferenceSlider = {
            0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043
        };
        public static final int preferenceSlider_max = 1;
        public static final int preferenceSlider_maxLabel = 3;
        public static final int preferenceSlider_min = 0;
        public static final int preferenceSlider_minLabel = 2;
    };
}
