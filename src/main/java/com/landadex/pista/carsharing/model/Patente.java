/*
 * Holds a driving licence's number, expiry date and country, with checks that each part is present
 * or, for the date, still in the future. Equality treats two licences as the same when number and
 * country match and the expiry falls on the same calendar day.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class Patente implements Serializable{
	
	private String licenseNumber;
    private Date licenseExpiryDate;
    private String licenseCountry;

	public String getLicenseNumber() {
		return licenseNumber;
	}


	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	
	public Date getLicenseExpiryDate() {
		return licenseExpiryDate;
	}

	public void setLicenseExpiryDate(Date licenseExpiryDate) {
		this.licenseExpiryDate = licenseExpiryDate;
	}


	public String getLicenseCountry() {
		return licenseCountry;
	}


	public void setLicenseCountry(String licenseCountry) {
		this.licenseCountry = licenseCountry;
	}


	@Override
	public String toString() {
		// Keeps Object's default text, the class name and identity hash, so no licence data is
		// printed.
		return super.toString();
	}
	
	public String getLicenseExpiryDateFormattedString() {
	    // The pattern gives a two-digit day, an English three-letter month abbreviation and a
	    // four-digit year, whatever the device locale.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
	    return dateFormat.format(licenseExpiryDate);
	}

	@Override
	public int hashCode() {
		// The hash leaves out the expiry date, so licences that equals accepts as equal but whose
		// expiry times differ within a day still hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((licenseCountry == null) ? 0 : licenseCountry.hashCode());
		result = prime * result + ((licenseNumber == null) ? 0 : licenseNumber.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Patente other = (Patente) obj;
		if (licenseCountry == null) {
			if (other.licenseCountry != null)
				return false;
		} else if (!licenseCountry.equals(other.licenseCountry))
			return false;
		if (licenseNumber == null) {
			if (other.licenseNumber != null)
				return false;
		} else if (!licenseNumber.equals(other.licenseNumber))
			return false;
		if (licenseExpiryDate == null) {
			if (other.licenseExpiryDate != null)
				return false;
		} else if (compareYearMonthDay(licenseExpiryDate, other.licenseExpiryDate) != 0)
			return false;
		return true;
	}
	
	// ritorna 0 se le date coincidono;
	// ritorna un numero positivo oppure negativo a seconda se la prima è maggiore oppure minore della seconda
	int compareYearMonthDay(Date date, Date otherDate) {
		if(otherDate == null) {
			return 1;
		} else {
			// Both dates are cut to midnight in the default time zone before comparing, so two
			// times on the same day give 0.
			return new DateTime(date).withMillisOfDay(0).compareTo(new DateTime(otherDate).withMillisOfDay(0));
		}
	}

	public boolean isLicenceNumberValid() {
		return licenseNumber !=null && !licenseNumber.isEmpty();
	} 
	
	/**
	 * Patente non scaduta
	 */
	public boolean islicenseExpiryDateValid(){
		// The comparison uses the full current instant, so a licence whose expiry time is earlier
		// today already counts as expired.
		if(this.licenseExpiryDate != null&& this.licenseExpiryDate.after(DateTime.now().toDate())){
			return true;
		}
		
		return false;
	}
	
	public boolean isLicenceCountryValid() {
		return licenseCountry !=null && !licenseCountry.isEmpty();
	} 
	
	
}
