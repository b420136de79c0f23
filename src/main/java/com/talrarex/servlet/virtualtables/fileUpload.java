/*
 * Imports rows into a virtual table from an uploaded .txt or .xls file posted as multipart form
 * data. doPost parses the request with commons-fileupload under a 1.2 MB cap. doFileUpload then
 * reads the tableId and clear form fields and picks the file's stream. importFromTxt or
 * importFromXls map the file's header row to table columns and turn the remaining rows into Record
 * objects. They hand these to saveRecords, which appends them after the table's current row count
 * in one Hibernate transaction. Per-request state (userId, tableId, items and the two extension
 * flags) lives in servlet fields, and doPost is synchronized so one instance processes one upload
 * at a time.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.util.virtualtables.MyJXLException;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.RecordHelper;
import com.talrarex.util.virtualtables.TablesImporter;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class fileUpload extends HttpServlet {

    /**
     * Set at each doPost from the session's username attribute; String.valueOf turns a missing
     * attribute into the text "null". saveRecords passes it to every saved record.
     */
    protected String userId; // id usera, ktory przeprowadza upload
    /**
     * Assigned only when a tableId form field is present and never reset between requests, so a
     * request without that field uses the value left by an earlier one.
     */
    protected String tableId; // id tabeli
    protected java.util.List<FileItem> items; // lista ze zparsowanym przeslanym requestem
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(fileUpload.class);

    /**
     * Set by czyZleRozszerzenie from the file name, reset at the start of each doFileUpload, and
     * read after its loop to choose the importer.
     */
    private boolean czyTxt;
    private boolean czyXls;
    // funkcja init

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        tableId = null;
        items = null;
    }

    // funkcja doGet()

    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
    }
    // funkcja doPost()

    public synchronized void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        String jsonResult = null; // wysylany json
        userId = String.valueOf(request.getSession().getAttribute("username"));

        // A non-multipart request is only logged; the response body stays empty.
        if (!ServletFileUpload.isMultipartContent(request)) {
            String msg = "Próba wysłania niepoprawnej treści do servletu.\n ";
            msg += "\tpowinno być 'multipart/form-data.";
            log.error(msg);
            return;
        }
        // Create a factory for disk-based file items
        FileItemFactory factory = new DiskFileItemFactory();

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Caps the whole request size in bytes; exceeding it makes parseRequest throw
        // SizeLimitExceededException.
        upload.setSizeMax(1200000); // ok. 1,2 MB
        items = null;

        try {
            items = upload.parseRequest(request);
        } catch (FileUploadBase.SizeLimitExceededException fe) {
            log.error("niestety wyslany plik byl za duzy..", fe);
            jsonResult = "{success : false, msg : Ext.ux.talrarex.VTDict.za_duzy_plik }";
        } catch (FileUploadException e) {
            log.error("nie udalo sie przetworzyc zapytania.", e);
            jsonResult = "{success : false, msg : Ext.ux.talrarex.VTDict.nie_udalo_sie }";
            log.error(e.getMessage(), e);
            response.setContentType("text/html");
            response.getWriter().println(jsonResult);
            return;
        }

        // wykonuj upload (items jest null tylko po przekroczeniu limitu rozmiaru)
        if (items != null) {
            // MyJXLException means no header field matched a column, and IllegalArgumentException
            // is reported as illegal characters. Other exceptions, such as a HibernateException
            // from saveRecords, leave doPost uncaught.
            try {
                jsonResult = doFileUpload(items);
            } catch (MyJXLException e) {
                log.error("nie znaleziono żadnej odpowiadającej kolumny w pliku", e);
                jsonResult = "{success : false, msg : Ext.ux.talrarex.VTDict.brak_odpow_kolumny }";
            } catch (IllegalArgumentException e) {
                log.error("Dokument zawierał niedozwolone znaki", e);
                jsonResult = "{success : false, msg : Ext.ux.talrarex.VTDict.niedozwolone_znaki }";
            }
        }

        // wyslij odpowiedz do usera
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // When doFileUpload returns null because no file with an accepted extension was seen, the
        // text null is printed.
        out.println(jsonResult);
        log.debug("wysłano odpowiedź: " + jsonResult);
    }
    // funkcja doFileUpload()

    private String doFileUpload(List<FileItem> items) throws MyJXLException {
        // Presence of a "clear" field alone turns clearing on, whatever its value.
        boolean clear = false; // czy usunac wartosci w tabeli przed zapisaniem nowych
        String result = null;
        czyTxt = false;
        czyXls = false;
        InputStream uploadedStream = null; // wskaznik do pliku, w ktorym jest nasz upload


        // Fields and files may arrive in any order. With several files, uploadedStream keeps the
        // last one while the flags keep every accepted extension.
        for (FileItem item : items) {

            if (item.isFormField()) {
                // walidacja..
                if (item.getFieldName().compareTo("tableId") == 0) {
                    tableId = item.getString();
                }
                if (item.getFieldName().compareTo("clear") == 0) {
                    clear = true;
                }
            } else {
                // plik wysłany
                // najpierw walidacja..
                if (czyZleRozszerzenie(item.getName())) {
                    // sie nie udalo
                    result = badFilExtensionJSON();
                    log.error("próba importu z pliku o nazwie: " + item.getName());
                    return result; // * TODO do zastanowienia sie czy np nie wyjatek
                }
                try {
                    uploadedStream = item.getInputStream();
                } catch (IOException e) {
                    log.error("problemy z przetwarzaniem przeslanego pliku: "
                            + item.getName());
                    log.error(e.getMessage(), e);
                }
            }
        } // koniec fora
        // The .txt importer wins when both flags are set.
        if (czyTxt) {
            return importFromTxt(tableId, uploadedStream, clear);
        } else if (czyXls) {
            return importFromXls(tableId, uploadedStream, clear);
        }
        return null;
    }// koniec doFileUpload

    /**
     * Treats the first line as the semicolon-separated header and passes the rest of the reader to
     * TablesImporter.getRecords with the matched columns. An empty stream or a header with no
     * known column throws MyJXLException. An IOException becomes the processing-problem reply.
     * Closing the reader in finally also closes the uploaded stream.
     */
    public String importFromTxt(String tableId, InputStream uploadedStream, boolean clear) throws MyJXLException {
        // bufor dla wejsciowego strumienia
        BufferedReader br = new BufferedReader(new InputStreamReader(uploadedStream));
        ArrayList<Record> records = null;
        String result = null;

        // zaczynamy od pierwszej lini, by przeanalizowac kolumny
        try {
            String line = br.readLine();
            if (line == null) {
                throw new MyJXLException("nie znaleziono żadnej odpowiadającej kolumny!");
            }

            // analizuj jaki typ to linia
            /* zalozmy, ze nagłówek to:
             * test_nazwa;test_nazwa2;test_nazwa3
             */
            ArrayList<Column> columns = rozpoznajKolumny(line, tableId);
            if (columns.size() <= 0) {
                log.error("powinna być jakaś kolumna w pliku tekstowym!");
                throw new MyJXLException("nie znaleziono żadnej odpowiadającej kolumny!");
            }
            log.debug("kolumn: " + columns.size());
            if (log.isDebugEnabled()) {
                for (Column c : columns) {
                    log.debug("kolumna " + c.getId() + "nazwa: " + c.getName());
                }
            }
            // pobieramy rekordy z dalszych linii
            TablesImporter tti = new TablesImporter();
            records = tti.getRecords(br, columns);
            // debug
            if (log.isDebugEnabled()) {
                log.debug("mamy rekordów: " + records.size());
                for (Record r : records) {
                    log.debug(r.toJsonString());
                }
            }
            // sprawdz czy jest potrzeba wyczyscic poprzednie wartosci
            if (clear) {
                VTable.clearTableValues(tableId);
            }

            result = saveRecords(records, tableId);
        } catch (IOException e) {
            log.error("problemy z przetwarzaniem pliku uploadowanego", e);
            log.error(e.getMessage(), e);
            result = "{success : false, msg : Ext.ux.talrarex.VTDict.problemy_z_przetw }";
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Reads only the first sheet of the workbook. Row 0 supplies the column ids, and the remaining
     * rows become records via readRecordsFromSheet. As in the text path, clearing happens only
     * after parsing, and BiffException or IOException become the processing-problem reply. The
     * workbook and the stream are closed in finally.
     */
    private String importFromXls(String tableId, InputStream uploadedStream, boolean clear)throws MyJXLException {
        ArrayList<Column> columns = null;
        ArrayList<Record> records;
        String result = null;
        Workbook workbook = null;
        Sheet sheet = null;

        try {
            // jxl throws BiffException when the stream is not a BIFF (.xls) workbook.
            workbook = Workbook.getWorkbook(uploadedStream);
            sheet = workbook.getSheet(0);

            // wyciagnij wszystkie kolumny
            columns = rozpoznajKolumny(sheet, tableId);

            // Only the first header cell must resolve to a column; later unresolved entries stay
            // in the list as null placeholders, so list index j still matches sheet column j.
            if (columns.isEmpty() || columns.get(0) == null) {
                log.error("powinna być jakaś kolumna w arkuszu Excela!");
                throw new MyJXLException("nie znaleziono żadnej odpowiadającej kolumny!");
            }
            log.debug("próba wczytania rekordów do tabeli: " + tableId);
            records = readRecordsFromSheet(sheet, columns);
            // sprawdz czy jest potrzeba wyczyscic poprzednie wartosci
            if (clear) {
                VTable.clearTableValues(tableId);
            }
            result = saveRecords(records, tableId);

        } catch (BiffException e) {
            log.error("czytanie pliku BIFF? nie powinno mieć miejsca..", e);
            result = "{success : false , msg: Ext.ux.talrarex.VTDict.problemy_z_przetw }";
        } catch (IOException e) {
            log.error("błąd w czytaniu pliku xls", e);
            result = "{success : false , msg: Ext.ux.talrarex.VTDict.problemy_z_przetw }";
        } finally {
            if (workbook != null) {
                workbook.close();
            }
            if (uploadedStream != null) {
                try {
                    uploadedStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * funkcja czyta rekordy z pliku xls
     */
    private ArrayList<Record> readRecordsFromSheet(Sheet sheet, ArrayList<Column> columns) {
        int ileKolumn = columns.size();
        if (ileKolumn <= 0) {
            /* nie ma żadnych kolumn */
            return null;
        }
        ArrayList<Record> records = new ArrayList<Record>();

        // zaczynamy w drugim wierszu..
        int ile = sheet.getRows();
        for (int i = 1; i < ile; i++) {
            // bierz rekordy..
            Record rec = new Record(i);

            for (int j = 0; j < ileKolumn; j++) {
                // bierz kolumny..
                String value = sheet.getCell(j, i).getContents();
                Column c = columns.get(j);
                if (c == null) {
                    log.error("wystąpiła pusta kolumna. indeks kolumny: " + j);
                } else {
                    // zapamietaj
                    log.debug("ustawiam wartość: " + value + " w kolumnie: " + c.getId());
                    // Each value is stored under the column id together with the column's type id.
                    rec.setValue(c.getId(), value,
                            c.getType().getId()); // * TODO typ do sprawdzenia..
                }
            }
            records.add(rec);
        }

        return records;
    }

    /**
     * funkcja rozpoznająca kolumny.
     */
    private ArrayList<Column> rozpoznajKolumny(Sheet sheet, String tableId) {
        int ile = sheet.getColumns();
        if (ile <= 0) {
            log.error("J Excel API mowi, że w arkuszu jest 0 kolumn! ilosc kolumn: " + sheet.getColumns());
            // * TODO do zastanowienia sie niedobrze, zeby to tutaj zostalo..
        }
        ArrayList<Column> cols = new ArrayList<Column>();
        for (int i = 0; i < ile; i++) {
            String columnId = sheet.getCell(i, 0).getContents();
            if (columnId.compareTo("") == 0) {
                return cols;
            } else {
                cols.add(VColumn.getColumn(tableId, columnId));
            }
        }

        return cols;
    }

    /**
     * Numbers new rows from the table's stored row count. For example, with 10 rows and 3
     * non-empty records the rows are saved as 10, 11 and 12, and the table's count becomes 13.
     * Empty records are skipped without using up a number. An unknown table throws
     * HibernateException before anything is written. A failed commit is rolled back and the
     * original exception is rethrown.
     */
    private String saveRecords(ArrayList<Record> records, String tableId) {
        RecordHelper rh = new RecordHelper(tableId);
        rh.load();

        Session session = HibernateUtil.getSession();
        Transaction tx = session.beginTransaction();
        Table table = (Table) session.get(Table.class, new String(tableId));
        if (table == null) {
            log.error("nie istnieje tabela: " + tableId);
            throw new HibernateException("nie istnieje tabela: " + tableId,
                    new Exception());
        }
        int rowNo = table.getRows();
        for (Record rec : records) {
            if (!rec.isEmpty()) {
                rh.saveRecord(session, rowNo, rec, userId);
                rowNo++;
            }
        }
        table.setRows(rowNo);
        session.saveOrUpdate(table);
        try {
            tx.commit();
            return "{success : true, msg: Ext.ux.talrarex.VTDict.udalo_sie }";
        } catch (HibernateException he) {
            try {
                tx.rollback();
            } catch (HibernateException he2) {
                // The message of the commit failure is logged with the rollback failure attached
                // as cause.
                log.error(he.getMessage(), he2);
            }
            throw he;
        }
    }

    /**
     * Splits the text header on ';' and looks up each part as a column id. The part after the last
     * separator is looked up too, so a line without ';' is treated as one id. Unknown ids are
     * dropped: "a;x;b" with x unknown gives [a, b]. Unlike the sheet variant, list positions then
     * no longer match field positions.
     */
    private ArrayList<Column> rozpoznajKolumny(String line, String tableId) {
        int index; // na strumien.. tymczasowe wiadomo..
        final char separator = ';'; // TODO do zrobienia tutaj jakas ladna magia, by np przetnic po srednikach jak i tabulatorach.. ( / ) :-\
        ArrayList<Column> columns = new ArrayList<Column>();
        String tmp = line;
        while ((index = tmp.indexOf(separator)) >= 0) {
            String value = tmp.substring(0, index);
            tmp = tmp.substring(index + 1);
            Column c = VColumn.getColumn(tableId, value);
            if (c == null) {
                // * TODO do zrobienia jakies ostrzezenie dla usera o tym ze takiej kolumny nie ma..
            } else {
                columns.add(c);
            }
        }
        // tu tez czesto cos jest do dodania.. a pierwsze wywalilo by null..
        Column c = VColumn.getColumn(tableId, tmp);
        if (c != null) {
            columns.add(c);
        }
        return columns;
    }

    // funkcja zwracajaca informacje z niepoprawnym rozszerzeniu pliku.. (tak dodatkowa)

    private String badFilExtensionJSON() {
        return "{success : false, msg : Ext.ux.talrarex.VTDict.zle_rozsz_pliku}";
    }

    // czy zle rozszerzenie?
    private boolean czyZleRozszerzenie(String name) {
        // ustaw pola..
        if (name == null || name.length() < 4) {
            return true;
        }
        String tmp = name.substring(name.length() - 4);
        if (tmp.compareToIgnoreCase(".txt") == 0) {
            czyTxt = true;
            return false; // czy na pewno?
        } else if (tmp.compareToIgnoreCase(".xls") == 0) {
            czyXls = true;
            return false;
        } else {
            return true;
        }
    }
}
// TODO metoda doDebug(String msg) do wypisywania informacji jesli debugEnabled..
