/*
 * Dialog that lists alternative booking solutions, each with a choose button, and hands the picked
 * one to the hosting activity. newInstance stores a copy of the list in the arguments, and
 * onCreate reads it back. onCreateView binds it to SolutionAdapter, whose choose callback returns
 * here through onChoose. The cancel button only dismisses.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.SolutionAdapter;
import com.landadex.pista.carsharing.activity.CreateBookingActivity;
import com.landadex.pista.carsharing.activity.callback.OnChooseListener;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Solution;

import java.util.ArrayList;
import java.util.List;

public class ChooseBookingDialogFragment extends DialogFragment implements
		OnChooseListener {

	private OnSolutionChosenListener listener;
	private List<Solution> solutions;

	/**
	 * The framework rebuilds the dialog through this constructor; the solutions come from the
	 * arguments that newInstance sets.
	 */
	public ChooseBookingDialogFragment() {
	}

	public static ChooseBookingDialogFragment newInstance(List<Solution> solutions) {
		ChooseBookingDialogFragment fragment = new ChooseBookingDialogFragment();
		Bundle args = new Bundle();
		// The list is copied into an ArrayList because Bundle.putSerializable needs a Serializable
		// value. The copy also keeps later changes to the caller's list out of the dialog.
		args.putSerializable("solutions", new ArrayList<Solution>(solutions));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments means the list is restored when the framework rebuilds the
		// dialog through the empty constructor.
		solutions = (List<Solution>) getArguments().getSerializable("solutions");
	}

	private ListView alternativesList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature must be requested before the dialog's content is set, which is why
		// this runs first in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View rootView = inflater.inflate(R.layout.fragment_dialog_choose_booking,
				container, false);
		alternativesList = (ListView) rootView
				.findViewById(R.id.list_alternative_car);

		SolutionAdapter alternativesAdapter = new SolutionAdapter(getActivity(),
				solutions, getResources().getString(R.string.label_choose));
		alternativesList.setAdapter(alternativesAdapter);
		// The adapter calls onChoose below when a row's choose control is tapped.
		alternativesAdapter.setChooseListener(this);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is usable here because onCreateView has already returned the root.
		getView().findViewById(R.id.btn_annulla).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	// Container Activity must implement this interface
	public interface OnSolutionChosenListener {
		public void onSolutionChosen(Solution solution);
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// The host must be a CreateBookingActivity. For any other activity the cast fails, the
			// error is logged and listener stays null.
			listener = (CreateBookingActivity) activity;
		} catch (ClassCastException e) {
			Logger.error("onAttach ChooseBookingDialog",
					"must implement OnBookingChoose");
		}

		super.onAttach(activity);
	}

	@Override
	public void onChoose(View v) {
		// v must be a direct child of the row, so its parent's position indexes solutions.
		int position = alternativesList
				.getPositionForView((View) v.getParent());
		Solution solution = solutions.get(position);
		listener.onSolutionChosen(solution);
	}

}
