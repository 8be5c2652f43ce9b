package com.landadex.pista.carsharing.activity.validation;

/**
 * Three separate boolean step checks; the interface sets no relation between them.
 */
public interface StatusProvider {

	public boolean isEmailStep();
	public boolean isPersonalStep();
	public boolean isLicenceStep();
	
}
