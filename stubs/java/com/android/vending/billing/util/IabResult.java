// Stand-in for the in-app billing v3 sample: com.android.vending.billing.util.IabResult.
package com.android.vending.billing.util;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * Keeps the message as given; the sample appends the response description.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
