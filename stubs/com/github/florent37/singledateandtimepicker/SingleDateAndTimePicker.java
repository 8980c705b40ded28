// Stand-in for com.github.florent37's SingleDateAndTimePicker (not served here): a view that holds
// the picked date and shows it. selectDate does what turning its wheels does: it changes the date
// and tells the listeners. Written in Java because its callers' listeners differ in nullability.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final SimpleDateFormat displayFormat = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final TextView dateView;
    private Date date = new Date();

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        dateView = new TextView(context);
        addView(dateView);
        dateView.setText(displayFormat.format(date));
    }

    /** Sets the date shown without telling the listeners. */
    public void setDefaultDate(Date date) {
        if (date != null) {
            this.date = date;
            dateView.setText(displayFormat.format(date));
        }
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void selectDate(Calendar calendar) {
        date = calendar.getTime();
        String displayed = displayFormat.format(date);
        dateView.setText(displayed);
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, date);
        }
    }
}
