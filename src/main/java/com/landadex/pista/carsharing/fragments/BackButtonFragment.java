/*
 * Shows a single button, built from the pick-up button layout, with a back icon on its left and
 * the back label from resources. Tapping it finishes the hosting activity.
 */
package com.landadex.pista.carsharing.fragments;

import android.support.v4.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.targatelematics.whitelabel.carsharing.R;

public class BackButtonFragment extends Fragment implements OnClickListener {

	
	private Button backButton;
	private String label;
	
	public static BackButtonFragment newInstance(String buttonLabel) {
		return new BackButtonFragment(buttonLabel);
	}
	
	public BackButtonFragment() {
	}
	
	public BackButtonFragment(String label) {
		this.label = label;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_pick_up_button, container, false);
		backButton = (Button) rootView.findViewById(R.id.pickUpButton);

		// The icon goes in the left compound slot at its intrinsic size, so the layout does not
		// need to give it bounds.
		Drawable img = getResources().getDrawable(R.drawable.back_cerchio);
		backButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		
		backButton.setText(getResources().getString(R.string.button_back));
		
		backButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// This closes the whole hosting activity. It does not pop a fragment back stack.
		getActivity().finish();
	}
}
