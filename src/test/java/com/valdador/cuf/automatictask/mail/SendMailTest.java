/*
 * Drives SendMail.execute end to end against a TestSmtp listener on the loopback address. setUp
 * points the engine's mail settings at the listener's port with authentication, STARTTLS and SSL
 * off. It also installs proxy beans for the process, activity, activity finder and user services
 * through TestBeans. Each test writes an HTML template, calls execute with subject, template path,
 * JSON receivers, a "false" flag and the process id, then polls the listener. tearDown closes the
 * beans and the listener and restores the system properties copied in setUp.
 */
package com.valdador.cuf.automatictask.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.TestSmtp;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SendMail tool activity: the template and subject filled from the process, one mail per address
 * however many receivers lead to it, sent to the SMTP server of the engine's mail settings (here a
 * small SMTP listener on this machine).
 */
public class SendMailTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestBeans beans;
    private Properties systemProperties;
    private TestSmtp smtp;

    @Before
    public void setUp() throws Exception {
        // A copy taken before anything runs, so tearDown can put back the JVM-wide system
        // properties as they were.
        systemProperties = (Properties) System.getProperties().clone();
        smtp = new TestSmtp();
        Properties engine = new Properties();
        engine.setProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1");
        engine.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
        engine.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
        engine.setProperty("DefaultMailMessageHandler.UseSTARTTLS", "false");
        engine.setProperty("DefaultMailMessageHandler.UseSSL", "false");
        engine.setProperty("DefaultMailMessageHandler.Email", "workflow@example.com");
        Shark.configure(engine);

        Map<String, Object> processContext = new HashMap<>();
        processContext.put("ProccessId", "p1");
        processContext.put("ActivityId", "a1");
        // Angle brackets let the first test check that process values are HTML-escaped when put
        // into the template.
        processContext.put("amount", "<500>");
        // Each proxy answers only the method names listed and throws UnsupportedOperationException
        // for any other.
        Activity approval = proxy(Activity.class, Map.of("getName", "Approval", "getState", ActivityState.COMPLETED,
                "getLastStateTime", new Date(), "getCreatedTime", new Date(), "getActivityId", "a1",
                "getActivityDefinitionId", "approval"));
        Process process = proxy(Process.class, Map.of("getProcessId", "p1", "getDescription", "Invoice 7",
                "getProcessDefinition", new ProcessDefinition("pkg", "invoices", "Invoices", "1")));
        User jan = new User("jan", "Jan", "Kowalski", "jan@example.com");
        beans = TestBeans.install(
                "processService", proxy(ProcessService.class, Map.of("getProcess", process, "getProcessContext", processContext)),
                "activityService", proxy(ActivityService.class, Map.of("getActivity", approval)),
                "activityFinder", proxy(ActivityFinder.class, Map.of("findByProcessId", Collections.singletonList(approval))),
                "userService", proxy(UserService.class, Map.of("getUser", jan)));
    }

    @After
    public void tearDown() throws Exception {
        beans.close();
        smtp.close();
        // Run last, after the beans and listener are closed.
        System.setProperties(systemProperties);
    }

    @Test
    public void sendsTheFilledTemplateOncePerAddress() throws Exception {
        File template = folder.newFile("template.html");
        Files.write(template.toPath(), "<p>@activityname@ of @processname@: @amount@</p>".getBytes(StandardCharsets.UTF_8));
        // Three receivers resolve to two distinct addresses, jan and anna, so exactly two mails
        // are expected.
        String receivers = "[{\"type\":\"EMAIL\",\"value\":\"jan@example.com\"},{\"type\":\"USER\",\"value\":\"jan\"},"
                + "{\"type\":\"EMAIL\",\"value\":\"anna@example.com\"}]";

        SendMail.execute(param("Invoice @processname@"), param(template.getPath()), param(receivers), param("false"),
                param("p1"));

        // Waits up to 50 × 100 ms = 5 s for both mails, since they may reach the listener after
        // execute returns.
        for (int i = 0; i < 50 && smtp.getMails().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, smtp.getMails().size());
        String toJan = smtp.getMails().get(0);
        assertTrue(toJan, toJan.contains("RCPT TO:<jan@example.com>"));
        // "@processname@" is replaced by the process description "Invoice 7", giving the subject
        // "Invoice Invoice 7".
        assertTrue(toJan, toJan.contains("Subject: Invoice Invoice 7"));
        // @activityname@ becomes the activity name Approval, and "<500>" arrives escaped as
        // &lt;500&gt;.
        assertTrue(toJan, toJan.contains("<p>Approval of Invoice 7: &lt;500&gt;</p>"));
        assertTrue(smtp.getMails().get(1), smtp.getMails().get(1).contains("RCPT TO:<anna@example.com>"));
    }

    @Test
    public void aProcessVariableWithoutValueDoesNotStopTheMail() throws Exception {
        File template = folder.newFile("template.html");
        Files.write(template.toPath(), "<p>@processname@</p>".getBytes(StandardCharsets.UTF_8));
        // getProcessContext returns the same HashMap built in setUp, so this null value is seen by
        // SendMail; a HashMap accepts null values where Map.of would not.
        ServiceFactory.getProcessService().getProcessContext("p1").put("note", null);

        SendMail.execute(param("Invoice"), param(template.getPath()), param("[{\"type\":\"EMAIL\",\"value\":\"anna@example.com\"}]"),
                param("false"), param("p1"));

        for (int i = 0; i < 50 && smtp.getMails().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, smtp.getMails().size());
    }

    private static AppParameter param(String value) {
        // Every parameter is an IN String parameter whose name and id are both "x"; only its value
        // differs.
        return new AppParameter("x", "x", "IN", value, String.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            if (!answers.containsKey(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            return answers.get(method.getName());
        });
    }
}
