package com.valdador.pwfl.form.util;

import java.nio.charset.StandardCharsets;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.Package;

/** XPDL packages that are not loaded into the engine, as the engine's XPDL reader makes them. */
public final class PackageUtils {

	private PackageUtils() {
	}

	/** The package of the XPDL text; an XPDL that does not parse fails with IllegalArgumentException. */
	public static Package buildPackage(String xpdl) {
		try {
			return Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface()
					.parseDocument(xpdl.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XPDL: " + e.getMessage(), e);
		}
	}
}
