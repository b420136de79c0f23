package com.valdador.pwfl.workflow.process.internal;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The process service on the shipped sample package, loaded by the engine stand-in: which
 * activities people do, by role, and how the process type is shown.
 */
public class ProcessServiceSampleTest {

    private final ProcessServiceImpl service = new ProcessServiceImpl();

    @BeforeClass
    public static void configure() {
        Shark.configure(new Properties());
    }

    @Test
    public void onlyTheManualActivitiesAreGivenToTheRolesPerformingThem() {
        Map<String, List<ActivityType>> map = service.getRoleActivityMap("sample_process");
        assertEquals(Collections.singleton("worker"), map.keySet());
        List<String> ids = new ArrayList<String>();
        for (ActivityType type : map.get("worker")) {
            ids.add(type.getActivityDefId());
        }
        // "number" is a tool activity and "rejected" a route: nobody performs them
        assertEquals(Collections.singletonList("review"), ids);
    }

    @Test
    public void processTypeIsAbbreviatedByTheInitialsOfItsName() {
        ProcessType sample = null;
        for (ProcessType type : service.getAllProcessTypes(true)) {
            if (type.getProcessDefId().equals("sample_process")) {
                sample = type;
            }
        }
        assertEquals("Sample process", sample.getName());
        assertEquals("SP", sample.getTranslatedAbbreviation());
    }
}
