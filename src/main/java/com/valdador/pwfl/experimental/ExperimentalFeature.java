package com.valdador.pwfl.experimental;

/** Features that are off unless the configuration turns them on ({@link Experimental}). */
public enum ExperimentalFeature {
    SHARK_SIMULATION, NEW_ADVANCED_SEARCH_RESULTS, OFFICE_CONVERTER_FIX
}
