package com.landadex.pista.carsharing.activity.validation;

/**
 * Last registration step: the driving licence form, whose submit activates the account. Only
 * isLicenceStep is true.
 */
public class ActivationStep implements StatusProvider {

	@Override
	public boolean isEmailStep() {
		return false;
	}

	@Override
	public boolean isPersonalStep() {
		return false;
	}

	@Override
	public boolean isLicenceStep() {
		return true;
	}

}
