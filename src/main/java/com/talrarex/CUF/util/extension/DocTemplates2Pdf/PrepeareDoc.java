package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception.InvalidTemplateException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.DelegatedFileConversionImageHandler;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf.PdfUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.DynamicTablesResolver;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.TableInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.TableUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow.WorkflowUtils;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.TempFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Document;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TrPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points that fill a .docx template (variables, headers, footers and tables) and save
 * it as .docx or convert it to PDF. Most overloads only delegate to TableUtils or WorkflowUtils.
 * Failures are logged, and callers get null instead of an exception.
 */
public class PrepeareDoc {

	/** Instancja loggera */
	private static final Logger log = LoggerFactory.getLogger(PrepeareDoc.class);

	/** Znacznik tabeli do przetworzenia */
	public static final String TAB_TO_PROC_STR =    "TABLE_TO_PROCESS_MARKER";
	
	/** Znacznik tabeli nie do przetworzenia */
	public static final String TAB_NOT_TO_PROC_STR = "TABLE_NOT_TO_PROCESS_MARKER";

	/** Znacznik tabeli bez nagłówków */
	public static final String TAB_WOUT_HDS_STRING = "TABLE_WITHOUT_HEADERS_MARKER";

	/**
	 * Generator liczb losowych do nazw plików tymczasowych
	 */
	private static final SecureRandom random = new SecureRandom();
	
	public static final String VARIABLE_MARKER = "@";

	/**
	 * Metoda uzupelnia zmienne i tabele w szablonie pliku .docx na podstawie
	 * przekazanych parametrów i tworzy plik .pdf z uzupełnionego szablonu
	 * .docx
	 * 
	 * @param inputFilePathDocx -
	 *            ścieżka systemowa do szablonu .docx w Dms
	 * @param sOutputFilePathPdf -
	 *            ścieżka systemowa z nazwą pliku do utworzenia
	 * @param mappings -
	 *            hashMapa do uzupełniania zmiennych
	 * @param listOfLists -
	 *            lista list do uzupełniania tabel
	 * @param variablesMarker -
	 *            string, którym zapisywane są zmienne w szablonie
	 * @param processId -
	 *            proces id
	 * @param whichHeaders -
	 *            flagi przekazywane do prepareDocument jako headersAdditionalFlags
	 * @param whichTables -
	 *            flagi przekazywane do prepareDocument jako tablesAdditionalFlags
	 * @return utworzony plik .pdf lub null w przypadku błędu
	 */
	public static File prepeareWordDocument(String inputFilePathDocx, String sOutputFilePathPdf, Map<String, Object> mappings,
			List<Map<String, String>> listOfLists, String variablesMarker, String processId,
			List<Boolean> whichHeaders, List<Boolean> whichTables) {

		// This is always PDF mode.
		return prepareDocument(inputFilePathDocx, sOutputFilePathPdf, mappings, listOfLists, variablesMarker, processId, whichTables, whichHeaders, true);
	}

	/**
	 * Metoda kopiuje szablon z archiwum do pliku tymczasowego, aktualizuje treść w JAXB i generuje docx lub pdf
	 * @param outputFilePath -
	 *            ścieżka systemowa z nazwą pliku do utworzenia
	 * @param mappings -
	 *            hashMapa do uzupełniania zmiennych
	 * @param tablesMaps -
	 *            lista list do uzupełniania tabel
	 * @param variablesMarker -
	 *            string, którym zapisywane są zmienne w szablonie
	 * @param processId -
	 *            proces id
	 * @param tablesAdditionalFlags -
	 *            która tabela jest dynamiczna
	 * @param headersAdditionalFlags -
	 *            jaka tabela powinna mieć nagłówki
	 * @param pdf - czy wygenerować PDF
	 * @param fileId - id pliku szablonu .docx w archiwum
	 */
	public static File prepareDocument(String outputFilePath, Map<String, Object> mappings,
			List<Map<String, String>> tablesMaps, String variablesMarker, String processId,
			List<Boolean> tablesAdditionalFlags, List<Boolean> headersAdditionalFlags, boolean pdf, Long fileId) {

		// Without a fileId nothing is generated and null is returned. The temporary copy is
		// deleted in finally, only after the nested call has written the output file.
		if (fileId != null) {
			TempFile tempFile = new TempFile();
			try (InputStream inputStream = ServiceFactory.getFileService().getFileInputStream(fileId)) {
				FileUtils.copyInputStreamToFile(inputStream, tempFile.getFile());
				// The temporary file path also becomes the base for the intermediate .docx name in
				// saveFile.
				return prepareDocument(tempFile.getFile().getAbsolutePath(), outputFilePath, mappings, tablesMaps, variablesMarker, processId, tablesAdditionalFlags, headersAdditionalFlags, pdf);
			} catch (Exception e) {
				log.error("Wystąpił błąd podczas tworzenia pliku tymczasowego", e);
			} finally {
				tempFile.delete();
			}
		}
		return null;
	}

