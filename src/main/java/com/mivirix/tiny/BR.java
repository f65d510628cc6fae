/*
 * Fixed integer ids for named bindable properties, numbered from 0 in alphabetical order of the
 * property name.
 */
package com.mivirix.tiny;

public class BR {
  /**
   * Id 0 stands for all properties at once, apart from any single named one.
   */
  public static final int _all = 0;

  public static final int activityRes = 1;

  public static final int blueIsOpen = 2;

  public static final int bottomText = 3;

  public static final int currentBottomTabLv = 4;

  public static final int currentIndex = 5;

  public static final int deviceListShowMode = 6;

  public static final int expectIndex = 7;

  public static final int gpsIsOpen = 8;

  public static final int inactivityRes = 9;

  public static final int indexCurrentPage = 10;

  public static final int indexIsRefresh = 11;

  public static final int indexListRooms = 12;

  public static final int indexTimeZone = 13;

  public static final int networkIsToInternet = 14;

  public static final int timeIsOk = 15;

  /**
   * Ids are dense and ordered by name, so adding a name shifts later numbers; refer to these
   * constants rather than their literal values.
   */
  public static final int vm = 16;
}
