// Stand-in for the com.dylan common library (not served by any registry): date arithmetic.
package com.dylan.common.data;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /** Whole years from the birthday to now; 0 for a null or future birthday. */
    public static int getAgeByBirthday(Date birthday) {
        if (birthday == null) return 0;
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        if (birth.after(now)) return 0;
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
