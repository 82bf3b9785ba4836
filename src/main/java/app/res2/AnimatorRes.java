/*
 * Maps animator names to int identifiers held in public static final fields, with no methods and
 * no mutable state. Values rise in declaration order, with gaps.
 */
package app.res2;

public final class AnimatorRes {
	public static final int design_appbar_state_list_animator = 2130837504;
	/**
	 * Left blank and set in the static block, so this is not a compile-time constant: callers read
	 * it at run time after class initialization, and it cannot serve as a switch case label.
	 */
	public static final int design_fab_hide_motion_spec;
	public static final int design_fab_show_motion_spec;
	/**
	 * Values skip from 2130837506 to 2130837513, so 2130837507 through 2130837512 have no field
	 * here.
	 */
	public static final int mtrl_btn_state_list_anim = 2130837513;
	public static final int mtrl_btn_unelevated_state_list_anim = 2130837514;
	public static final int mtrl_card_state_list_anim = 2130837515;
	public static final int mtrl_chip_state_list_anim = 2130837516;
	public static final int mtrl_extended_fab_change_size_motion_spec;
	public static final int mtrl_extended_fab_hide_motion_spec;
	public static final int mtrl_extended_fab_show_motion_spec;
	public static final int mtrl_extended_fab_state_list_animator = 2130837520;
	public static final int mtrl_fab_hide_motion_spec = 2130837521;
	public static final int mtrl_fab_show_motion_spec = 2130837522;
	public static final int mtrl_fab_transformation_sheet_collapse_spec;
	public static final int mtrl_fab_transformation_sheet_expand_spec;

	static {
		design_fab_hide_motion_spec = 2130837505;
		design_fab_show_motion_spec = 2130837506;
		mtrl_extended_fab_change_size_motion_spec = 2130837517;
		mtrl_extended_fab_hide_motion_spec = 2130837518;
		mtrl_extended_fab_show_motion_spec = 2130837519;
		mtrl_fab_transformation_sheet_collapse_spec = 2130837523;
		mtrl_fab_transformation_sheet_expand_spec = 2130837524;
	}
}