	/**
	 * Metoda przyjmuje parametry, aktualizuje treść w JAXB i generuje docx lub pdf
	 *
	 * @param inputFilePathDocx -
	 *            ścieżka systemowa do szablonu .docx w Dms
	 * @param outputFilePath -
	 *            ścieżka systemowa z nazwą pliku do utworzenia
	 * @param mappings -
	 *            hashMapa do uzupełniania zmiennych
	 * @param tablesMaps -
	 *            lista list do uzupełniania tabel
	 * @param variablesMarker -
	 *            string, którym zapisywane są zmienne w szablonie
	 * @param processId -
	 *            proces id
	 * @param tablesAdditionalFlags -
	 *            która tabela jest dynamiczna
	 * @param headersAdditionalFlags -
	 *            jaka tabela powinna mieć nagłówki
	 * @param pdf - czy wygenerować PDF
	 */
	public static File prepareDocument(String inputFilePathDocx, String outputFilePath, Map<String, Object> mappings, List<Map<String, String>> tablesMaps, String variablesMarker, String processId, List<Boolean> tablesAdditionalFlags, List<Boolean> headersAdditionalFlags, boolean pdf) {

		log.trace("************************* prepareDocument() ********************");
		WordprocessingMLPackage template;
		try {
			// otwarcie template-u .docx'a
			log.debug("Pobieranie szablonu dla pliku: " + inputFilePathDocx);
			template = WordprocessingMLPackage.load(new File(inputFilePathDocx));

			log.debug("Pobieranie MainDocumentPart.");
			MainDocumentPart documentPart = template.getMainDocumentPart();

			// Dodatkowe wynikające z wypełnienia nagłówka
			log.debug("Preparing header and footer");
			// Headers and footers live in separate parts that the body XPath and the body
			// marshalling never reach. They are filled here, before the tables.
			prepareHeaderFooter(template , mappings, variablesMarker);

			log.debug("Pobieranie JAXBElement - DocumentElement.");
			Document wmlDocumentEl = documentPart.getJaxbElement();

			// pobieranie wezlow, z ktorych docelowo robione beda tabele
			log.debug("Pobieranie wezlow table z dokumentu.");
			// The query must cover nested tables too, because the flag lists are checked against
			// this node count.
			List<Object> nodes = documentPart.getJAXBNodesViaXPath("//w:tbl", false);

			if (nodes != null) {

				// inicjowanie flag dla kazdej z tabel
				log.debug("Inicjowanie flag");
				List<Tbl> tables = TableUtils.getTables(nodes);
				List<Boolean> tablesFlags = new ArrayList<>();
				List<Boolean> headersFlags = new ArrayList<>();
				List<ColumnGraphicInfo> tablesGraphicColumnInfo = new ArrayList<>();

				TableUtils.removeMarkupRows(tables, tablesFlags, headersFlags);

				log.debug("Inicjowanie dodatkowych flag");
				List<TableInfo> tablesInfo;
				// Flags are read from the document itself only when both lists are null. If just
				// one is given, the else branch runs, and the null list is filled later from the
				// markup rows.
				if (tablesAdditionalFlags == null && headersAdditionalFlags == null) {
					tablesAdditionalFlags = new ArrayList<>();
					headersAdditionalFlags = new ArrayList<>();
					tablesInfo = DynamicTablesResolver.getTables(documentPart);
					for (TableInfo tableInfo : tablesInfo){
						tablesAdditionalFlags.add(tableInfo.isDynamic());
						headersAdditionalFlags.add(!tableInfo.isHeaderless());
						tablesGraphicColumnInfo.add(tableInfo.getColumnGraphicInfo());
					}
				} else {
					// When flags come from the caller, each table gets a default
					// ColumnGraphicInfo, so no column is treated as a graphic. The count follows
					// the longer list: 3 table flags and 5 header flags give 5 entries.
					int tableFlagSize = tablesAdditionalFlags != null? tablesAdditionalFlags.size():0;
					int headerFlagSize = headersAdditionalFlags!=null?headersAdditionalFlags.size() : 0;
					int size = tableFlagSize > headerFlagSize? tableFlagSize : headerFlagSize;
					for( int i = 0; i < size ; i++){
						tablesGraphicColumnInfo.add(new ColumnGraphicInfo());
					}
				}

				log.debug("Ustawianie flag wszystkich tabel.");

				boolean bTablesToProcessMarkers = true;
				if (tablesAdditionalFlags == null)
				{
					log.debug("whichTables = null.");

					// If any table carried a process or no-process marker row, tables without a
					// marker default to false (not processed). If no table was marked at all,
					// every table defaults to true.
					if (tablesFlags.contains(true) || tablesFlags.contains(false))
					{
						bTablesToProcessMarkers = false;
					}

					// This assumes removeMarkupRows left one entry per table, with null for tables
					// that had no marker. A shorter list throws here, and the outer catch then
					// returns null.
					for (int i = 0; i < nodes.size(); i++)
					{
						if (tablesFlags.get(i) == null)
						{
							// The null is replaced at the same index, so each flag stays aligned
							// with its table in document order.
							tablesFlags.remove(i);
							tablesFlags.add(i, bTablesToProcessMarkers);
						}
					}
				}
				else
				{
					log.debug("whichTables != null.");
					log.debug("Przepisanie wartości z whichTables do whichTablesTmp.");
					// Caller-supplied flags fully replace the ones derived from markup rows. Their
					// order must match the order of the w:tbl nodes.
					tablesFlags.clear();
					tablesFlags.addAll(tablesAdditionalFlags);
					log.debug("Przepisanie wartości powiodło się.");
				}

				if (headersAdditionalFlags == null)
				{
					log.debug("whichHeaders = null.");

					// Tables without a header marker default to having headers. Only a
					// TABLE_WITHOUT_HEADERS-style marker turns headers off.
					for (int i = 0; i < nodes.size(); i++)
					{
						if (headersFlags.get(i) == null)
						{
							headersFlags.remove(i);
							headersFlags.add(i, true);
						}
					}
				}
				else
				{
					log.debug("whichHeaders != null.");
					log.debug("Przepisanie wartości z whichHeaders do whichHeadersTmp.");
					headersFlags.clear();
					headersFlags.addAll(headersAdditionalFlags);
					log.debug("Przepisanie wartości powiodło się.");
				}

				log.debug("tablesFlags: ");
				log.debug(tablesFlags.toString());
				log.debug("headersFlags: ");
				log.debug(headersFlags.toString());
				log.debug("graphicFlags: ");
				log.debug(graphicFlags(tablesGraphicColumnInfo));

				// jak liczba flag nie zgadza sie z liczba tabel w dokumencie to blad
				if (tablesFlags.size() == nodes.size() && headersFlags.size() == nodes.size()) {

					// inicjowanie markupow
					TableUtils.initTableMarkups(inputFilePathDocx, mappings, tablesMaps, variablesMarker, processId, template, documentPart, tables, tablesFlags, headersFlags, tablesGraphicColumnInfo, pdf);
				} else {

					log.error("BŁĄD - liczba tabel do uzupelnienia na liscie tablesFlags lub headersFlags jest różna od liczby tabel w dokumencie");
					return null;
				}

				log.debug("MarshalToString.");
				// Tables are filled first and variables are replaced afterwards, over the whole
				// body XML as one string. Variable markers inside inserted table values are
				// therefore replaced as well.
				// The XPath query above has docx4j's binder put a new tree in the part, which the tables were
				// filled in; the part's current element is marshalled, not the one read before the query.
				String xml = XmlUtils.marshaltoString(documentPart.getJaxbElement(), true);
				log.debug("MarshalToString powiodlo sie.");

				log.debug("Uzupełnianie zmiennych w szablonie.");
				String filledXml = WorkflowUtils.replaceVariablesInTemplate(xml, mappings, variablesMarker);
				log.debug("Uzupelnianie zmiennych w szablonie powiodlo sie.");

				log.debug("UnmarshalString");
				Object obj = XmlUtils.unmarshalString(filledXml);
				log.debug("UnmarshalString powiodlo sie.");

				log.debug("Ustawianie elementu JAXB na uzupelniony wartosciami.");
				// The unmarshalled Document replaces the old one. The wmlDocumentEl reference
				// above now points to a detached object and must not be used after this line.
				documentPart.setJaxbElement((Document) obj);
				log.debug("Ustawianie elementu JAXB powiodlo sie.");

				log.debug("Kopiowanie stylów z tabel bezpośrednio do fragmentów tekstu");
				// This runs on the rebuilt document, so the styles are copied into the final runs
				// and not into the discarded tree.
				TableUtils.copyTableStylesToRPr(template);
				log.debug("Kopiowanie stylów zakończone.");

				return saveFile(template, inputFilePathDocx, pdf, outputFilePath);

			}

		}  catch (InvalidTemplateException e) {
			log.error(e.getMessage(), e);
			return null;
		} catch (Exception e) {

			log.error(e.getMessage(), e);
			log.debug("BŁĄD - przy pobieraniu węzłów z tabelami (z pliku XML - XPath)");
			return null;
		}

		return null;
	}

