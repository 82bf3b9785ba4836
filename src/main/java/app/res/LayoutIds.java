/*
 * Maps layout names to int ids whose high 16 bits are all 0x7f0c, using the same split between
 * inline constants and static-block blank finals. These interleave into a gap-free run from
 * 0x7f0c0000 to 0x7f0c001b, with names and values rising together. The ids then jump to
 * 0x7f0c001e, 0x7f0c004c through 0x7f0c0051 and 0x7f0c0063 through 0x7f0c0065, and end with the
 * static support_simple_spinner_dropdown_item at 0x7f0c0067.
 */
package app.res;

public final class LayoutIds {
    /**
     * This is the lowest layout id, 0x7f0c0000, assigned in the static block; as a blank final it
     * must get exactly one assignment there.
     */
    public static final int abc_action_bar_title_item;

    public static final int abc_action_bar_up_container = 0x7f0c0001;

    public static final int abc_action_menu_item_layout;

    public static final int abc_action_menu_layout;

    public static final int abc_action_mode_bar = 0x7f0c0004;

    public static final int abc_action_mode_close_item_material;

    public static final int abc_activity_chooser_view;

    public static final int abc_activity_chooser_view_list_item;

    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;

    public static final int abc_alert_dialog_material = 0x7f0c0009;

    public static final int abc_alert_dialog_title_material = 0x7f0c000a;

    public static final int abc_cascading_menu_item_layout;

    public static final int abc_dialog_title_material;

    public static final int abc_expanded_menu_layout;

    public static final int abc_list_menu_item_checkbox;

    public static final int abc_list_menu_item_icon;

    public static final int abc_list_menu_item_layout;

    public static final int abc_list_menu_item_radio;

    public static final int abc_popup_menu_header_item_layout;

    public static final int abc_popup_menu_item_layout;

    /**
     * 0x7f0c0014 stands alone between the static menu ids ending at 0x7f0c0013 and the static
     * screen ids starting at 0x7f0c0015.
     */
    public static final int abc_screen_content_include = 0x7f0c0014;

    public static final int abc_screen_simple;

    public static final int abc_screen_simple_overlay_action_mode;

    public static final int abc_screen_toolbar;

    public static final int abc_search_dropdown_item_icons_2line;

    public static final int abc_search_view;

    public static final int abc_select_dialog_material = 0x7f0c001a;

    public static final int abc_tooltip = 0x7f0c001b;

    /**
     * The values jump from 0x7f0c001b to 0x7f0c001e, and no field here holds 0x7f0c001c or
     * 0x7f0c001d.
     */
    public static final int custom_dialog = 0x7f0c001e;

    public static final int notification_action = 0x7f0c004c;

    public static final int notification_action_tombstone = 0x7f0c004d;

    public static final int notification_template_custom_big = 0x7f0c004e;

    public static final int notification_template_icon_group = 0x7f0c004f;

    public static final int notification_template_part_chronometer = 0x7f0c0050;

    public static final int notification_template_part_time = 0x7f0c0051;

    public static final int select_dialog_item_material = 0x7f0c0063;

    public static final int select_dialog_multichoice_material = 0x7f0c0064;

    public static final int select_dialog_singlechoice_material = 0x7f0c0065;

    /**
     * Declared last and assigned 0x7f0c0067, the highest layout id, this is the only static value
     * outside the gap-free run.
     */
    public static final int support_simple_spinner_dropdown_item;

    // Assigned at class initialization, so these ids are not compile-time constants.
    static {
        // Each blank final above is assigned here in ascending value order. A caller in another
        // class triggers this block on its first read of one of these fields, whereas the inline
        // ids are copied into the caller at compile time.
        abc_action_bar_title_item = 0x7f0c0000;
        abc_action_menu_item_layout = 0x7f0c0002;
        abc_action_menu_layout = 0x7f0c0003;
        abc_action_mode_close_item_material = 0x7f0c0005;
        abc_activity_chooser_view = 0x7f0c0006;
        abc_activity_chooser_view_list_item = 0x7f0c0007;
        abc_cascading_menu_item_layout = 0x7f0c000b;
        abc_dialog_title_material = 0x7f0c000c;
        abc_expanded_menu_layout = 0x7f0c000d;
        abc_list_menu_item_checkbox = 0x7f0c000e;
        abc_list_menu_item_icon = 0x7f0c000f;
        abc_list_menu_item_layout = 0x7f0c0010;
        abc_list_menu_item_radio = 0x7f0c0011;
        abc_popup_menu_header_item_layout = 0x7f0c0012;
        abc_popup_menu_item_layout = 0x7f0c0013;
        abc_screen_simple = 0x7f0c0015;
        abc_screen_simple_overlay_action_mode = 0x7f0c0016;
        abc_screen_toolbar = 0x7f0c0017;
        abc_search_dropdown_item_icons_2line = 0x7f0c0018;
        abc_search_view = 0x7f0c0019;
        support_simple_spinner_dropdown_item = 0x7f0c0067;
    }

}
