/*
 * Collects app-wide constants: identifiers, the notification name and icon, server URLs, feature
 * flags, and string keys for in-app notifications. The URL constants read JVM system properties
 * once, when the class initializes, and fall back to built-in defaults. Later changes to those
 * properties have no effect on the values already stored. The remaining values are compile-time
 * literals or fixed references.
 */
package com.mibevel;

public class Constants {

  public static final String WHITE_LABEL_GCM_ID                  = "YOUR_GCM_SENDER_ID";
  public static final int    APP_ICON                            = R.drawable.ic_runteldat;
  public static final String APP_NOTIFICATION_NAME               = "Fanchannel";
  public static final String APP_PREF_ID                         = "com.mibevel";
  public static final String WHITE_LABEL_ID                      = "YOUR_WHITE_LABEL_ID";
  /**
   * getProperty returns the default only when the property is unset, so a property set to an empty
   * string yields an empty endpoint.
   */
  public static final String API_ENDPOINT                        = System.getProperty("API_ENDPOINT", "https://m.api.channel-app.example/");

  /**
   * The chat, photo-bucket and live-poll URLs follow the same override-or-default rule as the API
   * endpoint.
   */
  public static final String CHAT_ENDPOINT                       = System.getProperty("CHAT_ENDPOINT", "http://devchat.channel-app.example:3011");
  public static final String CHAT_SERVICE_PHOTO_BUCKET_URL       = System.getProperty("CHAT_SERVICE_PHOTO_BUCKET_URL", "http://media-cdn.channel-app.example/dm_images/");
  public static final String LIVE_POLL_URL                       = System.getProperty("LIVE_POLL_URL", "http://live-cdn.channel-app.example/creators/liveStatus.json");

  /**
   * The flags are boxed Boolean values, so comparing them with == against another Boolean relies
   * on autoboxing caching.
   */
  public static final Boolean IS_UPFRONT_APP                     = false;
  public static final Boolean IS_SOCIAL_CHANNEL                  = false;
  /**
   * Held as null, so any code reading it must handle a missing value.
   */
  public static final String MIXPANEL_ID                         = null;
  public static final Boolean USE_POLLING                        = false;

  /**
   * Each notification key's string equals its constant name, which keeps keys distinct as long as
   * new ones follow the pattern.
   */
  public static final String NOTIFICATION_SHOW_SEARCH            = "NOTIFICATION_SHOW_SEARCH";
  public static final String NOTIFICATION_HIDE_SEARCH            = "NOTIFICATION_HIDE_SEARCH";
  public static final String NOTIFICATION_DO_GRID_SEARCH_WITH_TAG = "NOTIFICATION_DO_GRID_SEARCH_WITH_TAG";
  public static final String NOTIFICATION_TOPICS_RELOAD          = "NOTIFICATION_TOPICS_RELOAD";
  public static final String NOTIFICATION_SET_CREATOR_SELECTED   = "NOTIFICATION_SET_CREATOR_SELECTED";
  public static final String NOTIFICATION_CHAT_MESSAGE           = "NOTIFICATION_CHAT_MESSAGE";
  public static final String NOTIFICATION_CHAT_ROW_CLICKED       = "NOTIFICATION_CHAT_ROW_CLICKED";
  public static final String NOTIFICATION_CHAT_SHOW_LOADING      = "NOTIFICATION_CHAT_SHOW_LOADING";
  public static final String NOTIFICATION_CHAT_HIDE_LOADING      = "NOTIFICATION_CHAT_HIDE_LOADING";
  public static final String NOTIFICATION_FULLSCREEN_IMAGE       = "NOTIFICATION_FULLSCREEN_IMAGE";
  public static final String NOTIFICATION_LOADED_MORE_ITEMS      = "NOTIFICATION_LOADED_MORE_ITEMS";

  /**
   * This second group uses the same name-equals-value convention for its keys.
   */
  public static final String NOTIFICATION_COMMENTS_UPDATED       = "NOTIFICATION_COMMENTS_UPDATED";
  public static final String NOTIFICATION_AVATAR_UPDATED         = "NOTIFICATION_AVATAR_UPDATED";
  public static final String NOTIFICATION_TOPIC_UPDATED          = "NOTIFICATION_TOPIC_UPDATED";
  public static final String NOTIFICATION_PLAY_VIDEO             = "NOTIFICATION_PLAY_VIDEO";
  public static final String NOTIFICATION_LOAD_WEBSITE           = "NOTIFICATION_LOAD_WEBSITE";
  public static final String NOTIFICATION_SHOW_PUBLIC_PROFILE    = "NOTIFICATION_SHOW_PUBLIC_PROFILE";
  public static final String NOTIFICATION_DELETE_COMMENT         = "NOTIFICATION_DELETE_COMMENT";
  public static final String NOTIFICATION_FLAG_COMMENT           = "NOTIFICATION_FLAG_COMMENT";
  public static final String NOTIFICATION_FLAG_RESPONSE          = "NOTIFICATION_FLAG_RESPONSE";
  public static final String NOTIFICATION_DELETE_TOPIC_REPLY     = "NOTIFICATION_DELETE_TOPIC_REPLY";
  public static final String NOTIFICATION_SHOW_TOPIC_REPLY       = "NOTIFICATION_SHOW_TOPIC_REPLY";
}
