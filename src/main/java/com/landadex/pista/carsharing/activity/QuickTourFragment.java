/*
 * Shows one step of the quick tour. newInstance stores a position in the arguments bundle, and
 * onCreateView reads it back to fill in that step's image, title and HTML tip.
 */
package com.landadex.pista.carsharing.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;

public class QuickTourFragment extends Fragment{

	/**
	 * Array order defines the tour: index i here must match index i of the quick_tour_titles and
	 * quick_tour_tips arrays.
	 */
	private Integer[] tutorialImages = {R.drawable.tutorial_screen_step01,
					   R.drawable.tutorial_screen_step02,
					   R.drawable.tutorial_screen_step03,
					   R.drawable.tutorial_screen_step04,
					   R.drawable.tutorial_screen_step05,
					   R.drawable.tutorial_screen_step06
	};
	
	public static final QuickTourFragment newInstance(int position)
	{
		QuickTourFragment f = new QuickTourFragment();
		// Storing the position in the arguments rather than a constructor lets it survive the
		// system recreating the fragment.
		Bundle bundle = new Bundle(1);
		bundle.putInt("POSITION", position);
		f.setArguments(bundle);
		return f;
	}
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	  {
		  ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_quick_tour, container, false);
			int position = getArguments().getInt("POSITION");
			
			// Positions 0 to 5 pick the image, title and tip at the same index, so both string
			// arrays need at least six entries. Position 6 and beyond leave the page empty.
			if(position < tutorialImages.length)
			{
				ImageView scrollingImage = (ImageView) rootView.findViewById(R.id.qkScrollingImage);
				scrollingImage.setImageResource(tutorialImages[position]);
				TextView titleText = (TextView) rootView.findViewById(R.id.qkTitleText);
				titleText.setText(getResources().getStringArray(R.array.quick_tour_titles)[position]);
				
				TextView tipText = (TextView) rootView.findViewById(R.id.qkTipText);
				
				// The tip resource is parsed as HTML, so any markup in it renders as styled text.
				tipText.setText(Html.fromHtml(getResources().getStringArray(R.array.quick_tour_tips)[position]), TextView.BufferType.SPANNABLE);
			}

			return rootView;  
	  }
	  
}
