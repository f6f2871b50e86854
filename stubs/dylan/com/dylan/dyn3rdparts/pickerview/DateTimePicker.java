// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): a date picker of three wheels (year, month, day).
package com.dylan.dyn3rdparts.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePicker extends LinearLayout {
    private final PickerView year, month, day;
    private final int firstYear;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        firstYear = thisYear - 100;
        year = addWheel(numbers(firstYear, thisYear), "年");
        month = addWheel(numbers(1, 12), "月");
        day = addWheel(numbers(1, 31), "日");
        PickerView.OnValueChangedListener fixDays = new PickerView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int index, Object object) {
                fitDays(day.getCurrentItem());
            }
        };
        year.setOnValueChangedListener(fixDays);
        month.setOnValueChangedListener(fixDays);
        setDate(Calendar.getInstance());
    }

    private PickerView addWheel(List<Integer> items, String postfix) {
        PickerView wheel = new PickerView(getContext());
        wheel.setDataList(items);
        wheel.setPostfix(postfix);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private static List<Integer> numbers(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(i);
        return list;
    }

    /** Gives the day wheel as many days as the chosen month has, keeping the chosen day where it fits. */
    private void fitDays(int dayIndex) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(firstYear + year.getCurrentItem(), month.getCurrentItem(), 1);
        day.setDataList(numbers(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        day.setCurrentItem(dayIndex);
    }

    /** The chosen day at midnight. */
    public Calendar getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(firstYear + year.getCurrentItem(), month.getCurrentItem(), day.getCurrentItem() + 1);
        return c;
    }

    public void setDate(Calendar date) {
        year.setCurrentItem(date.get(Calendar.YEAR) - firstYear);
        month.setCurrentItem(date.get(Calendar.MONTH));
        fitDays(date.get(Calendar.DAY_OF_MONTH) - 1);
    }

    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        if (date != null) c.setTime(date);
        setDate(c);
    }
}
