/*
 * Runs the contract process's six e-mail tasks through their static execute method and checks who
 * gets mail and what the task writes back. engine() writes one template and points the engine's
 * template and mail settings at it and at a shared local SMTP listener; this must happen before
 * any test. setUp then clears that listener's mails and installs proxy beans: roleService records
 * each role request, userFinder answers from fixed users, and processService hands out a copy of
 * the context and keeps the map written back. The tests then compare the sorted RCPT TO addresses,
 * the recorded role requests and the saved context.
 */
package com.talrarex.util.extension.procesUmow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications.AP_InformacjaOOdrzuceniu;
import com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications.AP_PowiadomienieOAkceptacji;
import com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications.AP_WyslanieEmailPoCofnieciu;
import com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications.AU_InformacjaOOdrzuceniu;
import com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications.AU_PowiadomienieOAkceptacji;
import com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications.AU_WyslanieEmailPoCofnieciu;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.TestSmtp;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * The contract process's e-mail tasks as the engine's tool agent calls them (process id, activity id,
 * transaction): the template named by the engine setting goes to a local SMTP listener for the reviewers,
 * project owners and role holders, and the process context is written back.
 */
public class ProcesUmowEmailNotificationsTest {

    /**
     * Static, so the template file exists for the whole class, which engine() needs because the
     * engine settings are written only once.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test, so setUp must clear its mails or one test's messages would count in
     * the next.
     */
    private static TestSmtp smtp;
    /**
     * Keyed by login. Any userFinder call other than findByRoleId returns users.get(args[0]),
     * which is how reviewer and owner logins from the context become addresses.
     */
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Object> context = new HashMap<String, Object>();
    /**
     * The map passed as the second argument to the last processService call other than
     * getProcessContext; it stays null if no such call happens.
     */
    private Map<String, Object> saved;
    /**
     * One "args[0]/args[2]" entry per roleService call, whatever the method. The entry names the
     * package and the role name the task asked for.
     */
    private final List<String> roleRequests = new ArrayList<String>();
    private TestBeans beans;

    @BeforeClass
    public static void engine() throws Exception {
        smtp = new TestSmtp();
        File template = folder.newFile("powiadomienie.html");
        Files.write(template.toPath(), "<p>Umowa: @testowy_indeks1@</p>".getBytes(StandardCharsets.UTF_8));
        Properties engine = new Properties();
        // Five template keys share one file, so every one of these tasks renders the same text,
        // and recipients() can check that text in every mail.
        for (String key : new String[] { "APPowiadomienieOAkceptacjiSzablon", "AUPowiadomienieOAkceptacjiSzablon",
                "APInformacjaOOdrzuceniu", "APWyslanieEmailPoCofnieciu", "AUWyslanieEmailPoCofnieciu" }) {
            engine.setProperty(key, template.getPath());
        }
        engine.setProperty("DefaultMailMessageHandler.SourceAddress", "workflow@example.com");
        engine.setProperty("DefaultMailMessageHandler.MailServer", "127.0.0.1");
        engine.setProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1");
        // The port comes from the listener, so the task's mail goes to it and not to a real
        // server.
        engine.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
        engine.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
        engine.setProperty("DefaultMailMessageHandler.Email", "workflow@example.com");
        Shark.configure(engine);
    }

    @AfterClass
    public static void stopEngine() throws Exception {
        smtp.close();
        // Resets the engine to empty settings, so later test classes do not inherit this
        // listener's port or these templates.
        Shark.configure(new Properties());
    }

    @Before
    public void setUp() {
        smtp.getMails().clear();
        for (User user : Arrays.asList(new User("anowak", "Anna", "Nowak", "anna@example.com"),
                new User("jkowalski", "Jan", "Kowalski", "jan@example.com"), new User("ewis", "Ewa", "Wisniewska", "ewa@example.com"))) {
            users.put(user.getUserName(), user);
        }
        context.put("opiniujacy_meryt", "anowak");
        context.put("wlasciciel_projektu_log", "jkowalski");
        beans = TestBeans.install(
                "roleService", proxy(RoleService.class, (name, args) -> {
                    roleRequests.add(args[0] + "/" + args[2]);
                    Role role = new Role((String) args[0], (String) args[1], (String) args[2]);
                    role.setId(((String) args[2]).endsWith("dyrektor_finansowy") ? 1L : 2L);
                    return role;
                }),
                "userFinder", proxy(UserFinder.class, (name, args) -> name.equals("findByRoleId")
                        ? (Long.valueOf(1).equals(args[0]) ? Collections.singletonList(users.get("ewis")) : Collections.emptyList())
                        : users.get(args[0])),
                "processService", proxy(ProcessService.class, (name, args) -> {
                    if (name.equals("getProcessContext")) {
                        // A copy, so anything the task changes in its map cannot alter context;
                        // the rejection test relies on this when it compares saved with context.
                        return new HashMap<String, Object>(context);
                    }
                    saved = (Map<String, Object>) args[1];
                    return null;
                }));
    }

