package com.renrelix.time;

/**
 * Abstract base class to retrieve system time information.
 * <p>
 * Factory method to create an instance of the available implementation.
 */
public abstract class TimeSource {
  /** Factory method to create an implementation instance */
  public static TimeSource create() {
    // Always returns a Calendar-backed source; callers see only the abstract type.
    return new CalendarTimeSource();
  }

  /** Returns the value of the given Calendar field */
  public abstract int getField(int field);

}
