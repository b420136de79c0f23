/*
 * Runs the planned notification task once against proxies. The SQL finder returns one agreement
 * row, and the position finder resolves the owner's position symbol to a holder with an address.
 * The process service serves that agreement's context and records any process start. Mail goes to
 * a local SMTP listener whose port is written into the engine properties, using an HTML template
 * with one marker.
 */
package com.talrarex.util.extension.procesUmow.plannedTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.TestSmtp;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * The contract process's planned task: for each agreement of the index table, the holder of the owner's position
 * gets the template mail (through PUTools and SendTemplateEmail, to a small SMTP listener here) and a new
 * contract process starts from the agreement's variables.
 */
public class WyslijPowiadomienieOdnosnieNadchodzacymTerminieWygasnieciaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestBeans beans;
    private TestSmtp smtp;
    /**
     * The process service proxy adds the definition of each started process here.
     */
    private final List<ProcessBuilderDefinition> started = new ArrayList<ProcessBuilderDefinition>();
    /**
     * The single row that every SQL finder call returns; a test changes its end date before
     * running the task.
     */
    private final Map<String, Object> agreement = new HashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        // The listener is started first, because its port goes into the engine properties.
        smtp = new TestSmtp();
        File template = folder.newFile("umowa.html");
        Files.write(template.toPath(), "<p>Umowa: @pr@</p>".getBytes(StandardCharsets.UTF_8));
        Properties engine = new Properties();
        engine.setProperty("AUPowiadomienieOAkceptacjiSzablon", template.getPath());
        engine.setProperty("DefaultMailMessageHandler.SourceAddress", "workflow@example.com");
        engine.setProperty("DefaultMailMessageHandler.MailServer", "127.0.0.1");
        engine.setProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1");
        engine.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
        engine.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
        engine.setProperty("DefaultMailMessageHandler.Email", "workflow@example.com");
        Shark.configure(engine);

        agreement.put("processid", "5_pu");
        // An end date 14 days ahead, which the first test expects to produce a notice.
        agreement.put("data_obowiazywania_do", LocalDate.now().plusDays(14).toString());
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("symbol_stanowiska_wp", "KP");
        context.put("nr_projektu", "U/ALF/26/0001");
        Position owner = new Position("Kierownik projektu", "KP");
        owner.setUser(new User("anowak", "Anna", "Nowak", "anna@example.com"));
        beans = TestBeans.install(
                "sqlFinder", proxy(SQLFinder.class, (name, args) -> Collections.singletonList(agreement)),
                "positionFinder", proxy(PositionFinder.class, (name, args) -> "KP".equals(args[0]) ? owner : null),
                "processService", proxy(ProcessService.class, (name, args) -> {
                    if (name.equals("getProcessContext")) {
                        // A copy is made per call, so changes the task makes to the context do not
                        // carry over into the next lookup.
                        return "5_pu".equals(args[0]) ? new HashMap<String, Object>(context) : null;
                    }
                    // Any other method is treated as a process start: its first argument is
                    // recorded, and "6_pu" is returned as the new id.
                    started.add((ProcessBuilderDefinition) args[0]);
                    return "6_pu";
                }));
    }

    @After
    public void tearDown() throws Exception {
        beans.close();
        smtp.close();
        Shark.configure(new Properties());
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Wraps an Answer, which sees only the method name and the arguments, as a proxy of the given
     * interface.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.answer(method.getName(), args)));
    }

    @Test
    public void mailsTheOwnersPositionHolderAndStartsTheFollowUpProcess() throws Exception {
        WyslijPowiadomienieOdnosnieNadchodzacymTerminieWygasniecia.sendNotification();
        // Polls up to 50 times at 100 ms, about 5 seconds, for the listener to record a mail.
        for (int i = 0; i < 50 && smtp.getMails().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, smtp.getMails().size());
        // The recipient must be the address of the user who holds the position the agreement's
        // context names.
        assertTrue(smtp.getMails().get(0), smtp.getMails().get(0).contains("RCPT TO:<anna@example.com>"));
        assertTrue(smtp.getMails().get(0), smtp.getMails().get(0).contains("Umowa: Testowa zawartosc indeksu 1"));
        assertEquals(1, started.size());
        assertEquals("pu", started.get(0).getProcessDefId());
        // The follow-up process must be marked as started by the planned task and must take the
        // project number from the agreement's context.
        assertEquals("ZADANIE_ZAPLANOWANE", started.get(0).getVariables().get("rodzaj_obiegu"));
        assertEquals("U/ALF/26/0001", started.get(0).getVariables().get("nr_projektu"));
    }

    /** An agreement that ended last year is not due for a notice: no mail and no follow-up process. */
    @Test
    public void leavesOutAnAgreementThatHasAlreadyEnded() throws Exception {
        agreement.put("data_obowiazywania_do", LocalDate.now().minusYears(1).toString());
        WyslijPowiadomienieOdnosnieNadchodzacymTerminieWygasniecia.sendNotification();
        // No polling is done here, so only the missing process start is asserted.
        assertEquals(0, started.size());
    }
}
