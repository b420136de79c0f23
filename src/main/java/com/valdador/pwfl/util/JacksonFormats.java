/*
 * Makes Instant values read and write as ISO-8601 text: the InstantAsIso annotation carries,
 * through JacksonAnnotationsInside, a serializer and a deserializer built from Jackson's stock
 * Instant ones, so Jackson applies both wherever the annotation is placed.
 */
package com.valdador.pwfl.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializer;

/**
 * Jackson formats that the program's JSON uses, as annotations on fields and record components.
 */
public final class JacksonFormats {

    private JacksonFormats() {
    }

    /** An Instant written and read as ISO-8601 text (2024-01-31T12:00:00Z), not as a number. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
    @JacksonAnnotationsInside
    @JsonSerialize(using = IsoInstantSerializer.class)
    @JsonDeserialize(using = IsoInstantDeserializer.class)
    public @interface InstantAsIso {
    }

    static class IsoInstantSerializer extends InstantSerializer {
        private static final long serialVersionUID = 1L;

        IsoInstantSerializer() {
            // The false turns timestamps off for this serializer whatever the mapper's setting,
            // and the null formatter keeps the base's own format.
            super(InstantSerializer.INSTANCE, false, null);
        }
    }

    static class IsoInstantDeserializer extends InstantDeserializer<java.time.Instant> {
        private static final long serialVersionUID = 1L;

        IsoInstantDeserializer() {
            // The cast picks the constructor taking a Boolean rather than a formatter, since a
            // bare null would be ambiguous.
            super(InstantDeserializer.INSTANT, (Boolean) null);
        }
    }
}
