package com.valdador.pwfl.workflow.activity;

import com.talrarex.database.workflow.activities.ActivityStatusType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An activity the user accepted; its date is the date of the newest acceptation status, and the status
 * type says whether the acceptation succeeded, failed or is still being processed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FinishedUserActivity extends UserActivity {

    private ActivityStatusType statusType;
}
