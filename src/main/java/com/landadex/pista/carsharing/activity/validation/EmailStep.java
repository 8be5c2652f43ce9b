package com.landadex.pista.carsharing.activity.validation;

/**
 * First registration step: the e-mail form, whose submit verifies the e-mail. Only
 * isEmailStep is true.
 */
public class EmailStep implements StatusProvider {

	@Override
	public boolean isEmailStep() {
		return true;
	}

	@Override
	public boolean isPersonalStep() {
		return false;
	}

	@Override
	public boolean isLicenceStep() {
		return false;
	}

}
