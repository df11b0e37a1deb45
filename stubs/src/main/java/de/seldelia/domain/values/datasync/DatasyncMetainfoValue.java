// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.domain.values.datasync;

public class DatasyncMetainfoValue {

	private final String key;
	private final String value;

	public DatasyncMetainfoValue(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}
