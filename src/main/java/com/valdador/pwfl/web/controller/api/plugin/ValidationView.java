/*
 * Converts a plugin validation result into a read-only view that carries the license resolution
 * and two groups of mismatches, one built from the validation's required entries and one from its
 * provided entries. Each entry, whichever kind it comes from, is flattened into the same Mismatch
 * shape of key, required versions, resolution and mandatory flag. Each group keeps its entries in
 * one set and splits them into mandatory and optional subsets only when asked.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;
import com.valdador.plugin.framework.requirements.Resolution;
import com.valdador.pwfl.util.Predicates;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;
import lombok.val;

@Value
public class ValidationView {

    private final Resolution licenseResolution;
    private final MandatoryOrOptional missing;
    private final MandatoryOrOptional provided;

    public ValidationView(PluginControl.Validation validation) {
        licenseResolution = validation.getLicenseResolution();
        // Collecting into sets drops duplicates: Mismatch is a value class, so two entries with
        // equal key, versions, resolution and flag become one.
        missing = new MandatoryOrOptional(
            validation
                .getRequired()
                .stream()
                .map(Mismatch::of)
                .collect(Collectors.toSet())
        );
        provided = new MandatoryOrOptional(
            validation
                .getProvided()
                .stream()
                .map(Mismatch::of)
                .collect(Collectors.toSet())
        );
    }

    @Value
    public static final class MandatoryOrOptional {

        /**
         * Without a getter, the whole set is reachable only through the two filtered accessors
         * below.
         */
        @Getter(AccessLevel.NONE)
        private final Set<Mismatch> items;

        /**
         * Each call filters the stored set again and returns a new set, so callers may change the
         * result without touching the view.
         */
        public Set<Mismatch> getMandatory() {
            return items.stream()
                .filter(Mismatch::isMandatory)
                .collect(Collectors.toSet());
        }

        /**
         * This is the exact complement of getMandatory, so the two results never overlap and
         * together hold every item.
         */
        public Set<Mismatch> getOptional() {
            return items.stream()
                .filter(Predicates.not(Mismatch::isMandatory))
                .collect(Collectors.toSet());
        }

    }

    @Value
    public static final class Mismatch {

        private final String key;
        private final List<Version> requiredVersions;
        private final Resolution resolution;
        private final boolean mandatory;

        /**
         * Here the key is the plugin key named by the requirement itself.
         */
        public static Mismatch of(Required required) {
            final val requirement = required.getRequirement();
            return new Mismatch(
                requirement.getPluginKey(),
                requirement.getRequiredVersions(),
                required.getResolution(),
                requirement.isMandatory()
            );
        }

        /**
         * Here the key is the id of the plugin that provides the match, while versions, resolution
         * and the mandatory flag come from the requirement it answers.
         */
        public static Mismatch of(Provided provided) {
            final val ref = Reference.of(provided.getPlugin());
            return new Mismatch(
                ref.getId(),
                provided.getRequired().getRequirement().getRequiredVersions(),
                provided.getRequired().getResolution(),
                provided.getRequired().getRequirement().isMandatory()
            );
        }

    }
}
