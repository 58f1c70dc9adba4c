/*
 * Integer constants in ascending order from 2131623969 to 2131624077, a range that overlaps
 * neither LayoutIds nor ViewIds. Like those, the values are inlined into readers at compile time.
 */
package app.rate;

public final class StringIds {
  public static final int app_name = 2131623969;
  
  public static final int cancel = 2131623972;
  
  public static final int cancel_message = 2131623973;
  
  public static final int dialog_title = 2131624002;
  
  public static final int empty = 2131624007;
  
  public static final int feedback_message = 2131624010;
  
  public static final int later = 2131624019;
  
  public static final int no = 2131624027;
  
  /**
   * A different value from ViewIds.tv_note_more_app despite the similar name.
   */
  public static final int note_more_app = 2131624029;
  
  public static final int rate = 2131624040;
  
  public static final int rate_message = 2131624041;
  
  public static final int rate_title = 2131624042;
  
  public static final int send = 2131624063;
  
  public static final int status_bar_notification_info_overflow = 2131624068;
  
  public static final int thanks_for_use = 2131624069;
  
  public static final int yes = 2131624077;
}
