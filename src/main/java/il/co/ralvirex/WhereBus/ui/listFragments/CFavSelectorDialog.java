/*
 * Shows a multi-choice dialog for choosing favorites and reports the user's choices to a delegate.
 * The caller passes titles, an optional comment, an optional extra checkbox with its start state,
 * the item labels with a checked-state array, and whether a remove button is wanted.
 * onCreateDialog fills a custom title view with these texts and then calls createDialog, which
 * builds the list and the buttons; item toggles, cancel, approve and remove each go to the
 * delegate when one is set. The texts and states are saved to the Bundle and restored in onCreate
 * when the framework re-creates the dialog. The delegate is not saved, so a re-created dialog has
 * none and its buttons only close it.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import il.co.ralvirex.WhereBus.R;

public class CFavSelectorDialog extends DialogFragment {

    /**
     * Receives every user action; each call is guarded against null, since a re-created dialog has
     * no delegate.
     */
    private selectedItemsDelegate m_pDelegate;

    private String  m_pTitle1;
    private String  m_pTitle2;
    private String  m_pComment;
    private String  m_pExtraChecBoxText;
    private boolean m_bCheckExtra;
    private boolean m_bWithRemove;

    private View          m_pView;
    private CheckBox      m_pExtraCheckBox;

    /**
     * The caller's own array is stored; AlertDialog updates it in place as items are toggled, so
     * approve reports the current choices and the caller's array changes as well.
     */
    private boolean[] m_pCheckedItems;
    /**
     * One label per entry; must match m_pCheckedItems in length, because AlertDialog reads both
     * arrays by index.
     */
    String[] m_pListItems;

    /**
     * Create a new multi-choice favorites dialog with the given titles, items and delegate.
     */
    public CFavSelectorDialog(String title1, String title2, String iComment, boolean bCheckExtra, String iExtraCheckBoxText, boolean bWithRemove, String[] listItems, boolean[] checkedItems, selectedItemsDelegate delegate) {
        setDialogParams(title1, title2, iComment, bCheckExtra, iExtraCheckBoxText, bWithRemove, listItems, checkedItems, delegate);
    }

    /**
     * Used by the framework when it re-creates the fragment. The parameters are restored in onCreate.
     */
    public CFavSelectorDialog() {
    }

    protected void setDialogParams(String title1, String title2, String iComment, boolean bCheckExtra, String iExtraCheckBoxText, boolean bWithRemove, String[] listItems, boolean[] checkedItems, selectedItemsDelegate delegate) {
        m_pDelegate = delegate;
        m_pTitle1   = title1;
        m_pTitle2   = title2;
        m_pComment  = iComment;
        m_pExtraChecBoxText = iExtraCheckBoxText;
        m_pListItems = listItems;
        m_pCheckedItems = checkedItems;
        m_bCheckExtra = bCheckExtra;
        m_bWithRemove = bWithRemove;
    }

    /**
     * Depends on onCreateDialog having already set m_pView as the custom title and
     * m_pExtraCheckBox, which approve reads; when there is no extra text that box is hidden and
     * unchecked, so approve passes false.
     */
    protected AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        // Set the dialog title
        builder.setCustomTitle(m_pView);
        builder.setMultiChoiceItems(
                m_pListItems,
                m_pCheckedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which, boolean isChecked) {
                        if (m_pDelegate != null)
                            m_pDelegate.onItemChecked(which, isChecked);
                    }
                });

        builder.setNegativeButton(R.string.disapprove_btn_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (m_pDelegate != null)
                    m_pDelegate.onDialogCanceled();
            }
        })
        .setPositiveButton(R.string.approve_btn_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (m_pDelegate != null)
                    m_pDelegate.onSelectionCompleted(m_pCheckedItems, m_pExtraCheckBox.isChecked());
            }
        });

        // The remove button is only added when the caller asked for it.
        if (m_bWithRemove) {
            builder.setNeutralButton(R.string.remove_from_favorites, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (m_pDelegate != null)
                        m_pDelegate.onDelete();
                }
            });
        }

        final AlertDialog pDialog = builder.create();

        // Buttons are styled in onShow because AlertDialog creates them when the dialog is shown,
        // and getButton returns null before then.
        pDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                if (m_bWithRemove) {
                    Button b = pDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setTextColor(getResources().getColor(R.color.light_red));
                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }

                Button b = pDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setTextColor(getResources().getColor(R.color.sea_blue));
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                b = pDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.sea_blue));
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        });

        return pDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values are restored only when the list items are still null, as after the framework's
        // no-argument constructor, so parameters already set through setDialogParams are not
        // overwritten.
        if (savedInstanceState != null && m_pListItems == null) {
            m_pTitle1 = savedInstanceState.getString("fav_title1");
            m_pTitle2 = savedInstanceState.getString("fav_title2");
            m_pComment = savedInstanceState.getString("fav_comment");
            m_pExtraChecBoxText = savedInstanceState.getString("fav_extra_text");
            m_bCheckExtra = savedInstanceState.getBoolean("fav_check_extra");
            m_bWithRemove = savedInstanceState.getBoolean("fav_with_remove");
            m_pListItems = savedInstanceState.getStringArray("fav_list_items");
            m_pCheckedItems = savedInstanceState.getBooleanArray("fav_checked_items");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fav_title1", m_pTitle1);
        outState.putString("fav_title2", m_pTitle2);
        outState.putString("fav_comment", m_pComment);
        outState.putString("fav_extra_text", m_pExtraChecBoxText);
        // Saves the checkbox's current state while the view exists, otherwise the start flag, so a
        // re-created dialog opens with the user's last choice.
        outState.putBoolean("fav_check_extra", m_pExtraCheckBox != null ? m_pExtraCheckBox.isChecked() : m_bCheckExtra);
        outState.putBoolean("fav_with_remove", m_bWithRemove);
        outState.putStringArray("fav_list_items", m_pListItems);
        outState.putBooleanArray("fav_checked_items", m_pCheckedItems);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflated with no parent because the view becomes the dialog's custom title.
        m_pView = inflater.inflate(R.layout.dialog_layout, null);

        TextView dialogTextView1 = m_pView.findViewById(R.id.dialog_title);
        TextView dialogTextView2 = m_pView.findViewById(R.id.dialog_second_title);

        dialogTextView1.setText(m_pTitle1);
        dialogTextView2.setText(m_pTitle2);

        TextView dialogTextViewComment = m_pView.findViewById(R.id.dialog_comment);

        // A null comment hides its line, so the title area shrinks to the two titles.
        if (m_pComment != null) {
            dialogTextViewComment.setText(m_pComment);
            dialogTextViewComment.setVisibility(View.VISIBLE);
        } else
            dialogTextViewComment.setVisibility(View.GONE);

        m_pExtraCheckBox = m_pView.findViewById(R.id.dialog_extra_checkbox);

        // With no extra text the checkbox is hidden and forced unchecked, so approve reports false
        // for it.
        if (m_pExtraChecBoxText != null) {
            m_pExtraCheckBox.setText(m_pExtraChecBoxText);
            m_pExtraCheckBox.setChecked(m_bCheckExtra);
            m_pExtraCheckBox.setVisibility(View.VISIBLE);
        } else {
            m_pExtraCheckBox.setVisibility(View.GONE);
            m_pExtraCheckBox.setChecked(false);
        }

        AlertDialog d = createDialog();

        d.getWindow().setBackgroundDrawableResource(R.drawable.border_gold);

        return d;
    }

    @Override
    public boolean getShowsDialog() {
        return super.getShowsDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initialize() {

    }

    /**
     * onItemChecked fires on each toggle with the item index and its new state,
     * onSelectionCompleted on approve with the checked array and the extra checkbox,
     * onDialogCanceled on the negative button, and onDelete on the remove button.
     */
    public interface selectedItemsDelegate {
        void onItemChecked(int which, boolean bChecked);
        void onSelectionCompleted(boolean[] selected, boolean bExtra);
        void onDialogCanceled();
        void onDelete();
    }
}
