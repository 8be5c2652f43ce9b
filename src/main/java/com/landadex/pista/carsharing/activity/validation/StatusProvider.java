package com.landadex.pista.carsharing.activity.validation;

/**
 * Three separate boolean status checks; the interface sets no relation between them.
 */
public interface StatusProvider {

	public boolean isAuthenticated();
	public boolean isRegistered();
	public boolean isEnabled();
	
}