	/**
	 * Builds a log string of each table's graphic column, for example "[null,2]" for two tables.
	 */
	private static String graphicFlags(List<ColumnGraphicInfo> tablesGraphicColumnInfo) {
		StringBuilder sb = new StringBuilder("[");
		for (int i=0;i<tablesGraphicColumnInfo.size();i++){
			if (i>0){
				sb.append(",");
			}
			sb.append(tablesGraphicColumnInfo.get(i).getGraphicColumn());
		}
		sb.append("]");
		return sb.toString();
	}

	private static File saveFile(WordprocessingMLPackage template, String inputFilePathDocx, boolean pdf, String outputFilePath) throws Docx4JException {
		SaveToZipFile saver = new SaveToZipFile(template);
		// In .docx mode the package is written straight to the output path, and no intermediate
		// file is created.
		if (!pdf){
			log.debug("Zapis to pliku docx.");
			saver.save(outputFilePath);
			return new File(outputFilePath);
		}

		// zapisanie dokumentu
		log.debug("Zapis to pliku tymczasowego docx.");
        // The intermediate file is placed next to the input. A millisecond timestamp plus a random
        // number separates parallel runs. For example, /t/a.docx becomes
        // /t/a_<millis><random>.docx; a path without ".docx" gets "_<millis><random>.docx" appended.
        String tempDocxFilePath = inputFilePathDocx.replace(".docx", "_"+String
            .valueOf(System.currentTimeMillis())+ Math.abs(random.nextInt())+".docx");
        if (tempDocxFilePath.equals(inputFilePathDocx)) {
            tempDocxFilePath = inputFilePathDocx + "_" + System.currentTimeMillis() + Math.abs(random.nextInt()) + ".docx";
        }
		saver.save(tempDocxFilePath);
		log.debug("Zapis do pliku tymczasowego docx powiodl sie: " + tempDocxFilePath);

		// wywołanie metody konwersji do Pdf
		File tempdocXFile = new File(tempDocxFilePath);
		log.debug(tempdocXFile.getAbsolutePath());
		// Conversion only runs if the save actually produced the file. Otherwise null is returned.
		if (tempdocXFile.exists()){
			log.debug("Wygenerowanie pliku .pdf");
            File tmpFile = doc2PdfWithoutOO(tempDocxFilePath, outputFilePath);

			log.debug("Wygenerowanie pliku .pdf powiodlo sie: " + outputFilePath);

			// usunięcie tymczasowego, uzupełnionego pliku docx
			log.debug("Usuniecie uzupelnionego szablonu docx: " + tempDocxFilePath);
            // The intermediate .docx is removed even if the PDF conversion only logged an error. A
            // failed delete is logged and the PDF is still returned.
            if (!tempdocXFile.delete()){
                log.error(" - problem z usunięciem pliku tymczasowego.");
            }
			return tmpFile;
		} else {
			log.error("BŁĄD - nowy dokument się nie utworzył, nie ma uzupelnionego szablonu .docx: " + tempDocxFilePath);
		}

		return null;
	}

