package com.rallatix.datefordate.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {
    private Context mContext;
    /**
     * This is static so getCallerPickerViewId works without an instance. The most recently
     * constructed picker sets it.
     */
    private static int viewId;
    private DatePickerDialog.OnDateSetListener mOnDateSetListener;
    private Date mInitialDate;

    /**
     * The framework recreates the picker through this constructor; onCreateDialog then takes its
     * date from the arguments and its listener from the fragment that shows it.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(Context context, int id, DatePickerDialog.OnDateSetListener onDateSetListener, Date oldDate) {
        mContext = context;
        viewId = id;
        mOnDateSetListener = onDateSetListener;
        mInitialDate = oldDate;
        Bundle args = new Bundle();
        args.putSerializable("initial_date", oldDate);
        setArguments(args);
    }

    public static int getCallerPickerViewId() {
        return viewId;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mContext == null) {
            // Recreated by the framework.
            mContext = getActivity();
            mOnDateSetListener = (DatePickerDialog.OnDateSetListener) getParentFragment();
            mInitialDate = (Date) getArguments().getSerializable("initial_date");
        }
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // A null initial date leaves the calendar on today.
        if (mInitialDate != null) {
            c.setTime(mInitialDate);
        }
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (March is 2), which DatePickerDialog also expects.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(mContext, mOnDateSetListener, year, month, day);
    }
}
