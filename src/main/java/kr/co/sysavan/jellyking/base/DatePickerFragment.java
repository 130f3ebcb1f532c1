package kr.co.sysavan.jellyking.base;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Reports how many days before now the picked date lies.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public String title;
    public String message;

    @FunctionalInterface
    public interface DatePickerFragmentListener {
        void onDatePickerDateSet(long days);
    }
    public DatePickerFragmentListener listener;

    /**
     * Used by the framework to rebuild the picker after the process is restored; such a picker
     * has no listener.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerFragmentListener l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dlg = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
        // Title and message must be set before the dialog is created. Later changes do not reach
        // an open dialog.
        dlg.setTitle(this.title);
        dlg.setMessage(this.message);
        return dlg;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        Calendar c = (Calendar) today.clone();
        // c keeps today's time of day and changes only the date, so diff is a whole number of
        // days, less any daylight-saving shift between the two dates.
        c.set(year, month, day);

        long diff = today.getTimeInMillis() - c.getTimeInMillis();
        // toDays truncates toward zero. A date in the future gives a negative count.
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (listener != null)
            listener.onDatePickerDateSet(days);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }
}
