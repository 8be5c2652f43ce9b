package com.landadex.pista.carsharing.activity.validation;

/**
 * First registration step: the e-mail form, whose submit verifies the e-mail. Only
 * isAuthenticated is true.
 */
public class EmailStep implements StatusProvider {

	@Override
	public boolean isAuthenticated() {
		return true;
	}

	@Override
	public boolean isRegistered() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

}
