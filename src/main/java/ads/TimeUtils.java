package ads;

import android.text.format.DateUtils;

import java.util.Calendar;

public class TimeUtils {

    public static CharSequence formatElapsedTime(long secs) {
        return DateUtils.formatElapsedTime(secs);
    }

    /*
        Current time shifted by the local time zone offset, in seconds
     */
    public static long currentTimeSeconds() {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();

        // The offset includes daylight saving at this instant. At UTC+2 it adds 7,200,000 ms, so
        // the result is 7,200 seconds ahead.
        long offset = calendar.getTimeZone().getOffset(currentTime);
        long localTime = currentTime + offset;

        return localTime / 1000;//convert to seconds
    }
}
