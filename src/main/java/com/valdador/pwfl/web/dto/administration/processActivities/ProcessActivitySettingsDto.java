/*
 * Groups the boolean flags for a process activity's task tab and its documents, info, description,
 * history and map panels. The fields are package-private, with Lombok adding getters, setters, a
 * builder and both constructors.
 */
package com.valdador.pwfl.web.dto.administration.processActivities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProcessActivitySettingsDto {
    boolean taskTabSettingsVisability;
    boolean showDocumentsPanel;
    boolean showInfoPanel;
    boolean showDescriptionPanel;
    boolean showHistoryPanel;
    boolean showMapPanel;
}
