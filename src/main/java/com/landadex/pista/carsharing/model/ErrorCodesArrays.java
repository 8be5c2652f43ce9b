/*
 * Holds one language's set of code-to-text lists, which Gson fills from the JSON keys named in the
 * annotations. ErrorCodesDictionary keeps one instance per language, and its lookup scans only
 * codeMappings, matching on code and returning the value.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ErrorCodesArrays implements Serializable {

	/**
	 * Each list starts empty, so a getter returns a non-null list unless a setter or
	 * deserialization has put null in its place. Getters hand out the live list, so changes made
	 * through them change this object.
	 */
	@SerializedName("motivazioni")
	private ArrayList<ErrorCodeValuePair> motivations = new ArrayList<ErrorCodeValuePair>();
	@SerializedName("ritardi")
	private ArrayList<ErrorCodeValuePair> delays = new ArrayList<ErrorCodeValuePair>();
	/*
	 * list of reasons for which a carpooling reservation could be refused
	 */
	@SerializedName("carPoolingRefuseReasons")
	private ArrayList<ErrorCodeValuePair> carPoolingRefuseReasons = new ArrayList<ErrorCodeValuePair>();
	/*
	 * includes error codes and mappings errors
	 */
	@SerializedName("codeMappings")
	private ArrayList<ErrorCodeValuePair> codeMappings = new ArrayList<ErrorCodeValuePair>();
	
	public ArrayList<ErrorCodeValuePair> getMotivations() {
		return motivations;
	}
	public void setMotivations(ArrayList<ErrorCodeValuePair> motivations) {
		this.motivations = motivations;
	}
	public ArrayList<ErrorCodeValuePair> getDelays() {
		return delays;
	}
	public void setDelays(ArrayList<ErrorCodeValuePair> delays) {
		this.delays = delays;
	}
	public ArrayList<ErrorCodeValuePair> getCodeMappings() {
		return codeMappings;
	}
	public void setCodeMappings(ArrayList<ErrorCodeValuePair> codeMappings) {
		this.codeMappings = codeMappings;
	}
	public ArrayList<ErrorCodeValuePair> getCarPoolingRefuseReasons() {
		return carPoolingRefuseReasons;
	}
	public void setCarPoolingRefuseReasons(ArrayList<ErrorCodeValuePair> carPoolingRefuseReasons) {
		this.carPoolingRefuseReasons = carPoolingRefuseReasons;
	}
	
	
}
