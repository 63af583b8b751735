/*
 * Carries one billing outcome. The event type is fixed at construction, while the error code and
 * the restored in-app and subscription counts are filled in afterwards by setters and read as zero
 * until set.
 */
package com.melvarex.events;

public class BillingEvent {

	public enum Type {
		RESTORE_SUCCESS,
		RESTORE_FAILED,
		VERIFICATION_STARTED,
		PURCHASE_FAILED
	}

	private Type eventType;

	private int errorCode;

	private int restoredInAppCount;
	private int restoredSubsCount;

	public BillingEvent(Type eventType) {
		this.eventType = eventType;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Type getEventType() {
		return eventType;
	}

	public int getRestoredInAppCount() {
		return restoredInAppCount;
	}

	public int getRestoredSubsCount() {
		return restoredSubsCount;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setRestoreData(int restoredInAppCount, int restoredSubsCount) {
		this.restoredInAppCount = restoredInAppCount;
		this.restoredSubsCount = restoredSubsCount;
	}

}
