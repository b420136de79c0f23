package com.talrarex.integration.sap;

import com.talrarex.util.extension.SAPContentServerException;
import com.talrarex.util.extension.SAPContentServerTools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class DocGet implements ActionExecutor {
    public static Logger log = Logger.getLogger(DocGet.class);
    private static final String NEW_LINE = "\r\n";
    private static final String DOUBLE_DASH = "--";

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
        log.info("****************** SAPContentServer - docGet ******************");
        int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; //Kod statusu odpowiedzi na wykonanie polecenia docGet
        String serverName = "SAP Content Server";
        String errorDescr = ""; //Zawiera opis błędu jeżeli nie udało wykonać się polecenia docGet

        ArrayList<byte[]> buffers = null;
        byte[] buf = null;
        String[] bodyResults = null;

        int sizeOfBodyResults = 0; //9 nagłówków + nrOfComps * 10 -> rezerwuje nagłówki dla dokumentu i wszystkich komponentów
        int nrOfComps = 0; //Liczba komponentów. Data, note, descr liczone osobno


        /**terminator*/
        String boundary = "A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895";
        /**
         * pola nagłówków używane do zwrócenia danych dokumentu
         */
        String XdateC = "";
        String XtimeC = "";
        String XdateM = "";
        String XtimeM = "";
        String XnumberComps = "";
        String XcontentRep = "";
        String XdocId = "";
        String XdocStatus = "";
        String XpVersion = "";

        /**
         * pola nagłówków używane do zwrócenia danych o komponencie
         */
        String docVersion = "";
        String compContentType = "";
        String compCharset = "";
        String compVersion = "";
        String compContentLength = "";
        String XcompId = "";
        String XcontentLength = "";
        String XcompDateC = "";
        String XcompTimeC = "";
        String XcompDateM = "";
        String XcompTimeM = "";
        String XcompStatus = "";

        /**opisy komponentów zwracanych na wyjściu*/
        String[] compLinesTable = {
                "Content-Type: ", //0
                "Content-Length: ", //1
                "X-compId: ", //2
                "X-Content-Length: ", //3
                "X-compDateC: ", //4
                "X-compTimeC: ", //5
                "X-compDateM: ", //6
                "X-compTimeM: ", //7
                "X-compStatus: ", //8
                "X-pVersion: " //9
        };

        try {
            String pVersion = request.getParameter("pVersion"); //Wartość parametru pVersion z URL-a
            String contRep = request.getParameter("contRep"); //Wartość parametru contRep z URL-a
            String docId = request.getParameter("docId"); //Wartość parametru docId z URL-a
            String accessMode = request.getParameter("accessMode"); //Wartość parametru accessMode z URL-a
            String authId = request.getParameter("authId"); //Wartość parametru arhId z URL-a
            String expiration = request.getParameter("expiration"); //Wartość parametru expiration z URL-a
            String secKey = request.getParameter("secKey"); //Wartość parametru secKey z URL-a

            log.debug("pVersion: " + pVersion);
            log.debug("contRep: " + contRep);
            log.debug("docId: " + docId);
            log.debug("accessMode: " + accessMode);
            log.debug("authId: " + authId);
            log.debug("expiration: " + expiration);
            log.debug("secKey: " + secKey);

            /**przy podanym secKey wymagane są parametry accessMode, authId i expiration oraz podpis certyfikatem zapisanym przez certSet*/
            if (StringUtils.isNotBlank(secKey) && (StringUtils.isBlank(accessMode) || StringUtils.isBlank(authId) || StringUtils.isBlank(expiration) || !AdminContRep.isSigned(request))) {
                statusCode = HttpServletResponse.SC_UNAUTHORIZED;
                errorDescr = "Nieautoryzowany dostep";
                throw new SAPContentServerException(errorDescr);
            }

            /**jeżeli brakuje któregoś z parametrów pVersion, contRep, docId lub accessMode nie równa się r */
            if (StringUtils.isBlank(pVersion) || StringUtils.isBlank(contRep) || StringUtils.isBlank(docId) || (accessMode != null && !accessMode.equalsIgnoreCase("r"))) {
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
                errorDescr = "URL nie definiuje poprawnie wszystkich obowiazkowych parametrow dla akcji docGet";
                throw new SAPContentServerException(errorDescr);
            }

            log.info("Translacja repozytorium " + contRep + " z SAP na repozytorium systemu PlusWorkflow");

            /**
             * Właściwości ustawione w SharkProperties, na podstawie wartości contRep
             * wzrócone jest repozytorium PlusWorkflow, w którym należy wyszukać dokument
             */
            String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);

            /**Jeżeli nie udało się przetłumaczyć repozytorium SAP na rzeczywiste repozytorium w systemie PlusWorkflow*/
            if (StringUtils.isBlank(docClassName)) {
                statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                errorDescr = "Niepoprawna translacja repozytirum SAP na repozytorium PlusWorkflow";
                throw new SAPContentServerException(errorDescr);
            }

            log.info("Repozytorium po translacji: " + docClassName);

            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

            DocumentClass documentClass = documentClassService.getDocumentClass(docClassName, new String[0]);

            /**jeżeli nie udało się pobrać repozytorium*/
            if (documentClass == null) {
                statusCode = HttpServletResponse.SC_NOT_FOUND;
                errorDescr = "Repozytorium " + contRep + " nie istnieje w systemie";
                throw new SAPContentServerException(errorDescr);
            } else {
                log.debug("W Content Server istnieje repozytorium " + contRep);

                Long documentClassId = documentClass.getId();

                DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();

                /**Pobiera listę wskaźników dla danego repozytorium*/
                List<DocumentClassIndex> docClassIndexes = documentClassIndexFinder.findByDocumentClass(documentClassId);

                /**mapa z informacjami na temat dokumentu*/
                Map<Long, Object> indexes = new HashMap<>();

                /**umieszczenie w mapie informacji o id dokumentu*/
                indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "docId"), docId);

                /**umieszczenie w mapie informacji o wersji dokumentu*/
                indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "pVersion"), pVersion);

                FileFinder fileFinder = FinderFactory.getFileFinder();

                List<WfFile> files = fileFinder.findByIndexes(indexes, documentClass.getId());
                if (CollectionUtils.isEmpty(files)) {
                    statusCode = HttpServletResponse.SC_NOT_FOUND;
                    errorDescr = "Blad podczas importu fizycznego dokumentu (" + contRep + " " + documentClass.getDescription() + "," + docId + ")";
                    throw new SAPContentServerException(errorDescr);
                }

                WfFile file = files.get(0);

                /**Rozpoczęcie ustawiania nagłówków dla odpowiedzi do SAP­a na podstawie informacji z pobranego dokumentu*/
                log.debug("Ustawianie informacji o dokumencie");

                String[] fileDate = null;

                /**Pobranie daty dokumentu*/
                Date dFileDate = file.getFileDate();

                /**Podzielenie daty do dokumentu na tablicę daty + czas (1 miejsce w tablicy data, 2 miejsce w tablicy czas)*/
                if (dFileDate != null) {
                    fileDate = dFileDate.toString().split(" ");
                }

                /**Ustawienie daty utworzenia i modyfikacji dokumentu*/
                if (fileDate != null) {
                    XdateC = fileDate[0]; //Data w formacie yyyy-MM-dd
                    XtimeC = fileDate[1].split("\\Q.\\E")[0]; //Czas w formacie HH:mm:ss
                    XdateM = fileDate[0]; //Data w formacie yyyy-MM-dd
                    XtimeM = fileDate[1].split("\\Q.\\E")[0]; //Czas w formacie HH:mm:ss
                }

                /**ustawienie nazwy repozytorium w którym znajduje się dokument*/
                XcontentRep = documentClass.getName();
                /**Ustawienie id pobieranego dokumentu*/
                XdocId = docId;
                /**z racji tego, że ciągle używana jest tylko jedna wersja dokumentów to one zawsze jest ustawiony jako online*/
                XdocStatus = "online";
                /**a ponieważ używany tylko jedna wersja dokumentu to wersja jest tożsama z ową wersją*/
                XpVersion = pVersion;

                boolean dataOn = false;
                boolean descrOn = false;
                boolean noteOn = false;
                int position = 9; //Aktualne miejsce w tabeli w którym wpisuje się informacje o komponentach dokumentu

                buffers = new ArrayList<>();
                boolean isDataAvailable = false;
                int availableBytes = 0; //Liczba bajtów do pobrania

                /**Pobranie imienia pliku*/
                String name = file.getFileName();

                File document = null;
                FileInputStream inStream = null;

                /**Pobranie dokumentu*/
                document = new File(file.getFullPath());

                try {
                if (document.exists()) {
                    inStream = new FileInputStream(document);
                    isDataAvailable = true;
                    /**Pobranie informacji o ilości bajtów do wczytania*/
                    availableBytes = inStream.available();
                }

                if (isDataAvailable && availableBytes > 0) {
                    nrOfComps++;
                    dataOn = true;
                    /**Wczytaie z dokumentu wszystkich bajtów do tablicy*/
                    buf = IOUtils.toByteArray(inStream);
                    /**dodanie tablicy z bajtami aktualnego dokumentu do wspólnego zbioru wszystkich bajtów*/
                    buffers.add(buf);

                    /**Zwolnienie zasobów*/
                    inStream.close();
                }
                } finally {
                    IOUtils.closeQuietly(inStream);
                }

                String fileDescr = file.getDescription(); // opis dokumentu

                if (StringUtils.isNotBlank(fileDescr)) {
                    noteOn = true;
                    nrOfComps++;
                }

                log.debug("Pobieranie dokumentu i jego komponentow");

                /**
                 * Tablica zawierająca wszystkie komponenty oraz nagłówki dla dokumentu. To z tej tablicy jest tworzona odpowiedź do SAP­a
                 * dokument ma do rezerwacji miejsc tyle ile komponentów razy 10 plus 9 miejsc dla ogólnych nagłówków
                 */
                sizeOfBodyResults = 9 + nrOfComps * 10; // 9 + 1 * 10 = 19
                XnumberComps = String.valueOf(nrOfComps); // X-numComps: 1
                bodyResults = SAPContentServerTools.putDocHeaderToTable(sizeOfBodyResults, XdateC, XtimeC, XdateM, XtimeM, XcontentRep, XnumberComps, XdocId, XdocStatus, XpVersion);

                if (dataOn) {
                    String sExt = ""; //Rozszerzenie dokumentu
                    String[] dotSplit = name.split("\\Q.\\E"); //Podzielenie nazwy dokumentu i uzyskanie z rozszerzenia
                    if (dotSplit.length > 1) {
                        sExt = dotSplit[dotSplit.length - 1];
                        compContentType = SAPContentServerTools.getMIMETypeFromExt(sExt); //Typ dokumentu -> Content-Type: application/msword
                    } else {
                        compContentType = "multipart/form-data";  //Typ jeżeli nie udało pobrać się rozszerzenia dokumentu
                    }

                    InputStreamReader r = new InputStreamReader(new FileInputStream(document));
                    /**Ustawienie wartości parametrów nagłówka dla danego dokumentu*/
                    compCharset = r.getEncoding(); // Charset
                    r.close();
                    compVersion = "1"; // Version
                    compContentLength = String.valueOf(availableBytes); // Content-Length: 25804
                    XcompId = "data"; // X-compId: data
                    XcontentLength = compContentLength; // X-Content-Length: 25804
                    /**Jeżeli udało się pobrać datę dokumentu to ustawiane są parametry nagłówków wykorzystujące daty*/
                    if (fileDate != null) {
                        XcompDateC = fileDate[0]; // X-compDateC
                        XcompTimeC = fileDate[1].split("\\Q.\\E")[0]; // X-compTimeC
                        XcompDateM = fileDate[0]; // X-compDateM
                        XcompTimeM = fileDate[1].split("\\Q.\\E")[0]; // X-compTimeM
                    }
                    XcompStatus = "online"; // X-compStatus: online
                    /**umieszczenie nagłówka komponentu w tabeli nagłówków*/
                    bodyResults = SAPContentServerTools.putCompHeaderToTable(sizeOfBodyResults, position, bodyResults, compContentType, compCharset, compVersion, compContentLength, XcompId, XcontentLength, XcompDateC, XcompTimeC, XcompDateM, XcompTimeM, XcompStatus, XpVersion);
                    /**przesunięcie wskaźniku komórki tabeli z nagłówkami zawierającej poprzedni komponent na kolejny*/
                    position += 10;
                }

                if (descrOn) {
                    /**pobranie serwisu plików*/
                    FileService fileService = SpringContext.getBean(FileService.class);
                    /**pobranie zbioru opisów indeksów*/
                    Map<String, Object> indexData = fileService.getIndexData(file.getId(), documentClassId);

                    String[] descrTable = new String[0];
                    int counter = 0;
                    if (MapUtils.isNotEmpty(indexData)) {
                        descrTable = new String[indexData.size()];
                        for (String key : indexData.keySet()) {
                            Long indexId = Long.valueOf(StringUtils.substringAfter(key, "idx000"));
                            DocumentClassIndex index = documentClassIndexFinder.get(indexId);
                            Object value = indexData.get(key);
                            descrTable[counter] = index.getName() + ": " + value;
                            counter++;
                        }
                    }

                    descrTable = SAPContentServerTools.sortDescrTable(descrTable);
                    int bufSize = 0;

                    /**aktualizacja bufSize tak, aby dopisać do tego bufora wszytkie opisy indeksów dokumnetu*/
                    for (int i = 0; i < descrTable.length; i++) {
                        bufSize += descrTable[i].length();
                    }
                    buf = new byte[bufSize];
                    int actualBufLimit = 0;

                    /**przepisanie bufora do opisu wskaźników*/
                    for (int i = 0; i < descrTable.length; i++) {
                        byte[] helpBuf = descrTable[i].getBytes();

                        for (int j = 0; j < helpBuf.length; j++) {
                            buf[actualBufLimit + j] = helpBuf[j];
                        }

                        actualBufLimit += helpBuf.length;
                    }

                    /**dodaje descrTable dla aktualnego dokumentu*/
                    buffers.add(buf);

                    compContentType = "text/plain"; // Content-Type: text/plain
                    compCharset = "utf-8"; // Charset
                    compVersion = ""; // Version
                    compContentLength = String.valueOf(buf.length); // Content-Length: 207
                    XcompId = "descr"; // X-compId: descr
                    XcontentLength = compContentLength; // X-Content-Length: 207

                    /**Ustawianie dat utworzenia komponentu*/
                    if (fileDate != null) {
                        XcompDateC = fileDate[0]; // X-compDateC
                        XcompTimeC = fileDate[1].split("\\Q.\\E")[0]; // X-compTimeC
                        XcompDateM = fileDate[0]; // X-compDateM
                        XcompTimeM = fileDate[1].split("\\Q.\\E")[0]; // X-compTimeM
                    }

                    XcompStatus = "online"; // X-compStatus: online
                    /**poprzez wykorzystanie przekazanych parametrów dochodzi do umieszczenia tych parametrów w postaci gotowych do wysłania nagłówków*/
                    bodyResults = SAPContentServerTools.putCompHeaderToTable(sizeOfBodyResults, position, bodyResults, compContentType, compCharset, compVersion, compContentLength, XcompId, XcontentLength, XcompDateC, XcompTimeC, XcompDateM, XcompTimeM, XcompStatus, XpVersion);
                    position += 10;
                }

                if (noteOn) {
                    buf = fileDescr.getBytes(); //Buf jest bitowa reprezentacja opisu dokumentu

                    /**dodaje note dla aktualnego dokumentu*/
                    buffers.add(buf);

                    compContentType = "text/plain"; // Content-Type: text/plain
                    compCharset = "utf-8"; // Charset
                    compVersion = ""; // Version
                    compContentLength = String.valueOf(buf.length); // Content-Length: 265
                    XcompId = "note"; // X-compId: note
                    XcontentLength = compContentLength; // X-Content-Length: 265
                    /**ustawienie daty komponentu gdy ta istnieje*/
                    if (fileDate != null) {
                        XcompDateC = fileDate[0]; // X-compDateC
                        XcompTimeC = fileDate[1].split("\\Q.\\E")[0]; // X-compTimeC
                        XcompDateM = fileDate[0]; // X-compDateM
                        XcompTimeM = fileDate[1].split("\\Q.\\E")[0]; // X-compTimeM
                    }
                    XcompStatus = "online"; // X-compStatus: "online";

                    /**utworzenie nagłówków bazując na wcześniej zbudowanych parametrach*/
                    bodyResults = SAPContentServerTools.putCompHeaderToTable(sizeOfBodyResults, position, bodyResults, compContentType, compCharset, compVersion, compContentLength, XcompId, XcontentLength, XcompDateC, XcompTimeC, XcompDateM, XcompTimeM, XcompStatus, XpVersion);
                    position += 10;
                }

                statusCode = HttpServletResponse.SC_OK;
            }
        } catch (SAPContentServerException e) {
            log.warn(e.getMessage());
        } catch (Exception e) {
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            errorDescr = "Blad serwera";
            log.error(e.getMessage(), e);
        }
        try {
            log.debug("Ustawianie parametrow odpowiedzi oraz kodu statusu odpowiedzi na " + statusCode);
            //Ustawiany jest parametr w odpowiedzi odpowiadający za kod statusu odpowiedzi
            response.setStatus(statusCode);

            int contentLength = 0; // Content-Length -> Liczba bajtów w całej odpowiedzi, coś jak w komendzie Linuxa wc
            if (statusCode != HttpServletResponse.SC_OK) {
                contentLength = errorDescr.length() + NEW_LINE.length();
            } else {
                nrOfComps = 0; // liczba komponentów
                contentLength += DOUBLE_DASH.length(); //Zawsze dodawane jest -- bez względu na odpowiedz
                contentLength += boundary.length(); //Boundary - terminator, jest odpornie sklejany odpowiedzi
                contentLength += NEW_LINE.length(); //jest dodawana nowa linia (znaki \r\n)

                /**następuje budowanie odpowiedzi do SAP z wykorzystaniem bodyResults..., czyli dodawane są nagłówki np. nagłówki komponentów*/
                if (bodyResults != null) {
                    for (int i = 9; i < bodyResults.length; i++) {
                        contentLength += bodyResults[i].length();
                        contentLength += compLinesTable[i % 10].length();
                        contentLength += NEW_LINE.length();
                    }
                    /**tworzenie kolejnej odpowiedzi*/
                    for (int limit = Integer.valueOf(bodyResults[5]); limit > 1; limit--) {
                        contentLength += DOUBLE_DASH.length();
                        contentLength += boundary.length();
                        contentLength += NEW_LINE.length();
                    }
                    if (buffers != null && buffers.size() > 0) {
                        for (byte[] b : buffers) {
                            contentLength += b.length;
                            contentLength += NEW_LINE.length();
                        }
                    }
                }
                //Ostatnie ustawienia długości zwracanego do SAP'a DocGeta
                contentLength += 2 * (DOUBLE_DASH.length());
                contentLength += boundary.length();
                contentLength += NEW_LINE.length();
            }

            //ustawianie długości odpowiedzi
            response.setContentLength(contentLength);
            //ustawianie nagłówka Server
            response.setHeader("Server", serverName);

            ServletOutputStream outputStream = response.getOutputStream();

            //obsługa błędów dla odpowiedzi
            if (statusCode != HttpServletResponse.SC_OK) {
                response.setContentType("text/html;charset=utf-8");
                response.setHeader("X-ErrorDescription", errorDescr);
                outputStream.println(errorDescr);
            } else {
                nrOfComps = 0;

                String reponseContentType = "";
                if (StringUtils.isNotBlank(docVersion)) {
                    reponseContentType = "multipart/form-data;boundary=" + boundary + ";version=" + docVersion;
                } else {
                    reponseContentType = "multipart/form-data;boundary=" + boundary;
                }
                //nagłowek odpowiedzi Content-Type: multipart/form-data;boundary=terminator, terminatorem jest boundary
                response.setContentType(reponseContentType);
                response.setContentLength(contentLength);

                if (bodyResults != null) {
                    response.setHeader("X-dateC", bodyResults[0]);
                    response.setHeader("X-timeC", bodyResults[1]);
                    response.setHeader("X-dateM", bodyResults[2]);
                    response.setHeader("X-timeM", bodyResults[3]);
                    response.setHeader("X-contRep", bodyResults[4]);
                    response.setHeader("X-numComps", bodyResults[5]); // liczba komponentó
                    response.setHeader("X-docId", bodyResults[6]);
                    response.setHeader("X-docStatus", bodyResults[7]);
                    response.setHeader("X-pVersion", bodyResults[8]);

                    for (int limit = 9; limit < bodyResults.length; limit += 10) {
                        outputStream.println(DOUBLE_DASH + boundary);
                        outputStream.println(compLinesTable[0] + bodyResults[limit]);
                        outputStream.println(compLinesTable[1] + bodyResults[limit + 1]);
                        outputStream.println(compLinesTable[2] + bodyResults[limit + 2]);
                        outputStream.println(compLinesTable[3] + bodyResults[limit + 3]);
                        outputStream.println(compLinesTable[4] + bodyResults[limit + 4]);
                        outputStream.println(compLinesTable[5] + bodyResults[limit + 5]);
                        outputStream.println(compLinesTable[6] + bodyResults[limit + 6]);
                        outputStream.println(compLinesTable[7] + bodyResults[limit + 7]);
                        outputStream.println(compLinesTable[8] + bodyResults[limit + 8]);
                        outputStream.println(compLinesTable[9] + bodyResults[limit + 9]);

                        buf = buffers.get(nrOfComps);
                        outputStream.write(buf);
                        outputStream.print(NEW_LINE);
                        nrOfComps++;
                    }
                }
                if (bodyResults == null || (bodyResults != null && bodyResults.length == 9)) //jeżeli nie istnieją komponenty
                {
                    outputStream.println(DOUBLE_DASH + boundary); //domyślnie zawsze jest dopisywane --
                }
                //Koniec wysyłania komponentów
                outputStream.println(DOUBLE_DASH + boundary + DOUBLE_DASH); //Koniec ostatniego komponentu
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
