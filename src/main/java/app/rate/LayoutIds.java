/*
 * Integer constants in ascending order, each distinct, from 2131361846 to 2131361873. As static
 * final primitives initialised with literals, they are inlined into every class that reads them at
 * compile time. A changed value reaches those classes only when they are recompiled.
 */
package app.rate;

public final class LayoutIds {
  public static final int fragment_dialog = 2131361846;
  
  public static final int notification_action = 2131361852;
  
  public static final int notification_action_tombstone = 2131361853;
  
  public static final int notification_media_action = 2131361854;
  
  public static final int notification_media_cancel_action = 2131361855;
  
  public static final int notification_template_big_media = 2131361856;
  
  public static final int notification_template_big_media_custom = 2131361857;
  
  public static final int notification_template_big_media_narrow = 2131361858;
  
  public static final int notification_template_big_media_narrow_custom = 2131361859;
  
  public static final int notification_template_custom_big = 2131361860;
  
  public static final int notification_template_icon_group = 2131361861;
  
  public static final int notification_template_lines_media = 2131361862;
  
  public static final int notification_template_media = 2131361863;
  
  public static final int notification_template_media_custom = 2131361864;
  
  public static final int notification_template_part_chronometer = 2131361865;
  
  public static final int notification_template_part_time = 2131361866;
  
  /**
   * Differs in case and value from ViewIds.ratingBar, so the two are not interchangeable.
   */
  public static final int ratingbar = 2131361867;
  
  public static final int signle_more_app = 2131361873;
}
