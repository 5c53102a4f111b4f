package com.welvera.camera.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The camera's ISAPI HardwareService document; only the private mask flag is read.
 */
@Root(name = "HardwareService", strict = false)
public class Hardware {

	@Element(name = "enablePrivateMask", required = false)
	private Boolean privateMaskEnabled;

	public Boolean getPrivateMaskEnabled() {
		return privateMaskEnabled;
	}
}
