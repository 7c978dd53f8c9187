package com.priratra.utils.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {
    private String todayDate;
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Calendar calendar;


    public TimeFormatter(){
        todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        calendar = Calendar.getInstance();
    }
    /**
     * Converts a 24-hour time string (HH:mm:ss) to 12-hour format with AM and PM
     * @param time Server selected time
     * @return time in 12-hour format (hh:mm) followed by AM or PM
     */
    public String formatTime12Hour(String time)
    {
        // get the value of hours value from string
        int hours = Integer.parseInt(time.substring(0, 2));
        String am = "AM";
        String timeModifiedHours;
        // change time to be 12:00 not 24
        if(hours == 12) {
            am = "PM";
            timeModifiedHours = time.replace(time.substring(0, 2), "12");
        }
        else if(hours >= 12) {
            am = "PM";
            // Converts afternoon hours, for example 18 to 6, and pads them back to two digits
            // below.
            int pmHour = (hours - 12);
            if (pmHour < 10)
                timeModifiedHours = "0" + (pmHour) + time.substring(2);
            else
                timeModifiedHours = "" + (pmHour) + time.substring(2);
        }else if(hours == 0)
            // midnight hour is 12 AM
            timeModifiedHours = "12" + time.substring(2);
        else
            // there for AM
            timeModifiedHours = time;
        // just remove seconds and then add AM PM
        return timeModifiedHours.substring(0,5)+" "+am;
    }
}
