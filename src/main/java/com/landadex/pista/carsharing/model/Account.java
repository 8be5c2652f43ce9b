/*
 * Holds a user's contact and driving-licence details. The details are read from and written to
 * org.json objects, and the class offers helpers that split and join the full name and check the
 * phone number. The JSON constructor and toJSONObject both log problems rather than throw, so
 * callers can get partly filled objects. Equality covers name, telephone, surname and the licence
 * fields; the hash uses only the first three.
 */
package com.landadex.pista.carsharing.model;

import android.text.TextUtils;

import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Serializable {

    private String name;
    private String surname;
    private String telephone;
    private String email;
    private String licenseNumber;
    private String licenseCountry;
    private Date licenseExpiryDate;

    public Account() {
    }

    /**
     * Fields that are missing or JSON null become "", except the expiry date, which stays null. If
     * a getString call throws, the fields assigned before it keep their values and the rest stay
     * null.
     */
    public Account(JSONObject json) {
        this();
        try {
            name = !json.isNull("name") ? json.getString("name") : "";
            surname = !json.isNull("surname") ? json.getString("surname") : "";
            telephone = !json.isNull("telephone") ? json.getString("telephone") : "";
            email = !json.isNull("email") ? json.getString("email") : "";
            licenseNumber = !json.isNull("licenseNumber") ? json.getString("licenseNumber") : "";
            licenseCountry = !json.isNull("licenseCountry") ? json.getString("licenseCountry") : "";
            if (!json.isNull("licenseExpiryDate")) {
                // The pattern expects milliseconds and an RFC 822 zone offset such as +0100.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                Date readDataExpiry = null;
                try {
                    // A non-string value throws ClassCastException here, and an unparseable one
                    // throws ParseException. Both are caught and logged, and the date is left
                    // null.
                    readDataExpiry = formatter.parse((String) json.get("licenseExpiryDate"));
                } catch (Exception e) {
                    Logger.error("***", e.getMessage());
                }

                licenseExpiryDate = readDataExpiry;
            }

        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Leaves out the licence fields.
        return "Account [email=" + email + ", name=" + name + ", surname="
                + surname + ", telephone=" + telephone + "]";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes only name, telephone and surname. Objects that equals accepts agree on these, so
        // the hash stays consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((telephone == null) ? 0 : telephone.hashCode());
        result = prime * result
                + ((surname == null) ? 0 : surname.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Email is not compared, so two accounts that differ only in email are equal.
        Account other = (Account) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (telephone == null) {
            if (other.telephone != null)
                return false;
        } else if (!telephone.equals(other.telephone))
            return false;
        if (surname == null) {
            if (other.surname != null)
                return false;
        } else if (!surname.equals(other.surname))
            return false;


        if (licenseNumber == null) {
            if (other.licenseNumber != null)
                return false;
        } else if (!licenseNumber.equals(other.licenseNumber))
            return false;
        if (licenseExpiryDate == null) {
            if (other.licenseExpiryDate != null)
                return false;
        } else if (!licenseExpiryDate.equals(other.licenseExpiryDate))
            return false;
        if (licenseCountry == null) {
            if (other.licenseCountry != null)
                return false;
        } else if (!licenseCountry.equals(other.licenseCountry))
            return false;
        return true;

    }




    /**
     * Writes name, surname, telephone, licenseNumber, licenseExpiryDate and licenseCountry, but
     * not email. A null string value makes put drop that key, while a null date is written
     * explicitly as JSONObject.NULL.
     */
    public JSONObject toJSONObject() {
        JSONObject joAccount = new JSONObject();

        try {
            joAccount.put("name", name);
            joAccount.put("surname", surname);
            joAccount.put("telephone", telephone);
            joAccount.put("licenseNumber", licenseNumber);

            // Milliseconds are written as a literal ".000", and the formatter uses the default
            // locale and time zone. This differs from the parser in the JSON constructor.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z");
            joAccount.put("licenseExpiryDate", licenseExpiryDate != null ? s.format(licenseExpiryDate) : JSONObject.NULL);


            joAccount.put("licenseCountry", licenseCountry);
        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }

        return joAccount;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A null argument changes nothing, and "" clears both parts to null. Otherwise the text is
     * split at the first space only: "A B C" gives name "A" and surname "B C", and "A" alone gives
     * surname "".
     */
    public void setFullName(String fullName) {
        if (fullName != null) {
            if (!fullName.isEmpty()) {
                String tokens[] = fullName.split(" ", 2);
                this.name = tokens[0];
                if (tokens.length > 1) {
                    this.surname = tokens[1];
                } else {
                    this.surname = "";
                }
            } else {
                this.name = null;
                this.surname = null;
            }
        }
    }

    /**
     * Joins the parts with a space and trims the result, so a null name with surname "B" yields
     * "B". The method returns null instead of an empty string.
     */
    public String getFullName() {
        StringBuffer sb = new StringBuffer();
        if (this.name != null) {
            sb.append(this.name);
        }

        if (this.surname != null) {
            sb.append(' ').append(this.surname);
        }

        String fullName = sb.toString().trim();
        if (fullName.isEmpty()) {
            return null;
        }

        return fullName;
    }

    public boolean isFullNameValid() {
        String fullName = getFullName();
        // getFullName never returns an empty string, so only the null check can fail here.
        return fullName != null && !fullName.isEmpty();
    }

    public boolean isPhoneValid() {
        return telephone != null && isValidPhoneNumber(telephone);
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Only the length is checked, with no check on characters. Any non-empty string of up to
        // 14 characters passes, and one of 15 fails.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() > 14) {
            return false;
        } else {
            return true;
        }
    }




    // GETTERS AND SETTERS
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

    public String getLicenseExpiryDateFormattedString(){
        SimpleDateFormat from = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        // Gives an English month abbreviation, for example "05 Mar 2024" style, or "" when no date
        // is set.
        return licenseExpiryDate != null ? from.format(this.licenseExpiryDate): "";
    }
}
