/*
 * Holds one recorded version change: a timestamp with the previous and new version strings. It is
 * Serializable so instances can be stored and read back, and equality compares all three fields by
 * value, treating two null version strings as equal.
 */
package com.cyvivik.feedget.installtracker;

import java.io.Serializable;

public class KTInstallInfo implements Serializable{

	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 525656754478452121L;
	
	long		timestamp;
	String		oldVer;
	String		newVer;
	
	KTInstallInfo (long aTimestamp, String anOldVer, String aNewVer) {
		
		timestamp = aTimestamp;
		oldVer = anOldVer;
		newVer = aNewVer;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((newVer == null) ? 0 : newVer.hashCode());
		result = prime * result + ((oldVer == null) ? 0 : oldVer.hashCode());
		// Folds the 64-bit timestamp into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means a subclass instance never equals a KTInstallInfo.
		if (getClass() != obj.getClass()) {
			return false;
		}
		KTInstallInfo other = (KTInstallInfo) obj;
		if (newVer == null) {
			if (other.newVer != null) {
				return false;
			}
		} else if (!newVer.equals(other.newVer)) {
			return false;
		}
		if (oldVer == null) {
			if (other.oldVer != null) {
				return false;
			}
		} else if (!oldVer.equals(other.oldVer)) {
			return false;
		}
		if (timestamp != other.timestamp) {
			return false;
		}
		return true;
	}

}
