/*
 * Shows a dialog that either saves a trip plan under a name the user types, or, in remove mode,
 * shows the stored title read-only and offers to remove the favorite. The constructor keeps the
 * mode flag, a new CTripPlanParams built from the caller's params, and the listener. onCreate
 * drops an instance that the framework re-created without params. onCreateDialog builds the view
 * and buttons, and its show listener colors the buttons and keeps confirm enabled only while the
 * trimmed name is non-empty. Results leave only through ISaveListener.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;

import java.util.Date;
import java.util.Locale;

public class CSaveFavoriteTripDialogFragment extends DialogFragment {


	/**
	 * Null only on the no-argument constructor path, which onCreate checks before onCreateDialog
	 * dereferences it.
	 */
	private CTripPlanParams m_pParams;
	private CheckBox m_pSaveToCalendar;
	private CheckBox m_pSaveAsFavorite;
	private EditText m_pPlanName;
	private ISaveListener m_pListener;
	private TextView m_pTitle;
	/**
	 * True selects remove mode; m_bWithRemove is set from it in onCreateDialog and controls the
	 * neutral button and its coloring.
	 */
	private boolean m_bDeleteOnly;
	private boolean m_bWithRemove;
	private AlertDialog m_pDialog;

	public CSaveFavoriteTripDialogFragment(CTripPlanParams pParams, boolean _deleteOnly, ISaveListener callback) {
		m_bDeleteOnly = _deleteOnly;
		m_pParams = new CTripPlanParams(pParams);
		m_pListener = callback;
	}

	/**
	 * Used by the framework when it re-creates the dialog. With no trip to save, it is removed
	 * without being shown.
	 */
	public CSaveFavoriteTripDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A re-created instance has no params or listener, and the from/to labels below would
		// dereference m_pParams, so showing is turned off and the fragment dismissed.
		if (m_pParams == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
        // Use the Builder class for convenient dialog construction
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        // Get the layout inflater
		 LayoutInflater inflater = requireActivity().getLayoutInflater();
		 // Inflate and set the layout for the dialog
		 // Pass null as the parent view because its going in the dialog layout
		 View dView = inflater.inflate(R.layout.save_favorite_dialog, null);

		 TextView tvFromText = (TextView) dView.findViewById(R.id.save_favorite_dialog_from_text);
		 tvFromText.setText(String.format(Locale.US, getString(R.string.fav_trip_plan_from_label), m_pParams.getNameFrom()));
		 TextView tvToText = (TextView) dView.findViewById(R.id.save_favorite_dialog_to_text);
		 tvToText.setText(String.format(Locale.US, getString(R.string.fav_trip_plan_to_label), m_pParams.getNameTo()));
		 m_pSaveToCalendar = (CheckBox) dView.findViewById(R.id.save_trip_plan_to_calendar);
		 m_pSaveToCalendar.setChecked(false);
		 m_pTitle = (TextView) dView.findViewById(R.id.dialog_title);
		 m_pSaveAsFavorite = (CheckBox) dView.findViewById(R.id.save_trip_plan_to_favorites);
		 m_pSaveAsFavorite.setChecked(true);
		 m_pPlanName = (EditText) dView.findViewById(R.id.save_favorite_dialog_edittext);
		 if (m_bDeleteOnly) { // Remove Mode
			 m_bWithRemove = true;
			 m_pTitle.setText(R.string.remove_fav_trip_plan);
			 m_pSaveToCalendar.setVisibility(View.GONE);
			 m_pSaveAsFavorite.setVisibility(View.GONE);
			 // With a null title the field keeps its inflated text; disabling it also makes the
			 // show listener skip focus and keyboard.
			 if (this.m_pParams.getTripPlanTitle() != null) {
				 m_pPlanName.setText(this.m_pParams.getTripPlanTitle());
			 }
			 m_pPlanName.setEnabled(false);
		 } else { // Save mode
			 m_pPlanName.setEnabled(true);
			 m_pTitle.setText(R.string.save_favorite_trip);
			 // The calendar option is offered only when the trip starts more than 10*60*1000 =
			 // 600000 ms (10 minutes) from now. A start 5 minutes ahead hides both boxes, leaving
			 // favorite checked and calendar unchecked, so confirm saves as a favorite only.
			 if (m_pParams.getStartTime().getTime() > new Date().getTime()+10*60*1000) {
				 m_pSaveToCalendar.setVisibility(View.VISIBLE);
			 } else {
				 m_pSaveToCalendar.setVisibility(View.GONE);
				 m_pSaveAsFavorite.setVisibility(View.GONE);
				 m_pSaveAsFavorite.setChecked(true);
			 }
		 }
		 builder.setView(dView);

		 // Add action buttons
		 if (!m_bDeleteOnly) {
			 builder.setPositiveButton(R.string.confirm_btn_label, new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int id) {
					 // Repeats the enable rule as a guard. A blank or whitespace-only name sends
					 // nothing, and "  Home " is passed as "Home".
					 if ((m_pPlanName.getText().toString().trim().length() > 0) && (m_pListener != null)) {
						 m_pListener.onSaveTripPlan(m_pParams,
								 m_pPlanName.getText().toString().trim(),
								 m_pSaveAsFavorite.isChecked(),
								 m_pSaveToCalendar.isChecked());
					 }

				 }
			 });
		 }
		 builder.setNegativeButton(R.string.cancel_btn_label, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 // User cancelled the dialog
			 }
		 });
		 // m_bWithRemove is true only in remove mode, so the removal button appears only there.
		 if (m_bWithRemove) {
			 builder.setNeutralButton(getString(R.string.remove_from_favorites),  new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 if (m_pListener != null) {
						 m_pListener.onDeleteFavorite(m_pParams);
					 }
				 }
			 });
		 }

	        // Create the AlertDialog object and return it
		 AlertDialog pDialog = builder.create();
		 pDialog.getWindow().setBackgroundDrawableResource(R.drawable.border_gold);
		 // The dialog's buttons exist only once it is shown, so coloring, initial enabling and the
		 // text watcher are set up here rather than on the builder.
		 pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			 @Override
			 public void onShow(DialogInterface dialog) {
				 if (m_bWithRemove) {
					 pDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.light_red));
				 }
				 pDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.sea_blue));
				 if (!m_bDeleteOnly) {
					 pDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.sea_blue));
					 // Sets the initial state: an empty name leaves confirm disabled until the
					 // watcher sees a non-blank character.
					 if (m_pPlanName.getText().toString().trim().length() > 0) {
						 pDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

					 } else {
						 pDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					 }
					 // Re-checks the trimmed text on every edit, so typing only spaces keeps
					 // confirm disabled.
					 m_pPlanName.addTextChangedListener(new TextWatcher() {
						 @Override
						 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						 }

						 @Override
						 public void onTextChanged(CharSequence s, int start, int before, int count) {
							 if (m_pPlanName.getText().toString().trim().length() > 0) {
								 pDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							 } else {
								 pDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							 }
						 }

						 @Override
						 public void afterTextChanged(Editable s) {

						 }
					 });
				 }

				 // Only save mode leaves the name enabled, so the keyboard opens only there, and
				 // only if focus was granted.
				 if (m_pPlanName.isEnabled()) {
					 if (m_pPlanName.requestFocus()) {
						 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						 imm.showSoftInput(m_pPlanName, InputMethodManager.SHOW_IMPLICIT);
					 }
				 }
			 }
		 });
		 m_pDialog = pDialog;
		 return pDialog;
    }

	/**
	 * onSaveTripPlan receives the dialog's params, a trimmed non-empty title and both checkbox
	 * states; onDeleteFavorite is reachable only from remove mode.
	 */
	public interface ISaveListener {
		void onSaveTripPlan(CTripPlanParams params, String tripPlanTitle, boolean saveAsFavorite, boolean saveToCalendar );
		void onDeleteFavorite(CTripPlanParams params);

	}
}
