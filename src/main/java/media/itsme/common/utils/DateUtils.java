/*
 * Date helpers: format the current time with a caller-given pattern in the default locale, and
 * split the gap between two dates into days, hours, minutes and seconds.
 */
package media.itsme.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间日期工具类
 */
public class DateUtils {

    /**
     * 格式化时间
     *
     * @param formatStr 例如: yyyy_mm_dd hh:mm:ss,  注意：大写MM代表月,小写mm代表分钟!!!!
     */
    public static String formatCurrentTime(String formatStr) {
        String time = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat(formatStr, Locale.getDefault());//设置日期格式
            time = df.format(new Date());
            return time;
        } catch (Exception e) {
            // An invalid pattern makes the SimpleDateFormat constructor throw; the empty string is
            // returned instead.
            return "";
        }
    }

    /**
     * Returns {days, hours, minutes, seconds} as strings, each part holding only what the larger
     * units leave over. For example, a gap of 90061000 ms gives 1 day, 25−24 = 1 hour,
     * 1501−1440−60 = 1 minute and 90061−86400−3600−60 = 1 second, so the result is
     * {"1","1","1","1"}. If mEnd is before mBegin, the parts come out zero or negative.
     */
    public static String[] getTimeDifference(Date mBegin, Date mEnd) {
        String[] diff = new String[4];
        // 获得两个时间的毫秒时间差异
        long diffTime = mEnd.getTime() - mBegin.getTime();
        long day = diffTime / (24 * 60 * 60 * 1000);
        long hour = diffTime / (60 * 60 * 1000) - day * 24;
        long min = diffTime / (60 * 1000) - day * 24 * 60 - hour * 60;
        long second = diffTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
        diff[0] = day + "";
        diff[1] = hour + "";
        diff[2] = min + "";
        diff[3] = second + "";
        return diff;
    }
}
