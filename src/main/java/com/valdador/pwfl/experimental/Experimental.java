package com.valdador.pwfl.experimental;

import java.util.Arrays;

import org.enhydra.shark.Shark;
import org.springframework.stereotype.Component;

/**
 * Which experimental features are on: the names listed in the configuration key {@link #PROPERTY}
 * (PlusWorkflow.conf, separated by commas or semicolons). None is on by default.
 */
@Component
public class Experimental {

    public static final String PROPERTY = "ExperimentalFeatures";

    public boolean hasFeature(ExperimentalFeature feature) {
        String features = Shark.getInstance().getProperties().getProperty(PROPERTY, "");
        return Arrays.stream(features.split("[,;]")).map(String::trim).anyMatch(feature.name()::equalsIgnoreCase);
    }
}