    @After
    public void tearDown() {
        beans.close();
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.answer(method.getName(), args)));
    }

    /**
     * Process id "1_pu", activity id "2_pu_akceptacja", and an empty parameter in the third place.
     */
    private static AppParameter[] call() {
        return new AppParameter[] { new AppParameter(null, null, null, "1_pu", String.class),
                new AppParameter(null, null, null, "2_pu_akceptacja", String.class), new AppParameter() };
    }

    private static List<String> recipients(int expected) throws InterruptedException {
        // Mail arrives asynchronously. The loop waits at most 50 × 100 ms = 5 s until the expected
        // count is reached and does not fail by itself; the caller's assertEquals catches a
        // shortfall.
        for (int i = 0; i < 50 && smtp.getMails().size() < expected; i++) {
            Thread.sleep(100);
        }
        List<String> to = new ArrayList<String>();
        for (String mail : smtp.getMails()) {
            assertTrue(mail, mail.contains("Umowa: Testowa zawartosc indeksu 1"));
            // (?s) lets . cross line breaks, so the whole SMTP dialogue is replaced by the one
            // captured address. If a message has several RCPT TO lines, the greedy leading .*
            // keeps the last one.
            to.add(mail.replaceAll("(?s).*RCPT TO:<([^>]*)>.*", "$1"));
        }
        // Sorting makes the result independent of the order in which the task sends.
        Collections.sort(to);
        return to;
    }

    @Test
    public void acceptanceInTheProjectStageMailsReviewersOwnersAndTheFinanceDirector() throws Exception {
        AppParameter[] p = call();
        AP_PowiadomienieOAkceptacji.execute(p[0], p[1], p[2]);
        // Anna comes from opiniujacy_meryt, Jan from wlasciciel_projektu_log, and Ewa from the
        // finance director role. The second assertion fixes the order of the role lookups and
        // their "proces_umow" package.
        assertEquals(Arrays.asList("anna@example.com", "ewa@example.com", "jan@example.com"), recipients(3));
        assertEquals(Arrays.asList("proces_umow/proces_umowpudyrektor_finansowy", "proces_umow/proces_umowpusekretariat"), roleRequests);
        assertEquals("jkowalski", saved.get("wlasciciel_projektu_log"));
    }

    @Test
    public void acceptanceInTheAgreementStageMailsTheSamePeopleAtTheirAddresses() throws Exception {
        AppParameter[] p = call();
        AU_PowiadomienieOAkceptacji.execute(p[0], p[1], p[2]);
        // Same three people, but the role requests must use the "polfarmex" package.
        assertEquals(Arrays.asList("anna@example.com", "ewa@example.com", "jan@example.com"), recipients(3));
        assertEquals(Arrays.asList("polfarmex/proces_umowpudyrektor_finansowy", "polfarmex/proces_umowpusekretariat"), roleRequests);
        assertEquals("anowak", saved.get("opiniujacy_meryt"));
    }

    @Test
    public void rejectionAndWithdrawalTasksNameNoRecipientsAndKeepTheContext() throws Exception {
        AppParameter[] p = call();
        AP_InformacjaOOdrzuceniu.execute(p[0], p[1], p[2]);
        AP_WyslanieEmailPoCofnieciu.execute(p[0], p[1], p[2]);
        AU_InformacjaOOdrzuceniu.execute(p[0], p[1], p[2]);
        // Cleared so the equality check below proves that AU_WyslanieEmailPoCofnieciu itself wrote
        // the unchanged context back.
        saved = null;
        AU_WyslanieEmailPoCofnieciu.execute(p[0], p[1], p[2]);
        assertEquals(context, saved);
        // An empty mailbox cannot be polled for, so a fixed 300 ms wait gives any stray mail time
        // to arrive before the check.
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), smtp.getMails());
    }
}
