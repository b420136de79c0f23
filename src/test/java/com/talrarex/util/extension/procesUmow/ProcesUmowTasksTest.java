/*
 * Tests the contract process's legal-department data chooser, the task that records the current
 * reviewer's acceptance, and six form validators. setUp installs proxy beans whose answers depend
 * on fixed process ids, activity ids, logins and role or class ids. Each test picks ids that land
 * on a chosen branch of those answers, so the expected pass or fail follows from the stub data.
 * processService hands out a copy of context and keeps the map written back in saved, which the
 * acceptance test reads.
 */
package com.talrarex.util.extension.procesUmow;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.talrarex.util.extension.procesUmow.automaticTasks.AU_OkreslenieOsobyAkceptujacej;
import com.talrarex.util.extension.procesUmow.datachoosers.DC_OsobaZDzialuPrawnego;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.talrarex.util.extension.procesUmow.validators.WalidatorArchiwizacjiPodpisanychUmow;
import com.talrarex.util.extension.procesUmow.validators.WalidatorDodanegoKomentarza;
import com.talrarex.util.extension.procesUmow.validators.WalidatorPodpietychDokumentowAUOkreslenieUmowy;
import com.talrarex.util.extension.procesUmow.validators.WalidatorPodpisanieWZarzadzieISkanowanieUmowy;
import com.talrarex.util.extension.procesUmow.validators.WalidatorPrzekazaniaDoInnejOsobyADP;
import com.talrarex.util.extension.procesUmow.validators.WalidatorPrzygotowanieDokumentuWypowiedzenia;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

/**
 * The contract process's jobs that came in with the advanced search: the legal department's chooser (users of the
 * process role, through PUTools) and the task that records the current reviewer's acceptance.
 */
public class ProcesUmowTasksTest {

    private final User anna = new User("anowak", "Anna", "Nowak", "anna@example.com");
    private final User jan = new User("jkowalski", "Jan", "Kowalski", "jan@example.com");
    private final Map<String, Object> context = new HashMap<String, Object>();
    private Map<String, Object> saved;
    private TestBeans beans;

