/*
 * Holds the device and app details that a client reports, as text fields with generated accessors,
 * equality and string form.
 */
package com.valdador.pwfl.web.controller.api.security;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
class DeviceInfo {
    private String operatingSystem;
    private String model;
    private String operatingSystemVersion;
    private String manufacturer;
    private String fingerprint;
    private String deviceId;
    private String internalSystemVersion;
    private String appVersion;
}
