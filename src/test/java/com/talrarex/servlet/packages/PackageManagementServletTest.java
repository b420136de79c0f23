/*
 * Loads the sample XPDL into the engine, starts one sample_process in a transaction, and then
 * posts closePackage for versions 1 and 2 to PackageManagementServlet. Version 1 closes with
 * {success:true}. Version 2 answers success false, and afterwards the engine lists only version 2
 * for sample. TestBeans stays installed for the whole try block and is closed with the stream.
 */
package com.talrarex.servlet.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.util.TestBeans;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The package administration servlet unloads a version of a process package: one without processes goes, one
 * with a running process stays and the answer says why.
 */
public class PackageManagementServletTest {

    private static String close(String version) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/com.talrarex.servlet.packages.PackageManagementServlet.customServlet");
        request.setParameter("actionType", "closePackage");
        request.setParameter("packageId", "sample");
        request.setParameter("packageVersion", version);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new PackageManagementServlet().doPost(request, response);
        return response.getContentAsString();
    }

    @Test
    public void versionWithoutProcessesIsUnloadedAndOneWithARunningProcessIsKept() throws Exception {
        Shark.configure(new Properties());
        try (InputStream in = getClass().getResourceAsStream("/xpdl/sample.xpdl"); TestBeans beans = TestBeans.install()) {
            Shark.getInstance().getEngine().loadPackage(in.readAllBytes());
            SharkTransaction t = Shark.getInstance().createTransaction();
            try {
                SharkConnection c = Shark.getInstance().getSharkConnection();
                // Connects as tester with an empty password. The commit happens only if creating
                // and starting the process both succeed, and the transaction is released either
                // way.
                c.connect(t, "tester", "", "PlusWorkflow", null);
                c.createProcess(t, "sample", "sample_process").start(t);
                t.commit();
            } finally {
                t.release();
            }

            assertEquals("{success:true}", close("1"));
            String kept = close("2");
            assertTrue(kept, kept.startsWith("{success:false"));
            // Only 2 is left, so version 1 was really unloaded and version 2 was kept.
            assertEquals(Arrays.asList("2"), Shark.getInstance().getEngine().packageVersions("sample"));
        }
    }
}
