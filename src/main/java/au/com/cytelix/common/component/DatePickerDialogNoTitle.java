/*
 * Keeps a caller-set title on a date dialog by replacing the parent's date-change handling.
 */
package au.com.cytelix.common.component;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePickerDialog that does not put the picked date into its title, so the title the caller
 * sets (e.g. "birthday") stays while the date changes.
 */
public class DatePickerDialogNoTitle extends DatePickerDialog {

	public DatePickerDialogNoTitle(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Does not call super, so the parent's handling is skipped: only the picker is re-initialised
	 * with the new date, with this dialog still its listener.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		view.init(year, month, day, this);
	}
}
