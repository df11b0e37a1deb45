// Stand-in for part of the infoman server (API type of the host, see README).
package de.seldelia.domain.values.datasync;

import de.seldelia.datasync.datamodel.DatasyncResource;

import java.util.ArrayList;
import java.util.List;

public class DatasyncResourceValue implements DatasyncResource {

	private final long resourceId;
	private byte[] resource = new byte[0];
	private final List<DatasyncMetainfoValue> metainfos = new ArrayList<DatasyncMetainfoValue>();

	public DatasyncResourceValue(final long resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public long getResourceId() {
		return resourceId;
	}

	public byte[] getResource() {
		return resource;
	}

	public void setResource(final byte[] resource) {
		this.resource = resource;
	}

	public List<DatasyncMetainfoValue> getMetainfos() {
		return metainfos;
	}

}
