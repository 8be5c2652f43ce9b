package com.landadex.pista.carsharing.activity.validation;

/**
 * Second registration step: the personal data form, reached once the account is found. Only
 * isRegistered is true.
 */
public class PersonalStep implements StatusProvider {

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public boolean isRegistered() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

}