	/**
	 * Metoda uzupełnia header i stopkę wszystkich stron dokumentu
	 *
	 * @param wordMLPackage
	 *            - obiekt klasy WordprocessingMLPackage
	 * @param mappings
	 *            - Mapa mapująca zmienne do wstawienia
	 * @param sVariablesMarker
	 *            - znacznik zmiennej
	 */
	public static void prepareHeaderFooter(WordprocessingMLPackage wordMLPackage,
			Map<String, Object> mappings, String sVariablesMarker) {
		RelationshipsPart rp = wordMLPackage.getMainDocumentPart().getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship()) {


			// Header
			if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header")) {
				HeaderPart hp = (HeaderPart) rp.getPart(r);
				WorkflowUtils.replaceVariablesAndSave(hp, mappings, sVariablesMarker);
				log.debug("Header replaced correctly");
			// Footer
			} else if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer")) {
				FooterPart fp = (FooterPart) rp.getPart(r);
				WorkflowUtils.replaceVariablesAndSave(fp, mappings, sVariablesMarker);
				log.debug("Footer replaced correctly");
			}
		}
	}

	/**
	 * Metoda tworzy tabelę w docelowym pliku Worda metodą kopiowania
	 * struktury dla rzeczywistej ilości danych
	 *
	 * @param mdp - MainDocument docelowego szablonu Worda
	 * @param table - tabela, z której brana jest struktura
	 * @param lValues - lista wartości do wstawienia w tabeli
	 * @param columnGraphicInfo - info o grafice
	 * @param template - template
	 * @param pdf - czy generowany jest PDF
	 */
	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
											 List<Map<String, Object>> lParagraphProperties, ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf) {
		// No row properties are passed, so TableUtils uses its own row defaults.
		TableUtils.createTableWithValues(mdp, table, lValues, lParagraphProperties, null, columnGraphicInfo, template, pdf);
	}

	/**
	 * Metoda konwertuje plik .docx z archiwum do PDF
	 *
	 * @param inputFile - plik szablonu .docx w archiwum
	 * @param sOutputFilePathPdf - ścieżka systemowa do utworzenia
	 * @return plik PDF dokumentu
	 */
	public static File doc2PdfWithoutOO(WfFile inputFile, String sOutputFilePathPdf) {
		log.trace("************************* doc2PdfWithout(WfFile inputFile, String sOutputFilePathPdf) ********************");

		TempFile tempFile = new TempFile();

		// The archive file is copied to a temporary file because conversion loads from a path. The
		// copy is removed in finally in every case.
		try (InputStream is = ServiceFactory.getFileService().getFileInputStream(inputFile.getId())) {
			FileUtils.copyInputStreamToFile(is, tempFile.getFile());
			return doc2PdfWithoutOO(tempFile.getFile().getPath(), sOutputFilePathPdf);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			tempFile.delete();
		}
	}

    /**
	 * Metoda konwertuje plik .docx do PDF
	 *
	 * @param sInputFilePathDocx - ścieżka systemowa do pliku .docx
	 * @param sOutputFilePathPdf - ścieżka systemowa do utworzenia
	 * @return plik PDF dokumentu
	 */
	public static File doc2PdfWithoutOO(String sInputFilePathDocx, String sOutputFilePathPdf) {
		log.trace("************************* doc2PdfWithout(String sInputFilePathDocx, String sOutputFilePathPdf) ********************");
		WordprocessingMLPackage wordMLPackage;
		try {
			log.debug("Ładowanie WMLPackage z pliku: " + sInputFilePathDocx);
			wordMLPackage = WordprocessingMLPackage.load(new File(sInputFilePathDocx));

			if (wordMLPackage != null)
			{
				log.debug("Ładowanie WMLPackage powiodło się.");

				log.debug("WMLPackage conversion");

				// The best-matching mapper substitutes available fonts for the ones the document
				// names.
				Mapper fontMapper = new BestMatchingMapper();
				try
				{
					// A font mapper failure is logged only, and conversion goes on with whatever
					// mapper is set.
					wordMLPackage.setFontMapper(fontMapper);
				} catch (Exception e)
				{
					log.error(e.getMessage(), e);
					log.debug("BŁĄD - problem z mapperem!");
				}

				log.debug("WMLPackage conversion powiodło się.");

				log.debug("Tworzenie pliku .fo");
				// The XSL-FO intermediate is dumped beside the input as <input>.docx.fo and
				// deleted after conversion.
				File foFile = new File(sInputFilePathDocx + ".fo");
				log.debug("Tworzenie pliku .fo powiodło się.");

				log.debug("SetSaveFO pliku .fo");
				DelegatedFileConversionImageHandler imageHandler = new DelegatedFileConversionImageHandler();
				FOSettings foSettings = Docx4J.createFOSettings();
				foSettings.setFoDumpFile(foFile);
				foSettings.setWmlPackage(wordMLPackage);
				foSettings.setImageHandler(imageHandler);
				log.debug("SetSaveFO powiodło się.");

				File outputFilePdf = new File(sOutputFilePathPdf);
				try
				{
					log.debug("Stworzenie FileOutputStream dla pliku: " + sOutputFilePathPdf);
					OutputStream os = new FileOutputStream(outputFilePdf);

					try
					{
						log.debug("Ustawienie FileOutputStream.");
						// Throwable is caught so that rendering errors do not escape. null is
						// then returned instead of the output File.
						Docx4J.toFO(foSettings, os, Docx4J.FLAG_EXPORT_PREFER_XSL);
						log.debug("Ustawienie FileOutputStream powiodło się.");

					} catch (Throwable e)
					{
						log.error(e.getMessage(), e);
						log.debug("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
						outputFilePdf = null;
					} finally
					{
						os.close();
					}

					//użycie metody do usunięcia pustych stron, nie w każdym przypadku skutecznie
					PdfUtils.removeBlankPages(sOutputFilePathPdf);

					log.debug("Zapisano do " + sOutputFilePathPdf);
				} catch (IOException e)
				{
					log.error(e.getMessage(), e);
					log.debug("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
					return null;
				}

				if (!foFile.delete()){
					log.debug("BŁĄD - problem z usunięciem pliku .fo");
				}

				// Releases files the image handler created during conversion. It must come after
				// toFO.
				imageHandler.cleanUp();
				return outputFilePdf;

			} else
			{
				log.error("BŁĄD - przy tworzeniu PdfConversion");
				return null;
			}

		} catch (Docx4JException e)
		{
			log.error(e.getMessage(), e);
			log.debug("BŁĄD - przy tworzeniu wordMLPackage z pliku .docx");
			return null;
		}
	}

	/**
	 * Metoda podmienia zmienne w szablonie na ich wartość
	 *
	 * @param template -
	 *            wiadomość w formie Stringa - szablon
	 * @param mappings -
	 *            hashMapa do uzupełniania zmiennych
	 * @param variablesMarker -
	 *            string, którym zapisywane są zmienne w szablonie
	 * @return String z uzupełnionymi zmiennymi
	 */
	public static String replaceVariablesInTemplate(String template,
			Map<String, Object> mappings, String variablesMarker) {

		return WorkflowUtils.replaceVariablesInTemplate(template, mappings, variablesMarker);

	}

	public static String mergeVariablesTextNodes(String sTemplate, String sVariablesMarker, Map<String, Object> variables) {

		return WorkflowUtils.mergeVariablesTextNodes(sTemplate, sVariablesMarker, variables);
	}

	public static Long createPdfAndSaveInArchive(
			String sInputFilePathOldDocx, String sOutputDocClassName,
			HashMap<String, String> hmMappings,
			List<Map<String, String>> lTables,
			Map<String, Object> mOptionalParameters) {

		return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters);
	}

	/**
	 * Tworzy plik docx lub pdf i zapisuje go do Ariela
	 *
	 * @param sInputFilePathOldDocx -
	 *            ścieżka systemowa do szablonu .docx w Dms
	 * @param sOutputDocClassName - class of Doc file for Ariel
	 * @param hmMappings -
	 *            hashMapa do uzupełniania zmiennych
	 * @param lTables -
	 *            lista list do uzupełniania tabel
	 * @param pdf - czy wygenerować PDF
	 * @return id zapisanego pliku
	 */
	public static Long createDocAndSaveInArchive(
			String sInputFilePathOldDocx, String sOutputDocClassName,
			HashMap<String, String> hmMappings,
			List<Map<String, String>> lTables,
			Map<String, Object> mOptionalParameters, boolean pdf) {

		return WorkflowUtils.createDocAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters, pdf);
	}

	/**
	 * Tworzy plik pdf i zapisuje go do Ariela
	 *
	 * @param sInputFilePathOldDocx -
	 * 			ścieżka systemowa do szablonu .docx w Dms
	 * @param sOutputDocClassName - class of Doc file for Ariel
	 * @param sProcessId -
	 * 			Id procesu do wrzucenia pliku w Arielu
	 * @return id zapisanego pliku
	 */
	public static Long createPdfAndSaveInArchive(
			String sInputFilePathOldDocx, String sOutputDocClassName,
			String sProcessId, Map<String, Object> mOptionalParameters) {

		return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, sProcessId, mOptionalParameters);
	}

	/**
	 * Tworzy plik pdf i zapisuje go do Ariela
	 *
	 * @param sInputFilePathOldDocx -
	 *            ścieżka systemowa do szablonu .docx w Dms
	 * @param sOutputDocClassName - class of Doc file for Ariel
	 * @param mMappings -
	 * 			mapping values
	 * @param sProcessId -
	 * 			Id procesu do wrzucenia pliku w Arielu
	 * @return id zapisanego pliku
	 */
	public static Long createPdfAndSaveInArchive(
			String sInputFilePathOldDocx, String sOutputDocClassName, Map<String, Object> mMappings,
			String sProcessId, Map<String, Object> mOptionalParameters) {

		return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, mMappings, sProcessId, mOptionalParameters);
	}

	/**
	 * Metoda tworzy tabelę docową na podstawie przekazanej listy
	 *
	 * @param mdp
	 *            - MainDocument docelowego pliku docx do edycji
	 * @param lValues
	 *            - lista list ze zmiennymi do wstawienia w tabeli
	 * @param lParagraphProperties
	 *            - style paragrafów
	 */
	public static void createTableWithValues(MainDocumentPart mdp, Tbl table,
			List<String> lValues, List<Map<String, Object>> lParagraphProperties, boolean pdf) {

		createTableWithValues(mdp, table, lValues, lParagraphProperties, null, pdf);
	}

	/**
	 * Metoda tworzy tabelę docową na podstawie przekazanej listy
	 *
	 * @param mdp
	 *            - MainDocument docelowego pliku docx do edycji
	 * @param lValues
	 *            - lista list ze zmiennymi do wstawienia w tabeli
	 * @param lParagraphProperties
	 *            - style paragrafów
	 */
	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
			List<Map<String, Object>> lParagraphProperties, TrPr rowProperties, boolean pdf) {

		// Neither graphic-column info nor the package is given, so no column is handled as a
		// graphic.
		TableUtils.createTableWithValues(mdp, table, lValues, lParagraphProperties, rowProperties, null ,  null, pdf);
	}

	/**
	 * Metoda tworzy tabelę docową na podstawie przekazanej mapy z parami
	 * wierszy i kolumn
	 *
	 * @param mdp
	 *            - mainDocument docelowego pliku docx do edycji
	 * @param iTableNr
	 *            - numer tabeli w pliku docx, "Table n"
	 * @param mValues
	 *            - mapa zmiennych do wstawienia w tabeli
	 * @param lParagraphProperties
	 *            - style paragrafów
	 */

	public static void createTableWithValues(MainDocumentPart mdp, int iTableNr,
			Tbl table, Map<String, String> mValues,
			List<Map<String, Object>> lParagraphProperties) {

		TableUtils.createTableWithValues(mdp, iTableNr, table, mValues, lParagraphProperties);
	}

	/**
	 * Metoda tworzy tabelę docową na podstawie przekazanej listy
	 *
	 * @param mdp  - MainDocument docelowego pliku docx do edycji
	 * @param table  - tabela w pliku - docx, "Table n"
	 * @param lValues  - lista list ze zmiennymi do wstawienia w tabeli
	 * @param lParagraphProperties  - style paragrafów
	 * @param columnGraphicInfo  - which column is graphics
	 * @param template - template
	 * @param pdf - is to be generated PDF
	 */

	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
			List<Map<String, Object>> lParagraphProperties, TrPr rowProperties, ColumnGraphicInfo columnGraphicInfo , WordprocessingMLPackage template, boolean pdf) {

		TableUtils.createTableWithValues(mdp, table, lValues, lParagraphProperties, rowProperties, columnGraphicInfo, template, pdf);
	}

}
