package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/*
 * this class is used by GSON in order to map a JSON response coming from the error dictionary server routine
 * the errors' dictionary response contains two arrays (in italian and english) of couples code-value. The code is the
 * error code sent by the server; the value is the corresponding user-friendly version of the above code
 */


public class ErrorCodesDictionary implements Serializable {

	private void setVersionNumber(String versionNumber) {

	}
	/**
	 * Stays -1 when the response carries no "version" key.
	 */
	@SerializedName("version")
	private int versionNumber = -1;
	/**
	 * Both language blocks start as empty arrays. A response missing one of them therefore gives
	 * empty-string lookups instead of failing.
	 */
	@SerializedName("it")
	private ErrorCodesArrays codesIta = new ErrorCodesArrays();
	@SerializedName("en")
	private ErrorCodesArrays codesEng = new ErrorCodesArrays();
	@SerializedName("success")
	private boolean success=false;
	
	public int getVersionNumber() {
		return versionNumber;
	}
	public ErrorCodesArrays getCodesIta() {
		return codesIta;
	}
	public void setCodesIta(ErrorCodesArrays codesIta) {
		this.codesIta = codesIta;
	}
	public ErrorCodesArrays getCodesEng() {
		return codesEng;
	}
	public void setCodesEng(ErrorCodesArrays codesEng) {
		this.codesEng = codesEng;
	}
	public boolean isSuccess() {
		return success;
	}
	/**
	 * The flag arrives as text: only "true", in any letter case, gives true. Null or any other
	 * text gives false.
	 */
	public void setSuccess(String success) {
		this.success = Boolean.parseBoolean(success);
	}
	
	/**
	 * Searches only the codeMappings list, and the first pair whose code equals the key wins.
	 * Returns an empty string when key or codes is null or nothing matches.
	 */
	public static String getStringFromCodesArray(ErrorCodesArrays codes, String key) {
		String result = "";
		if(key == null || codes == null) {
			return result;
		}
		for (ErrorCodeValuePair item : codes.getCodeMappings()) {
			if (item.getCode().equals(key)) {
				result = item.getValue();
				break;
			}
		}
		return result;
	}
	
}
