/*
 * Builds a Feedback either from a single total or from the five rating bars on the given
 * activity's screen.
 */
package com.landadex.pista.carsharing;

import android.app.Activity;
import android.widget.RatingBar;

import com.targatelematics.whitelabel.carsharing.R;

public final class FeedbackFactory {

	public static Feedback createFeedback(Activity activity, int total) {
		Feedback feedback = new Feedback();

		// A positive total zeroes the detailed ratings, and Feedback.toJson then sends only the
		// total.
		if (total > 0) {
			feedback.setEaseOfUse(0);
			feedback.setVehicleCleanliness(0);
			feedback.setVehicleAvailability(0);
			feedback.setSearchability(0);
			feedback.setServiceEvaluation(0);
			feedback.setTotal(total);
		} else {
			// Each rating is the bar's integer progress. The activity must contain all five bars,
			// or the call fails on a null view.
			feedback.setEaseOfUse(((RatingBar)activity.findViewById(R.id.rating_bar_easy_of_use)).getProgress());
			feedback.setVehicleCleanliness(((RatingBar)activity.findViewById(R.id.rating_bar_car_cleanliness)).getProgress());
			feedback.setVehicleAvailability(((RatingBar)activity.findViewById(R.id.rating_bar_car_availability)).getProgress());
			feedback.setSearchability(((RatingBar)activity.findViewById(R.id.rating_bar_car_findability)).getProgress());
			feedback.setServiceEvaluation(((RatingBar)activity.findViewById(R.id.rating_bar_overall_satisfaction)).getProgress());
			// A total of 0 makes Feedback.toJson take the detailed branch.
			feedback.setTotal(0);
		}

		return feedback;
	}

}
