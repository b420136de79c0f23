/*
 * Builds a display record for a workflow process type. It pairs the stored name and description
 * with versions translated through I18Nxpdl.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.process.ProcessType;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ProcessTypeDto {

    public static ProcessTypeDto of(ProcessType processType, I18Nxpdl xpdlTranslator) {
        // Both lookups use a key built from the package id and the process definition id. The name
        // uses getKey() and the description uses getKeyDesc().
        String translatedName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                .forProcess(processType.getProcessDefId()).getKey());
        String translatedDescription = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                .forProcess(processType.getProcessDefId()).getKeyDesc());
        return ProcessTypeDto.builder()
                .name(processType.getName())
                .translatedName(translatedName)
                .description(processType.getDescription())
                .translatedDescription(translatedDescription)
                .packageId(processType.getPackageId())
                .processDefId(processType.getProcessDefId())
                .abbreviation(processType.getTranslatedAbbreviation())
                .color(processType.getIconColor())
                .build();
    }

    private String name;
    private String translatedName;
    private String description;
    private String translatedDescription;
    private String packageId;
    private String processDefId;
    private String abbreviation;
    private String color;

    /**
     * Joins the two ids with a dot, for example packageId "p1" and processDefId "main" give
     * "p1.main". A null id appears as the text "null".
     */
    public String getPackageWithProcessDefId() {
        return "%s.%s".formatted(packageId, processDefId);
    }
}
