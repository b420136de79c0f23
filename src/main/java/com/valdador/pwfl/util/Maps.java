package com.valdador.pwfl.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public final class Maps {

    private Maps() {
    }

    /** A new map with the same keys (in the same order) and each value mapped from its key and value. */
    public static <K, V, R> Map<K, R> mapValues(Map<K, V> map, BiFunction<? super K, ? super V, ? extends R> mapper) {
        Map<K, R> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.put(entry.getKey(), mapper.apply(entry.getKey(), entry.getValue()));
        }
        return result;
    }
}
