/*
 * Exposes two endpoints under the mobile path for mobile clients. One reports the fixed API
 * version; the other asks LicenseService whether the mobile feature is licensed.
 */
package com.valdador.pwfl.web.controller.api;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.license.LicenseService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("mobile")
@Slf4j
public class MobileSupportController {

	private static final int MOBILE_API_VERSION = 5;

	private static final String MOBILE_FEATURE_NAME = "com.valdador.plusworkflow_mobile";

	@Autowired
	private LicenseService licenseService;

	@ResponseBody
	@RequestMapping("version")
	public Map<String, Integer> getRestApiVersion() {
		// Serializes as a one-entry JSON object, {"version": 5}, so a client can compare it
		// against the version it supports.
		return ImmutableMap.of("version", MOBILE_API_VERSION);
	}

	@ResponseBody
	@RequestMapping("license")
	public ResponseEntity<?> isLicenseLoaded() {
		if (licenseService.hasFeature(MOBILE_FEATURE_NAME)) {
			return new ResponseEntity<>(HttpStatus.OK);
		}
		return new ResponseEntity<>(HttpStatus.NOT_ACCEPTABLE);
	}
}
