/*
 * Builds alert dialogs in the app's style: a custom title view, a centered HTML message, recolored
 * dividers, and buttons with icons. The title and message setters record the text. create() builds
 * the dialog, installs the custom title and makes the dialog non-cancelable. An on-show listener
 * does the remaining styling, since the buttons and framework views exist only once the dialog is
 * shown. Icon and width options are read inside that listener, so they take effect when set before
 * the dialog is shown.
 */
package com.landadex.pista.carsharing;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;

public class StyledAlertBuilder extends Builder {

	/**
	 * Copies of the title and message, kept because the base builder offers no way to read them
	 * back.
	 */
	private String title;

	private String message;

	/**
	 * -1 means no custom icon, in which case the default icon is used.
	 */
	private int positiveIconRes = -1;

	private int negativeIconRes = -1;

	private int neutralIconRes = -1;
	
	/**
	 * Changes only the positive button's padding.
	 */
	private Boolean wideButtons = false;

	public StyledAlertBuilder(Context context) {
		super(context, R.style.Theme_Expo_Dialog_Alert);
	}

	@Override
	public AlertDialog create() {
		final AlertDialog dialog = super.create();
		// The back key cannot dismiss the dialog, and the setCanceledOnTouchOutside call below
		// stops outside taps too.
		dialog.setCancelable(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				
				// Framework divider views are found by resource name in the android package. Each
				// view found is recolored, and a missing one is skipped.
				int titleDividerId = getContext().getResources().getIdentifier("titleDivider", "id", "android");
				View titleDividerView = dialog.findViewById(titleDividerId);
				if(titleDividerView != null){
					titleDividerView.setBackgroundColor(getContext().getResources().getColor(R.color.whiteBackground));
				}
				int topLineId = getContext().getResources().getIdentifier("titleDividerTop", "id", "android");
				View topLineView = dialog.findViewById(topLineId);
				if(topLineView != null){
					topLineView.setBackgroundColor(getContext().getResources().getColor(R.color.whiteBackground));
				}
				int bottomLineId = getContext().getResources().getIdentifier("titleDividerBottom", "id", "android");
				View bottomLineView = dialog.findViewById(bottomLineId);
				if(bottomLineView != null){
					bottomLineView.setBackgroundColor(getContext().getResources().getColor(R.color.whiteBackground));
				}
				// The dimension in pixels is converted back to dp and then applied as sp. For
				// example, 32 px at density 2 gives 16, set as 16 sp.
				int textSizeInDp = (int) (getContext().getResources().getDimension(R.dimen.text_size_base) / getContext().getResources().getDisplayMetrics().density);

				// POSITIVE BUTTON

				Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				Drawable positiveIcon = getContext().getResources().getDrawable(R.drawable.check);
				// An icon from setButtonIcons replaces the default check icon, which is drawn left
				// of the text.
				positiveButton.setCompoundDrawablesWithIntrinsicBounds(positiveIconRes != -1 ? getContext().getResources().getDrawable(positiveIconRes) : positiveIcon, null, null, null);
				
				if(wideButtons){
					// Wide mode moves the icon 180 px in from the left edge instead of 50. A
					// negative drawable padding (-180 or -30) narrows the gap between icon and
					// text.
					positiveButton.setCompoundDrawablePadding(-180);
					positiveButton.setPadding(180, 0, 0, 0); 
				}
				else{
					positiveButton.setCompoundDrawablePadding(-30);
					positiveButton.setPadding(50, 0, 0, 0); 
				}
				

				if (positiveButton != null) {
					
					positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
					positiveButton.setAllCaps(true);

					positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInDp);
					// Only the positive button gets bold text and the main-color background.
					positiveButton.setBackgroundColor(getContext().getResources().getColor(R.color.main_color));
					positiveButton.setTextColor(getContext().getResources().getColor(R.color.whiteText));
				}

				// NEGATIVE BUTTON

				Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				Drawable negativeIcon = getContext().getResources().getDrawable(R.drawable.close_color_dialog);
				negativeButton.setCompoundDrawablePadding(-30);
				negativeButton.setPadding(50, 0, 0, 0); 				
				// Defaults to the close icon.
				negativeButton.setCompoundDrawablesWithIntrinsicBounds(negativeIconRes != -1 ? getContext().getResources().getDrawable(negativeIconRes) : negativeIcon, null, null, null);

				if (negativeButton != null) {
					negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInDp);
					negativeButton.setAllCaps(true);
				}

				// NEUTRAL BUTTON

				Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				Drawable neutralIcon = getContext().getResources().getDrawable(R.drawable.check);
				// Defaults to the same check icon as the positive button.
				neutralIcon = neutralIconRes != -1 ? getContext().getResources().getDrawable(neutralIconRes) : neutralIcon;
				neutralButton.setCompoundDrawablePadding(-90);
				neutralButton.setPadding(90, 0, 0, 0); 				
				
				if (neutralButton != null) {

					neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInDp);
					neutralButton.setAllCaps(true);
				}

				neutralButton.setCompoundDrawablesWithIntrinsicBounds(neutralIcon, null, null, null);

				// MESSAGE

				int messageId = getContext().getResources().getIdentifier("message", "id", "android");
				TextView messageView = (TextView) dialog.findViewById(messageId);
				// Without a message the hidden message view is left alone.
				if (messageView != null && message != null) {
					messageView.setBackgroundColor(getContext().getResources().getColor(R.color.whiteBackground));
					int paddingTopBottom = (int) getContext().getResources().getDimension(R.dimen.alert_padding_top_bottom);
					int paddingLeftRight = (int) getContext().getResources().getDimension(R.dimen.alert_padding_left_right);
					messageView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
					// The message is parsed as HTML, so markup in it is rendered rather than shown
					// as text.
					messageView.setText(Html.fromHtml(message));
					messageView.setTextColor(getContext().getResources().getColor(R.color.black_corporate));
					messageView.setGravity(Gravity.CENTER);
				}

			}
		});

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The custom title replaces the standard one and shows the text recorded by setTitle.
		// Without a setTitle call it is empty.
		TextView titleView = (TextView) inflater.inflate(R.layout.alert_title, null);
		titleView.setText(title);
		dialog.setCustomTitle(titleView);

		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public Builder setTitle(int titleId) {
		// Both setTitle overloads store the string before delegating, so create can read it.
		title = getContext().getResources().getString(titleId);
		return super.setTitle(titleId);
	}

	@Override
	public Builder setTitle(CharSequence title) {
		this.title = title.toString();
		return super.setTitle(title);
	}
	
	@Override
	public Builder setMessage(CharSequence message) {
    	this.message = message.toString();
		return super.setMessage(message);
	}

	@Override
	public Builder setMessage(int message) {
    	// The resource is resolved with the builder's context and stored, so the on-show listener
    	// can render it as HTML.
    	this.message = getContext().getResources().getString(message);
		return super.setMessage(message);
	}

	public void setButtonIcons(int positiveIcon, int negativeIcon, int neutralIcon) {
		// Read when the dialog is shown. Pass -1 for a button to keep its default icon.
		positiveIconRes = positiveIcon;
		negativeIconRes = negativeIcon;
		neutralIconRes = neutralIcon;

	}

	@Override
	public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		return super.setNeutralButton(text, listener);
	}

	@Override
	public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
		return super.setNeutralButton(textId, listener);
	}

	public void setWideButtons(Boolean wideButtons) {
		// Read when the dialog is shown, not when it is created.
		this.wideButtons = wideButtons;
	}

}
