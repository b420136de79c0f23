/*
 * Reports whether a sequential activity exists and may carry the activity itself. Lombok's
 * @NonNull makes both constructors and the setter reject a null exists flag.
 */
package com.valdador.pwfl.form.web.controller.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class SequentialActivityResponse {
    @NonNull
    private Boolean exists;
    private SequentialActivity activity;

    public SequentialActivityResponse(@NonNull Boolean exists) {
        this.exists = exists;
    }
}
