package com.renrelix.time;

import java.util.Calendar;

/**
 * Implementation of the TimeSource class using Calendar API
 */
public class CalendarTimeSource extends TimeSource {
  /** Reference to the calendar object */
  Calendar calendar;

  /** Initialize calendar with current date */
  {
    // Captured once at construction, so getField reports that moment rather than the current time.
    calendar = Calendar.getInstance();
  }

  @Override
  public final int getField(final int field) {
    return this.calendar.get(field);
  }
}