    @Before
    public void setUp() {
        // Id 7 is what links this role to its users: findByRoleId answers anna and jan only for 7.
        Role legal = new Role("proces_umow", "pu", "proces_umowpudzial_prawny");
        legal.setId(7L);
        beans = TestBeans.install(
                "roleService", proxy(RoleService.class, (name, args) -> name.equals("getRole") && args.length == 3
                        && Arrays.asList(args).equals(Arrays.asList("proces_umow", "pu", "proces_umowpudzial_prawny")) ? legal : null),
                "userFinder", proxy(UserFinder.class, (name, args) -> name.equals("findByRoleId") ? (Long.valueOf(7).equals(args[0])
                        ? Arrays.asList(anna, jan) : Collections.emptyList())
                        : name.equals("findByUserName") ? ("anowak".equals(args[0]) ? anna : jan) : null),
                "positionFinder", proxy(PositionFinder.class, (name, args) -> Collections.singletonList(
                        new Position("stanowisko", "anowak".equals(args[0]) ? "PRAWNIK" : "KIEROWNIK"))),
                "documentFinder", proxy(DocumentFinder.class, (name, args) -> name.equals("getDocumentsFromActivity")
                        ? ("1_pu".equals(args[0]) && "2_pu_skan".equals(args[1]) ? Collections.singletonList(new WfDocument(1L, 3L, null))
                                : Collections.emptyList())
                        : "1_pu".equals(args[0]) ? Arrays.asList(new WfDocument(1L, 3L, null), new WfDocument(2L, 5L, null))
                        : Collections.singletonList(new WfDocument(4L, 4L, null))),
                "documentClassService", proxy(DocumentClassService.class, (name, args) -> {
                    DocumentClass dc = new DocumentClass();
                    // Id 3 is named "Projekt umowy", id 4 "Wypowiedzenia- umowy", and every other
                    // id "Faktury". Combined with the documents above, process 1_pu passes the
                    // draft check and 8_wu passes the termination check.
                    dc.setName(Long.valueOf(3).equals(args[0]) ? "Projekt umowy" : Long.valueOf(4).equals(args[0]) ? "Wypowiedzenia- umowy" : "Faktury");
                    return dc;
                }),
                "commentService", proxy(CommentService.class, (name, args) -> "2_pu_adp".equals(args[0])
                        ? Collections.singletonList(new Comment()) : Collections.emptyList()),
                "processService", proxy(ProcessService.class, (name, args) -> {
                    if (name.equals("getProcessContext")) {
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
                (p, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args)));
    }

    @Test
    public void legalDepartmentChooserListsTheRolesUsersMatchingTheQuery() {
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("GetDataChooserContentServlet_parameter_query", "Kowal");
        // The query "Kowal" matches only jkowalski among the two users of role 7.
        List<HashMap<String, String>> rows = new DC_OsobaZDzialuPrawnego().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(1, rows.size());
        assertEquals("jkowalski", rows.get(0).get("osoba_z_dzialu_prawnego_login"));
    }

    @Test
    public void theLastReviewersAcceptanceCompletesTheOpinions() throws Exception {
        // jkowalski is second in osoba_opiniujaca_login, and only the second acceptance slot is
        // empty. Recording his acceptance turns "Tak;" into "Tak;Tak", and with every slot filled
        // wszyscy_zaopiniowali becomes "TAK".
        context.put("aktualnie_opiniujacy", "jkowalski");
        context.put("wlasciciel_projektu_log", "anowak");
        context.put("dzial", "D1;D2");
        context.put("osoba_opiniujaca", "Anna;Jan");
        context.put("osoba_opiniujaca_login", "anowak;jkowalski");
        context.put("data_akceptacji", "2026-01-01;");
        context.put("czy_zaakceptowal", "Tak;");
        context.put("oopiniujaca_login_copy", "anowak;jkowalski");
        AU_OkreslenieOsobyAkceptujacej.execute(new AppParameter(null, null, null, "1_pu", String.class),
                new AppParameter(null, null, null, "2_pu_akceptacja", String.class), new AppParameter());
        assertEquals("Tak;Tak", saved.get("czy_zaakceptowal"));
        assertEquals("TAK", saved.get("wszyscy_zaopiniowali"));
        // PRAWNIK can only come from a lookup of anowak, the owner here, and KIEROWNIK from any
        // other login.
        assertEquals("PRAWNIK", saved.get("symbol_stanowiska_wp"));
        assertEquals("KIEROWNIK", saved.get("symbol_stanowiska_osoby_merytorycznej"));
    }

    @Test
    public void handingOverNeedsTheLegalDepartmentsPersonAndAComment() {
        CustomActivityForm form = new CustomActivityForm();
        form.setProcessId("1_pu");
        form.setActivityId("3_pu_adp");
        ValidationErrors errors = new ValidationErrors();
        // Activity 3_pu_adp has no comment and the context names no legal-department person, so
        // two errors are expected.
        new WalidatorPrzekazaniaDoInnejOsobyADP().validate(form, errors);
        assertEquals(2, errors.getGlobalErrors().size());

        // Set before validating, because the validator reads a fresh copy of context on each
        // getProcessContext call.
        context.put("osoba_z_dzialu_prawnego", "Jan Kowalski");
        form.setActivityId("2_pu_adp");
        errors = new ValidationErrors();
        new WalidatorPrzekazaniaDoInnejOsobyADP().validate(form, errors);
        assertEquals(0, errors.getGlobalErrors().size());
    }

    /** The validator's global errors for the form of that process and activity. */
    private static List<String> errors(CustomValdadorFormValidator validator, String processId, String activityId) {
        CustomActivityForm form = new CustomActivityForm();
        form.setProcessId(processId);
        form.setActivityId(activityId);
        ValidationErrors errors = new ValidationErrors();
        validator.validate(form, errors);
        return errors.getGlobalErrors();
    }

    @Test
    public void archivingSignedAgreementsNeedsADocumentAttachedToTheTask() {
        // Only 2_pu_skan has a document attached directly to the task; 4_pu_arch has none.
        assertEquals(Collections.emptyList(), errors(new WalidatorArchiwizacjiPodpisanychUmow(), "1_pu", "2_pu_skan"));
        assertEquals(Arrays.asList("Do zadania nie podpięto skanu archiwizowanej umowy !"),
                errors(new WalidatorArchiwizacjiPodpisanychUmow(), "1_pu", "4_pu_arch"));
    }

    @Test
    public void signingInTheBoardNeedsTheScanAttachedToTheTask() {
        assertEquals(Collections.emptyList(), errors(new WalidatorPodpisanieWZarzadzieISkanowanieUmowy(), "1_pu", "2_pu_skan"));
        assertEquals(Arrays.asList("Nie podpięto zeskanowanej umowy !"),
                errors(new WalidatorPodpisanieWZarzadzieISkanowanieUmowy(), "1_pu", "5_pu_zarzad"));
    }

    @Test
    public void theAgreementStageNeedsADraftOrAnnexInTheProcess() {
        // The documents of 1_pu include one whose class resolves to "Projekt umowy", while 8_wu
        // has only the document whose class resolves to "Wypowiedzenia- umowy".
        assertEquals(Collections.emptyList(), errors(new WalidatorPodpietychDokumentowAUOkreslenieUmowy(), "1_pu", "6_pu_au"));
        assertEquals(Arrays.asList("Nie podpięto dokumentów do klas 'Projekt umowy' lub 'Aneksy do umów'!"),
                errors(new WalidatorPodpietychDokumentowAUOkreslenieUmowy(), "8_wu", "9_wu_au"));
    }

    @Test
    public void theTerminationStageNeedsATerminationDocumentInTheProcess() {
        // The mirror of the previous test: 8_wu has the termination class and 1_pu does not.
        assertEquals(Collections.emptyList(), errors(new WalidatorPrzygotowanieDokumentuWypowiedzenia(), "8_wu", "9_wu_przyg"));
        assertEquals(Arrays.asList("Nie podpięto dokumentu do klasy 'Wypowiedzenia- umowy'"),
                errors(new WalidatorPrzygotowanieDokumentuWypowiedzenia(), "1_pu", "6_pu_au"));
    }

    @Test
    public void steppingBackNeedsACommentOnTheTask() {
        // The comment stub answers only for 2_pu_adp, so 3_pu_adp must fail.
        assertEquals(Collections.emptyList(), errors(new WalidatorDodanegoKomentarza(), "1_pu", "2_pu_adp"));
        assertEquals(Arrays.asList("Przy cofnieciu wymagane jest dodanie komentarza !"),
                errors(new WalidatorDodanegoKomentarza(), "1_pu", "3_pu_adp"));
    }
}
