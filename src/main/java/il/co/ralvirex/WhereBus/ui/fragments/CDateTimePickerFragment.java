/*
 * A dialog lets the user pick a time of day and one of the next seven days, and reports the choice
 * or a cancel to a listener. onCreateDialog inflates the layout, fills the day wheel from
 * createDatesList, then setInitialValues sets both pickers from the start time. Approving builds a
 * Calendar of today plus the chosen day offset at the chosen hour and minute. m_bNotified, reset
 * on each dialog creation, keeps the listener from hearing more than one outcome per dialog, since
 * closing runs onDismiss after a cancel or an approve.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.fix.Timestamp;

import java.text.DateFormat;
import java.util.Calendar;

public class CDateTimePickerFragment extends DialogFragment {
    /**
     * Size of the day wheel: index 0 is today and index 6 is six days ahead.
     */
    private static final int MAX_DAY_AHEAD = 7;

    public TimePicker m_pTimePicker;
    public NumberPicker m_pDatePicker;

    private IClickListener m_pListener;
    private TextView m_pTitleTextBox;
    private String m_pTitle;
    private String[] m_pDates;
    private Timestamp m_pStartTime;
    /**
     * Set once the listener has been told an outcome, so later close callbacks stay silent.
     */
    private boolean m_bNotified;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is followed by onDismiss, and this flag stops that second call from repeating
        // onCancel.
        if (m_pListener != null && !m_bNotified) {
            m_pListener.onCancel();
        }
        m_bNotified = true;
    }

    /**
     * Runs on every close, not only on cancel. The listener gets onCancel only when neither the
     * approve button nor a cancel has already notified it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_pListener != null && !m_bNotified) {
            m_pListener.onCancel();
        }
        m_bNotified = true;
    }

    public interface IClickListener{
        void onTimeSelected(Calendar pTime);
        void onCancel();
    }

    /**
     * A fragment built with this constructor has a null listener, title and start time, so no
     * callbacks fire and the pickers start at the current time.
     */
    public CDateTimePickerFragment() {
    }

    public CDateTimePickerFragment(Timestamp pStartTime, String i_pTitle, IClickListener i_pListener) {
        m_pListener = i_pListener;
        m_pTitle = i_pTitle;
        m_pStartTime = pStartTime;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        m_bNotified = false;
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.date_time_picker_dialog, null);

        m_pTitleTextBox = dialogView.findViewById(R.id.dialog_title);
        m_pTitleTextBox.setText(m_pTitle);
        m_pTimePicker = dialogView.findViewById(R.id.time_picker);
        m_pDatePicker = dialogView.findViewById(R.id.date_picker);

        m_pTimePicker.setIs24HourView(true);
        m_pDates = createDatesList();
        m_pDatePicker.setDisplayedValues(m_pDates);
        // The minimum stays at its default of 0, so a picker value is also the index into
        // m_pDates.
        m_pDatePicker.setMaxValue(m_pDates.length - 1);
        m_pDatePicker.setEnabled(true);
        // Without wrapping, scrolling past six days ahead cannot jump back to today.
        m_pDatePicker.setWrapSelectorWheel(false);

        setInitialValues();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setView(dialogView)
                .setPositiveButton(R.string.approve_btn_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (m_pListener != null) {
                            // Starts from the current moment; adding the day offset rolls over
                            // months, so Jan 30 plus 3 gives Feb 2.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, m_pTimePicker.getCurrentHour());
                            calendar.set(Calendar.MINUTE, m_pTimePicker.getCurrentMinute());
                            calendar.add(Calendar.DAY_OF_WEEK, m_pDatePicker.getValue());
                            // Set before the callback so the onDismiss that follows does not also
                            // report a cancel.
                            m_bNotified = true;
                            m_pListener.onTimeSelected(calendar);
                        }
                    }
                })
                .setNegativeButton(R.string.disapprove_btn_label, new DialogInterface.OnClickListener() {
                    // Nothing here; the close that follows runs onDismiss, which reports onCancel.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.border_gold);

        return dialog;
    }

    private void setInitialValues() {
        // A missing start time means now, which selects today and the current hour and minute.
        if (m_pStartTime == null) {
            m_pStartTime = new Timestamp();
        }

        Calendar currentTime = Calendar.getInstance();
        Calendar startTimeInCalendar = Calendar.getInstance();
        startTimeInCalendar.setTimeInMillis(m_pStartTime.getTime());

        // Number of days from today to the start day, wrapped within one week
        int diff = (startTimeInCalendar.get(Calendar.DAY_OF_WEEK) - currentTime.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // Only the weekday counts: a Monday start seen on a Saturday gives (2 - 7 + 7) % 7 = 2.
        m_pDatePicker.setValue(diff);

        m_pTimePicker.setCurrentHour(startTimeInCalendar.get(Calendar.HOUR_OF_DAY));
        m_pTimePicker.setCurrentMinute(startTimeInCalendar.get(Calendar.MINUTE));
    }

    private String[] createDatesList() {
        String res[] = new String[MAX_DAY_AHEAD];
        DateFormat dateFormat = DateFormat.getDateInstance();

        // The first two entries are fixed labels; only later days show a weekday and date.
        res[0] = getResources().getString(R.string.today);
        res[1] = getResources().getString(R.string.tomorrow);

        for (int i = 2; i < MAX_DAY_AHEAD; i++){
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_WEEK, i);
            // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 gives a zero-based weekday
            // index.
            res[i] = CGeneralUtils.getDayOfWeekShortName(calendar.get(Calendar.DAY_OF_WEEK)-1) + " " + dateFormat.format(calendar.getTime());
        }
        return res;
    }
}
