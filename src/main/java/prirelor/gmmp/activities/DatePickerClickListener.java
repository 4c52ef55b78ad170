/*
 * The calendar is shared state: the dialog opens at its current date and each pick writes back
 * into it. Reopening the dialog therefore starts at the last picked day.
 */
package prirelor.gmmp.activities;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Opens a date picker at the rule's date and writes the picked date into the rule's value in the
 * given format.
 */
class DatePickerClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private final SmartEditorActivity act;
    private final Calendar calendar;
    private final EditText editText;
    private final DateFormat dateFormat;

    DatePickerClickListener(SmartEditorActivity act, Calendar calendar, EditText editText, DateFormat dateFormat) {
        this.act = act;
        this.calendar = calendar;
        this.editText = editText;
        this.dateFormat = dateFormat;
    }

    @Override
    public void onClick(View v) {
        // Calendar.MONTH is zero-based, and DatePickerDialog takes the same zero-based month, so
        // no shift is needed.
        new DatePickerDialog(act, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Hour and minute keep their earlier values. Picking 5 March arrives as month 2 and is
        // stored as March.
        calendar.set(year, month, dayOfMonth);
        // The rule keeps the formatted text, so how the date looks depends on the dateFormat the
        // editor passed in.
        editText.setText(dateFormat.format(calendar.getTime()));
    }
}
