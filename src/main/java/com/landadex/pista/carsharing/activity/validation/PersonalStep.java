package com.landadex.pista.carsharing.activity.validation;

/**
 * Second registration step: the personal data form, reached once the account is found. Only
 * isPersonalStep is true.
 */
public class PersonalStep implements StatusProvider {

	@Override
	public boolean isEmailStep() {
		return false;
	}

	@Override
	public boolean isPersonalStep() {
		return true;
	}

	@Override
	public boolean isLicenceStep() {
		return false;
	}

}
