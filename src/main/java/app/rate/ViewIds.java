/*
 * Integer constants, one per name, in ascending order from 2131230726 to 2131231001 with no
 * duplicates, so any two can be told apart by value. The whole range lies below those of LayoutIds
 * and StringIds. Being compile-time constants, they are copied into calling classes when those are
 * compiled, so a changed value reaches them only after recompilation.
 */
package app.rate;

public final class ViewIds {
  public static final int action0 = 2131230726;
  
  public static final int action_container = 2131230734;
  
  public static final int action_divider = 2131230736;
  
  public static final int action_image = 2131230737;
  
  public static final int action_text = 2131230743;
  
  public static final int actions = 2131230744;
  
  public static final int async = 2131230757;
  
  public static final int background = 2131230759;
  
  public static final int blocking = 2131230761;
  
  public static final int bottom = 2131230762;
  
  public static final int btn_container = 2131230769;
  
  public static final int btn_later_yes = 2131230770;
  
  public static final int btn_no = 2131230771;
  
  public static final int btn_rate_no = 2131230774;
  
  public static final int btn_yes = 2131230779;
  
  public static final int cancel_action = 2131230782;
  
  public static final int chronometer = 2131230787;
  
  public static final int end = 2131230811;
  
  public static final int end_padder = 2131230812;
  
  public static final int forever = 2131230823;
  
  /**
   * Separate from LayoutIds.fragment_dialog: the names are similar but the values differ.
   */
  public static final int fragmentdialog = 2131230824;
  
  public static final int gridview = 2131230829;
  
  public static final int icon = 2131230833;
  
  public static final int icon_group = 2131230838;
  
  public static final int icon_more_app = 2131230840;
  
  public static final int id_set_itemmodel = 2131230847;
  
  public static final int id_setvewholder = 2131230850;
  
  public static final int info = 2131230854;
  
  public static final int italic = 2131230856;
  
  public static final int left = 2131230870;
  
  public static final int line1 = 2131230873;
  
  public static final int line2 = 2131230874;
  
  public static final int line3 = 2131230875;
  
  public static final int media_actions = 2131230882;
  
  public static final int none = 2131230892;
  
  public static final int normal = 2131230893;
  
  public static final int notification_background = 2131230894;
  
  public static final int notification_main_column = 2131230895;
  
  public static final int notification_main_column_container = 2131230896;
  
  public static final int progress = 2131230904;
  
  /**
   * Distinct from LayoutIds.ratingbar, which differs only in case. Java names are case-sensitive,
   * so both constants exist side by side with different values.
   */
  public static final int ratingBar = 2131230916;
  
  public static final int ratingBarContainer = 2131230917;
  
  public static final int right = 2131230920;
  
  public static final int right_icon = 2131230921;
  
  public static final int right_side = 2131230922;
  
  public static final int secondaryProgress = 2131230946;
  
  public static final int start = 2131230962;
  
  public static final int status_bar_latest_event_content = 2131230963;
  
  public static final int tag_transition_group = 2131230968;
  
  public static final int text = 2131230969;
  
  public static final int text2 = 2131230970;
  
  public static final int time = 2131230982;
  
  public static final int title = 2131230983;
  
  /**
   * Shares a suffix with LayoutIds.signle_more_app and with icon_more_app, but each of these is a
   * separate value.
   */
  public static final int title_more_app = 2131230986;
  
  public static final int top = 2131230989;
  
  /**
   * Similar in name to StringIds.note_more_app, but it holds a different value in a different
   * range.
   */
  public static final int tv_note_more_app = 2131231000;
  
  public static final int tv_show_note = 2131231001;
}
