/*
 * Bundles eight public, mutable String fields set once through the constructor; its parameter
 * order puts occurrence between startDate and endDate, and nothing here parses dates, recurrence
 * or reminders.
 */
package com.galvovik.advantage.models;

//This is a model class for a calendar event handed to the native calendar
public class CalendarEvent {

    public String title;
    public String description;
    public String startDate;
    public String occurrence;
    public String endDate;
    public String reminder;
    public String location;
    public String timeZone;

    public CalendarEvent(String title, String description, String startDate, String occurrence,
                         String endDate, String reminder, String location, String timeZone) {
        this.title = title;
        this.description = description;
        this.startDate = startDate;
        this.occurrence = occurrence;
        this.endDate = endDate;
        this.reminder = reminder;
        this.location = location;
        this.timeZone = timeZone;
    }
}
