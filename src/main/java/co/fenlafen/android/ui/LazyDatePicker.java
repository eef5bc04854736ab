/*
 * Holds a nullable date, shows it in the medium date format, and opens a date picker when tapped.
 * A pick goes through setDate, so the change listener runs before the pick listener. A call to
 * setDate from code runs only the change listener.
 */
package co.fenlafen.android.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import org.joda.time.DateTime;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

/** A date field: shows the date, and a tap opens a date picker. */
public class LazyDatePicker extends AppCompatTextView {

    public interface OnDateTimePickListener {
        /** The user picked this day (at midnight) */
        void onDateTimePick(DateTime datePicked);
    }

    public interface OnDateChangeListener {
        /** The date changed, by a pick or setDate */
        void onDateChange(@Nullable Date next);
    }

    private Date date;
    private OnDateTimePickListener pickListener;
    private OnDateChangeListener changeListener;

    public LazyDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showPicker());
    }

    private void showPicker() {
        // With no date set yet, the picker opens twenty years back from today.
        DateTime shown = date != null ? new DateTime(date) : DateTime.now().minusYears(20);
        new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            // The picker counts months from 0 and Joda from 1, hence +1 here and -1 when opening;
            // the time is midnight in the default zone.
            DateTime picked = new DateTime(year, month + 1, dayOfMonth, 0, 0);
            setDate(picked.toDate());
            if (pickListener != null) {
                pickListener.onDateTimePick(picked);
            }
        }, shown.getYear(), shown.getMonthOfYear() - 1, shown.getDayOfMonth()).show();
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    public void setDate(@Nullable Date date) {
        // Only a real change notifies: picking the day that is already set skips the change
        // listener but still reaches the pick listener.
        boolean changed = !Objects.equals(this.date, date);
        this.date = date;
        setText(date == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        if (changed && changeListener != null) {
            changeListener.onDateChange(date);
        }
    }

    public void setOnDateTimePickListener(OnDateTimePickListener listener) {
        pickListener = listener;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        changeListener = listener;
    }
}
