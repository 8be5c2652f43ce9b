package com.landadex.pista.carsharing.activity.validation;

/**
 * Last registration step: the driving licence form, whose submit activates the account. Only
 * isEnabled is true.
 */
public class ActivationStep implements StatusProvider {

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public boolean isRegistered() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}
