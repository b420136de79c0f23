/*
 * Builds a filled Word document from a docx template with docx4j, then saves it as docx or turns
 * it into a PDF. Every prepareDocument overload leads to the one taking reloadTemplateOnError.
 * That method may first rewrite the template through MS Word, then loads it, fills headers and
 * footers and works out per-table fill and header flags. It then lets TableUtils expand the
 * tables, replaces variables in the serialized body XML and hands the package to saveFile.
 * saveFile either writes the docx directly or writes a uniquely named temporary docx for
 * doc2PdfWithoutOO, which converts it with the converter named by the PDF_CONVERTER system
 * parameter. Most steps report failure by logging and returning null rather than throwing.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import com.documents4j.api.DocumentType;
import com.documents4j.api.IConverter;
import com.documents4j.throwables.ConverterAccessException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception.InvalidTemplateException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.DelegatedFileConversionImageHandler;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf.PdfUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.DynamicTablesResolver;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.TableInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.TableUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow.WorkflowUtils;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.google.drive.service.GoogleDriveInternalService;
import com.valdador.pwfl.microsoft.graph.onedrive.service.OneDriveInternalService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TrPr;

@Slf4j
public class PrepeareDoc
{
	
	public static final String TAB_TO_PROC_STR = "TABLE_TO_PROCESS_MARKER";
	public static final String TAB_NOT_TO_PROC_STR = "TABLE_NOT_TO_PROCESS_MARKER";
	public static final String TAB_WOUT_HDS_STRING = "TABLE_WITHOUT_HEADERS_MARKER";

	/**
	 * Appended to a template path to name the copy that MS Word rewrites, so "offer.docx" gets
	 * "offer.docx_fix.docx" beside it; saveFile recognises this ending when naming its temporary
	 * file.
	 */
	private static final String DOCUMENT_FIX_SUFFIX = "_fix.docx";


	private final static SecureRandom random = new SecureRandom();
	
	public static final String VARIABLE_MARKER = "@";


	/**
	 * Always asks for PDF output. Its last two parameters come headers first and tables second,
	 * the reverse of prepareDocument, and they are passed on swapped so each list reaches the
	 * matching parameter.
	 */
	public static File prepeareWordDocument(String sTemplatePath, 
											   String sOutputFilePath,  
			   								   Map <String, Object> hmMappings, 
			   								   List<Map<String,String>> lTables,
			   								   String sVariablesMarker, final String sProcessId,
											   List<Boolean> lWhichHeaders,
											   List<Boolean> lWhichTables)
	{
		return prepareDocument(sTemplatePath, sOutputFilePath, hmMappings, lTables,
				sVariablesMarker, sProcessId, lWhichTables, lWhichHeaders, true);
	}
	
	/**
	 * Loads a stored template by id into a TempFile and runs the path-based prepareDocument on it.
	 * A null id returns null at once, and any exception while copying or preparing is logged and
	 * also yields null. The temporary copy is deleted in finally, after the result has been
	 * produced, so the returned File is never that copy.
	 */
	public static File prepareDocument(String sOutputFilePath,
			  								  Map <String, Object> hmMappings, 
			  								  List<Map<String,String>> lTables,
			  								  String sVariablesMarker, final String sProcessId,
			  								  List<Boolean> lWhichTables, List<Boolean> lWhichHeaders,
			  								  boolean pdf, Long templateId)
	{
		if(templateId == null) return null;
		final TempFile tempFile = new TempFile();
		try (InputStream inputStream = ServiceFactory.getFileService().getFileInputStream(templateId) ) {
			FileUtils.copyInputStreamToFile(inputStream, tempFile.getFile());
			return prepareDocument(tempFile.getFile().getAbsolutePath(), sOutputFilePath, hmMappings, lTables,
					sVariablesMarker, sProcessId, lWhichTables, lWhichHeaders, pdf);
		}  catch(Exception e) {
			log.error("Wystąpił błąd podczas tworzenia pliku tymczasowego", e.getMessage());
			return null;
		} finally {
			tempFile.delete();
		}
	}

	/** Utworzenie dokumentu na podstawie szablonu
	 */
	public static File prepareDocument(String sTemplatePath,
					String sOutputFilePath,  
	   				Map <String, Object> hmMappings, 
	   				List<Map<String,String>> lTables,
	   				String sVariablesMarker, final String sProcessId,
	   				List<Boolean> lWhichTables, List<Boolean> lWhichHeaders, boolean pdf) {
		// Enables a single reload-and-retry of the template when processing throws an unexpected
		// exception.
		return prepareDocument(sTemplatePath, 
				sOutputFilePath,  
  				hmMappings, 
  				lTables,
  				sVariablesMarker, sProcessId,
  				lWhichTables, lWhichHeaders, pdf, true);
	}

	/**
	 * Fills the template at sTemplatePath with hmMappings and lTables and returns the saved docx
	 * or PDF, or null on failure. If lWhichTables and lWhichHeaders are both null, the method
	 * derives the table flags itself. Any list the caller does give must have one entry per table
	 * in the template, or the size check below rejects the document.
	 */
	public static File prepareDocument(String sTemplatePath,
									   String sOutputFilePath,
									   Map<String, Object> hmMappings,
									   List<Map<String, String>> lTables,
									   String sVariablesMarker, final String sProcessId,
									   List<Boolean> lWhichTables, List<Boolean> lWhichHeaders, boolean pdf,
									   boolean reloadTemplateOnError) {
		log.trace("************************* prepareDocument() ********************");

		WordprocessingMLPackage template = null;
		try {
			// Przy konwerterze Office szablon docx jest najpierw przepisywany przez MS Word
			String pdfConverter = SystemProperties.getString(DefinedSystemParameter.PDF_CONVERTER);
			// The MS Word rewrite only happens with the OFFICE converter, the OFFICE_CONVERTER_FIX
			// feature enabled and a template that isDocxFile accepts; in every other case the
			// original path is used unchanged.
			if (PdfConvertSolution.OFFICE.toString().equalsIgnoreCase(pdfConverter)) {
				Experimental experimental = (Experimental) SpringContext.getBean(Experimental.class);
				boolean officeConverterFixFeatureFlagEnabled = experimental.hasFeature(ExperimentalFeature.OFFICE_CONVERTER_FIX);
				if (officeConverterFixFeatureFlagEnabled) {
					boolean isDocx = isDocxFile(sTemplatePath);
					if (isDocx) {
						// The lambda needs an effectively final copy, since sTemplatePath itself
						// is reassigned once the rewrite succeeds.
						String finalSTemplatePath = sTemplatePath;
						String fixedTemplatePath = sTemplatePath + DOCUMENT_FIX_SUFFIX;
						Callable<File> task = ()-> convertByMSWord(finalSTemplatePath,  fixedTemplatePath, DocumentType.MS_WORD, DocumentType.DOCX);
						// convertWithTimeout yields null on timeout, on an exception in the task
						// and when convertByMSWord reports failure, so any of these falls back to
						// the original template.
						File outputFile = convertWithTimeout(task);
						if (outputFile != null) {
							// From here on, including the reload retry and saveFile's naming of
							// the temporary file, the rewritten copy is the working template.
							sTemplatePath = fixedTemplatePath;
						} else {
							log.error("Document template " + sTemplatePath + " fix by MS Word failed. Document will be generated from the original template");
						}
					}
				}
			}

			log.info("Pobieranie szablonu dla pliku: ".concat(sTemplatePath));
			template = WordprocessingMLPackage.load(new File(sTemplatePath));

			log.info("Pobieranie MainDocumentPart.");
			MainDocumentPart wordDocumentPart = template.getMainDocumentPart();


			log.info("Preparing header and footer");
			// Headers and footers are separate parts, so they are filled here; the later text
			// replacement only covers the main document body.
			prepareHeaderFooter(template, hmMappings, sVariablesMarker);

			log.info("Pobieranie JAXBElement - DocumentElement.");
			org.docx4j.wml.Document wmlDocumentEl = (org.docx4j.wml.Document) wordDocumentPart.getJaxbElement();

			log.info("Pobieranie wezlow table z dokumentu.");
			// With no table list the whole document is abandoned and null is returned, before any
			// file is written.
			List<Tbl> tables = TableUtils.getTables(wordDocumentPart);
			if (tables == null)
				return null;
			
			log.info("Inicjowanie flag");
			List<Boolean> whichStatTables = new ArrayList<Boolean>();
			List<Boolean> whichHeaders = new ArrayList<Boolean>();
			List<ColumnGraphicInfo> graphicColumns = new ArrayList<ColumnGraphicInfo>();

			// The two empty lists are filled from marker rows in the tables; the code below reads
			// them by table index and treats a null entry as a table without a marker.
			TableUtils.removeMarkupRows(tables, whichStatTables, whichHeaders);

			log.info("Inicjowanie dodatkowych flag");
			// With no caller flags at all, the resolver's per-table findings are used: a dynamic
			// table is filled, a header row is assumed unless the table is headerless, and its
			// graphic column settings are kept. Because both lists are now non-null, the branches
			// below copy these values over the marker-derived ones.
			if (lWhichTables == null && lWhichHeaders == null) {
				lWhichTables = new ArrayList<Boolean>();
				lWhichHeaders = new ArrayList<Boolean>();
				
				List<TableInfo> tablesInfo = DynamicTablesResolver.getTables(wordDocumentPart);

				for (TableInfo tableInfo : tablesInfo) {
					lWhichTables.add(tableInfo.isDynamic());
					lWhichHeaders.add(!tableInfo.isHeaderless());
					ColumnGraphicInfo gfxCol = tableInfo.getColumnGraphicInfo();
					graphicColumns.add(gfxCol);
				}
			}
			else {
				// With at least one caller list, graphic columns get default settings, one per
				// entry of the longer list; for example three table flags and null header flags
				// give three defaults.
				int iTablesLength = lWhichTables == null ? 0 : lWhichTables.size();
				int iHeadersLength = lWhichHeaders == null ? 0 : lWhichHeaders.size();
				int iMaxLenght = iTablesLength > iHeadersLength ? iTablesLength : iHeadersLength;
				for(int i=0; i<iMaxLenght; i++) {
					ColumnGraphicInfo gfxCol = new ColumnGraphicInfo();
					graphicColumns.add(gfxCol);
				}
			}

			log.info("Ustawianie flag wszystkich tabel.");
			boolean tablesInValues = true;
			
			// Reached only when the caller passed header flags but no table flags. If any table
			// carried an explicit marker, unmarked tables default to false; otherwise every table
			// defaults to true. For example, marker flags [null, true, null] become [false, true,
			// false], while [null, null] become [true, true].
			if (lWhichTables == null) {
				log.info("whichTables = null.");
				if (whichStatTables.contains(true) || whichStatTables.contains(false))
					tablesInValues = false;
				
				for (int i = 0; i < tables.size(); i++) {
					if (whichStatTables.get(i) == null) {
						whichStatTables.remove(i);
						// Removing and re-inserting at the same index replaces the entry in place,
						// keeping the list aligned with the tables.
						whichStatTables.add(i, tablesInValues);
					}
				}
			}
			else {
				log.info("whichTables != null.");
				
				log.info("Przepisanie wartości z whichTables do whichTablesTmp.");
				// Caller-supplied flags replace the marker flags completely, even for a table that
				// had its own marker.
				whichStatTables.clear();
				whichStatTables.addAll(lWhichTables);
				log.info("Przepisanie wartości powiodło się.");
			}
			
			if (lWhichHeaders == null) {
				log.info("whichHeaders = null.");
				// Unmarked tables are treated as having a header row.
				for (int i = 0; i < tables.size(); i++) {
					if (whichHeaders.get(i) == null) {
						whichHeaders.remove(i);
						whichHeaders.add(i, true);
					}
				}
			}
			else {
				log.info("whichHeaders != null.");
				
				log.info("Przepisanie wartości z whichHeaders do whichHeadersTmp.");
				whichHeaders.clear();
				whichHeaders.addAll(lWhichHeaders);
				log.info("Przepisanie wartości powiodło się.");
			}

			log.info("tablesFlags: ");
			log.info(whichStatTables.toString());
			log.info("headersFlags: ");
			log.info(whichHeaders.toString());
			log.info("graphicFlags: ");
			log.info(graphicFlags(graphicColumns));
			
			// Both flag lists must line up one-to-one with the document's tables; a mismatch, such
			// as two flags for three tables, ends with null. graphicColumns is not part of this
			// check.
			if (whichStatTables.size() != tables.size()
					|| whichHeaders.size() != tables.size()) {

				log.error("BŁĄD - liczba tabel do uzupelnienia na liscie tablesFlags lub headersFlags jest różna od liczby tabel w dokumencie");
				return null;
			}


			// Table rows are generated before variable replacement, and TableUtils receives the
			// possibly rewritten template path.
			TableUtils.initTableMarkups(sTemplatePath, hmMappings, lTables, 
					sVariablesMarker, sProcessId, template,
					wordDocumentPart, tables,
					whichStatTables, whichHeaders, graphicColumns, pdf);

			log.info("MarshalToString.");
			
			// The body is serialized to XML text so WorkflowUtils can replace variables as plain
			// text; the result is parsed back and installed as the part's new element, replacing
			// the object read earlier.
			String xml = XmlUtils.marshaltoString(wmlDocumentEl, true);
			log.info("MarshalToString powiodlo sie.");
			
			//uzupelnianie elementow <w:t>
			log.info("Uzupełnianie zmiennych w szablonie.");
			String filledXml = WorkflowUtils.replaceVariablesInTemplate(xml, hmMappings, sVariablesMarker);
			log.info("Uzupelnianie zmiennych w szablonie powiodlo sie.");

			log.info("UnmarshalString");
			Object obj = XmlUtils.unmarshalString(filledXml);
			log.info("UnmarshalString powiodlo sie.");

			log.info("Ustawianie elementu JAXB na uzupelniony wartosciami.");
			wordDocumentPart.setJaxbElement((org.docx4j.wml.Document) obj);
			log.info("Ustawianie elementu JAXB powiodlo sie.");

			log.info("Kopiowanie stylów z tabel bezpośrednio do fragmentów tekstu");
			// Runs after the new element is set, so it works on the filled body rather than the
			// discarded one.
			TableUtils.copyTableStylesToRPr(template);
			log.info("Kopiowanie stylów zakończone.");
			
			return saveFile(template, sTemplatePath, pdf, sOutputFilePath);

		} catch (InvalidTemplateException e) {
			// A template rejected as invalid is only logged; unlike other exceptions it never
			// triggers the reload retry.
			log.error(e.getMessage(), e);
			return null;
		} catch(Exception e) {
			// This retries at most once, because the recursive call passes reloadTemplateOnError
			// as false. The template file is first loaded again and saved over itself, so the
			// second attempt reads a file written by docx4j. The retry is skipped if loading failed
			// and template is still null.
			if(reloadTemplateOnError && template != null) {
				try {
					log.debug("BŁĄD - przy pobieraniu węzłów z tabelami (z pliku XML - XPath) "
							+ "- próba ponownego zapisu i odczytu szablonu" + sTemplatePath, e);

					// This overwrites the file at sTemplatePath, which may be the "_fix.docx" copy
					// rather than the caller's file, with its unfilled content. A load or save
					// failure is rethrown as a RuntimeException instead of returning null.
					WordprocessingMLPackage.load(new File(sTemplatePath)).save(new File(sTemplatePath));

					return prepareDocument(sTemplatePath, sOutputFilePath,
							hmMappings, lTables,
							sVariablesMarker, sProcessId,
							lWhichTables, lWhichHeaders, pdf, false);
				} catch (Docx4JException ex) {
					throw new RuntimeException(ex);
				}
			}
			// Reached when the retry is not allowed: on the second attempt, when the first load
			// failed, or when the caller disabled reloading.
			log.error(e.getMessage(), e);
			log.info("BŁĄD - przy pobieraniu węzłów z tabelami (z pliku XML - XPath)");
			return null;
		}
	}
	
	/**	Wywołanie konwertowania w pewnym przedziale czasu używając ThreadPoolExecutor
	 */
	private static File convertWithTimeout(final Callable<File> task) {
		File outputFile = null;
		// Submits the task to the shared ThreadPoolExecutor and waits at most 30 seconds; on
		// timeout the method returns null, and the future is not cancelled here.
		final Future<File> future = ThreadPoolExecutor.submit(task);
		try {
			outputFile = future.get(30, TimeUnit.SECONDS);
		} catch (TimeoutException ex) {
			log.error("MS Office Convert Timeout");
		} catch (InterruptedException | ExecutionException ex) {
			log.error("MS Office Convert Error" + ex.getMessage(), ex);
		}
		return outputFile;
	}



	/**
	 * Accepts a "docx" extension in any letter case. A path without an extension is opened and
	 * accepted if a first ZIP entry can be read from it. Every other extension, including "doc",
	 * is rejected.
	 */
	private static boolean isDocxFile(String sTemplatePath) throws IOException {
		String fileExtension = FilenameUtils.getExtension(sTemplatePath);
		if ("docx".equalsIgnoreCase(fileExtension)) {
			return Boolean.TRUE;
		}
		if ("".equals(fileExtension)) {
			try (InputStream doc = new FileInputStream(sTemplatePath)) {
				ZipInputStream zipInputStream = new ZipInputStream(doc);
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				return zipEntry != null;
			}
		}
		return Boolean.FALSE;
	}



	//Tekstowa reprezentacja kolumn graficznych wszystkich tabel (do logowania)
	private static String graphicFlags(List<ColumnGraphicInfo> graphicColumns){
		// Builds a bracketed, comma-separated list of each table's graphic column setting for the
		// log; two tables give the form [x,y] and an empty list gives "[]".
		StringBuilder sb = new StringBuilder("[");
		for(int i=0; i< graphicColumns.size(); i++)
		{
			if(i>0) sb.append(",");
			sb.append(graphicColumns.get(i).getGraphicColumn());
		}
		sb.append("]");
		return sb.toString();
	}



	/**
	 * Without PDF, the package goes straight to sOutputFilePath. With PDF, it is first saved as a
	 * temporary docx and converted, but only when the template path passes isDocFile; otherwise
	 * null is returned and nothing is written.
	 */
	private static File saveFile(WordprocessingMLPackage template, String sTemplatePath, boolean pdf, String sOutputFilePath) throws Docx4JException, IOException {
		// zapis wygenerowanego szablonu pod inna nazwa
		SaveToZipFile saver = new SaveToZipFile(template);

		if (!pdf) {
			log.info("Zapis to pliku docx.");
			saver.save(sOutputFilePath);
			return new File(sOutputFilePath);
		} 

		else if (isDocFile(sTemplatePath)) {
			log.info("Zapis to pliku tymczasowego docx.");

			String fileName = FilenameUtils.getName(sTemplatePath);
			String fileExtension = FilenameUtils.getExtension(fileName);
			// A random UUID keeps temporary names unique in the shared temp directory when the
			// same template is processed more than once at a time.
			String uuid = java.util.UUID.randomUUID().toString();
			String newFileName;
			if (!StringUtils.isEmpty(fileExtension)) {
				// The suffix is kept last: "offer.docx" becomes "offer_<uuid>.docx", and "tmp123"
				// without an extension becomes "tmp123_<uuid>". Checking "_fix.docx" first
				// matters, because replacing ".docx" in "offer.docx_fix.docx" would hit both
				// occurrences; with the check it becomes "offer.docx_<uuid>_fix.docx".
				final String suffix = fileName.endsWith(DOCUMENT_FIX_SUFFIX) ? DOCUMENT_FIX_SUFFIX : "." + fileExtension;
				newFileName = fileName.replace(suffix,  "_" + uuid + suffix);
			} else {
				newFileName = fileName + "_" + uuid;
			}
			File tempdocXFile = new File(System.getProperty("java.io.tmpdir"), newFileName);
			String tempDocxFilePath = tempdocXFile.getAbsolutePath();
			saver.save(tempDocxFilePath);
			
			log.info("Zapis do pliku tymczasowego docx powiodl sie: " + tempDocxFilePath);
			
			if (tempdocXFile.exists()) {
				log.info("Wygenerowanie pliku .pdf");
				
				// The converter's result is returned as is, so a failed conversion gives null even
				// though the temporary docx existed.
				File tmpFile = doc2PdfWithoutOO(tempDocxFilePath, sOutputFilePath);

				if (tmpFile != null) {
					log.info("Wygenerowanie pliku .pdf powiodlo sie: ".concat(sOutputFilePath));
				}
				else {
					log.error("Wygenerowanie pliku .pdf nie powiodlo sie: ".concat(sOutputFilePath));
				}
				
				log.info("Usuniecie uzupelnionego szablonu docx: ".concat(tempDocxFilePath));
				// The temporary docx is removed whether or not the conversion succeeded; a failed
				// delete is only logged.
				if (!tempdocXFile.delete())
					log.error(" - problem z usunięciem pliku tymczasowego.");
				
				return tmpFile;

			} else {
				log.error("BŁĄD - nowy dokument się nie utworzył, nie ma uzupelnionego szablonu .docx: ".concat(tempDocxFilePath));
			}
		}
		return null;
	}

	/**
	 * Treats "doc" and "docx" extensions in any case as Word files. For a path with no extension,
	 * Tika inspects the file itself and accepts its generic OLE2 and OOXML container types.
	 * Anything else is logged and rejected.
	 */
	private static boolean isDocFile(String sTemplatePath) throws IOException {
		if (sTemplatePath == null) {
			log.error("File path is null");
			return false;
		}
		String fileExtension = FilenameUtils.getExtension(sTemplatePath);
		if ("doc".equalsIgnoreCase(fileExtension) ||
				"docx".equalsIgnoreCase(fileExtension)) {
			return true;
		}
		if ("".equals(fileExtension)) {
			String mimeType = (new Tika()).detect(new File(sTemplatePath));
			if ("application/x-tika-msoffice".equals(mimeType) || "application/x-tika-ooxml".equals(mimeType)) {
				return true;
			}
		}
		log.error("File " + sTemplatePath + " is not doc/docx file format");
		return false;
	}

	/**
	 * Wypełnienie nagłówka i stopki pliku docx na podstawie przekazanego mapowania
	 * @param wordMLPackage
	 * @param mappings mapowanie
	 * @param sVariablesMarker
	 */
	public static void prepareHeaderFooter(WordprocessingMLPackage wordMLPackage,Map<String, Object> mappings, String sVariablesMarker)
	{
		JaxbXmlPart part;
		// Walks the main part's relationships and fills every part linked by the standard OOXML
		// header or footer relationship type; the casts rely on those types pointing to HeaderPart
		// and FooterPart. Other relationships are skipped.
		RelationshipsPart rp = wordMLPackage.getMainDocumentPart().getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship())
		{
			if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header"))
			{
				part = (HeaderPart) rp.getPart(r);
				WorkflowUtils.replaceVariablesAndSave(part, mappings, sVariablesMarker);
				log.info("Header replaced correctly");
			}
			else if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer"))
			{
				part = (FooterPart) rp.getPart(r);
				WorkflowUtils.replaceVariablesAndSave(part, mappings, sVariablesMarker);
				log.info("Footer replaced correctly");
			}
		}
	}
	

	/**
	 * Wygenerowanie tabeli na podstawie tabeli wzorcowej i listy wartości.
	 * 
	 * @param	mdp	MainDocumentPart w którym zlokalizowana jest oryginalna tabela
	 * @param	table	Oryginalna tabela utworzona jako wzorzec
	 * @param	lValues	Lista wartości
	 * @param	lParagraphProperties	atrybuty akapitów
	 */

	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
												List<Map<String,Object>> lParagraphProperties, boolean pdf)
	{
		// Passes no row properties to the TrPr overload, which in turn passes no graphic column
		// info and no template to TableUtils.
		createTableWithValues(mdp, table, lValues, lParagraphProperties, (TrPr)null /*rowProperties*/, pdf);

	}


	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
			List<Map<String,Object>> lParagraphProperties, ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf)
	{
		// Same as the full overload, with no row properties.
		TableUtils.createTableWithValues(mdp, table, lValues, lParagraphProperties, (TrPr)null /*rowProperties*/, columnGraphicInfo, template, pdf);
	}


	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
												List<Map<String,Object>> lParagraphProperties, TrPr rowProperties,
												boolean pdf)
	{
		// Null graphic column info and a null template are passed on to TableUtils.
		TableUtils.createTableWithValues(mdp, table, lValues, lParagraphProperties, rowProperties, null, null, pdf);
	}
	
	/**
	 * 
	 * @param mdp	MainDocumentPart document docx
	 * @param iTableNr	Numer tabeli w dokumencie docx
	 * @param table	Szablon wyegenerowanej tabeli
	 * @param mValues	Wartości do wpisania do tabeli
	 */
	public static void createTableWithValues(MainDocumentPart mdp, int iTableNr, Tbl table, Map<String, String> mValues,
												List<Map<String,Object>> lParagraphProperties)
	{
		// Fills table number iTableNr from a map of values; the work is done entirely by
		// TableUtils.
		TableUtils.createTableWithValues(mdp, iTableNr, table, mValues, lParagraphProperties);
	}

	/**
	 * @param	mdp	MainDocumentPart document docx
	 * @param	table	Szablon wyegenerowanej tabeli
	 * @param	lValues	Wartości do wpisania do tabeli
	 * @param	rowProperties - Obiekt TrPr z wartościami od użytkownika (można wpisać null)
	 * @param	lParagraphProperties	Lista, której indeks pokrywa się z indeksami komórki
	 */
	public static void createTableWithValues(MainDocumentPart mdp, Tbl table, List<String> lValues,
			List<Map<String,Object>> lParagraphProperties, TrPr rowProperties, 
			ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf)
	{	
		// Passes every argument to TableUtils unchanged.
		TableUtils.createTableWithValues(mdp, 
				table, 
				lValues, 
				lParagraphProperties, 
				rowProperties, 
				columnGraphicInfo, 
				template, 
				pdf);
	}


	//utworzenie pliku .pdf - z wejściowego szablonu doc/docx
	public static File doc2PdfWithoutOO(WfFile inputFile, String sOutputFilePathPdf) throws IOException {
		log.trace("************************* doc2PdfWithout(WfFile inputFile, String sOutputFilePathPdf) ********************");
		// Only files whose name passes isDocFile are converted; the stored content is copied into
		// a TempFile, converted by path and the copy deleted in finally. Exceptions during copy or
		// conversion are logged and give null, but one thrown by the name check itself leaves the
		// method.
		if (!isDocFile(inputFile.getFileName())) {
			return null;
		}

		File file;
		final TempFile tempFile = new TempFile();

		try (InputStream is = ServiceFactory.getFileService().getFileInputStream(inputFile.getId()) ) {

			FileUtils.copyInputStreamToFile(is, tempFile.getFile());
			file = doc2PdfWithoutOO(tempFile.getFile().getPath(), sOutputFilePathPdf);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			tempFile.delete();
		}
		return file;
	}

	public static File doc2PdfWithoutOO(String sInputFilePathDocx, String sOutputFilePathPdf)
	{
		// The PDF_CONVERTER value is matched case-insensitively against OFFICE, ONEDRIVE and
		// GOOGLEDOCS in that order; any other value, including null, falls through to the local
		// docx4j export below.
		String pdfConvertSolution = SystemProperties.getString(DefinedSystemParameter.PDF_CONVERTER);
		log.info("Generowanie pdf za pomocą " + pdfConvertSolution);
		if (PdfConvertSolution.OFFICE.toString().equalsIgnoreCase(pdfConvertSolution)) {
			// The output file is returned only when the conversion finishes within
			// convertWithTimeout's limit.
			Callable<File> task = ()-> convertByMSWord(sInputFilePathDocx, sOutputFilePathPdf,DocumentType.MS_WORD, DocumentType.PDF);
			File outputFile = convertWithTimeout(task);
			if (outputFile == null) {
				log.error("Convert file {} to {} by MS Word failed.", sInputFilePathDocx, sOutputFilePathPdf);
			}
			return outputFile;
		}

		if (PdfConvertSolution.ONEDRIVE.toString().equalsIgnoreCase(pdfConvertSolution)) {

			OneDriveInternalService oneDriveInternalService = (OneDriveInternalService) SpringContext.getBean(OneDriveInternalService.class);
			try {
				// The remote service returns the converted document as a stream, which is written
				// to sOutputFilePathPdf; any exception is logged and gives null.
				InputStream content = oneDriveInternalService.convertFileByOneDrive(sInputFilePathDocx, OneDriveItemContentFormat.PDF);
				File outputFilePdf = new File(sOutputFilePathPdf);
				FileUtils.copyInputStreamToFile(content, outputFilePdf);
				return outputFilePdf;
			} catch (Exception e) {
				log.error("Błąd podczas generowania pdf z szablonu za pomocą One Drive", e.getMessage(), e);
				return null;
			}
		}

		if (PdfConvertSolution.GOOGLEDOCS.toString().equalsIgnoreCase(pdfConvertSolution)) {
			GoogleDriveInternalService googleDriveInternalService = (GoogleDriveInternalService) SpringContext.getBean(GoogleDriveInternalService.class);
			try {
				InputStream content = googleDriveInternalService.convertFileByGoogleDrive(sInputFilePathDocx, GoogleDriveFileContentFormat.PDF);
				File outputFilePdf = new File(sOutputFilePathPdf);
				FileUtils.copyInputStreamToFile(content, outputFilePdf);
				return outputFilePdf;
			} catch (Exception e) {
				log.error("Błąd podczas generowania pdf z szablonu za pomocą Google Docs", e.getMessage(), e);
				return null;
			}
		}

		log.trace("************************* doc2PdfWithout(String sInputFilePathDocx, String sOutputFilePathPdf) ********************");

		try {
			log.info("Ładowanie WMLPackage z pliku: ".concat(sInputFilePathDocx));
			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new File(sInputFilePathDocx));

			if (wordMLPackage == null) {
				log.error("BŁĄD - przy tworzeniu PdfConversion");
				return null;
			}
			else {
				log.info("Ładowanie WMLPackage powiodło się.");
			}

			log.info("WMLPackage conversion");
			// BestMatchingMapper picks available fonts close to those named in the document; if it
			// cannot be set, the failure is logged and the export continues.
			Mapper fontMapper = new BestMatchingMapper();

			try {
				wordMLPackage.setFontMapper(fontMapper);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				log.info("BŁĄD - problem z mapperem!");
			}

			log.info("WMLPackage conversion powiodło się.");

			log.info("Tworzenie pliku .fo");

			// The intermediate XSL-FO is dumped next to the input with ".fo" appended, so "a.docx"
			// gives "a.docx.fo". It is deleted after export unless the output file could not be
			// opened.
			File foFile = new File(sInputFilePathDocx + ".fo");

			log.info("Tworzenie pliku .fo powiodło się.");

			log.info("SetSaveFO pliku .fo");
			// Created per call and cleaned up after export, on the same paths as the FO file.
			DelegatedFileConversionImageHandler imageHandler = new DelegatedFileConversionImageHandler();

			FOSettings foSettings = Docx4J.createFOSettings();
			foSettings.setFoDumpFile(foFile);
			foSettings.setOpcPackage(wordMLPackage);
			foSettings.setImageHandler(imageHandler);

			log.info("SetSaveFO powiodło się.");

			File outputFilePdf = new File(sOutputFilePathPdf);
			try (OutputStream os = new FileOutputStream(outputFilePdf)) {
				log.info("Stworzenie FileOutputStream dla pliku: ".concat(sOutputFilePathPdf));

				try {
					log.info("Ustawienie FileOutputStream.");

					// Errors during export are only logged, and null is then returned instead of
					// the output file.
					Docx4J.toFO(foSettings, os, Docx4J.FLAG_EXPORT_PREFER_XSL);

					log.info("Ustawienie FileOutputStream powiodło się.");

				} catch (Throwable e) {
					log.error(e.getMessage(), e);
					log.info("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
					outputFilePdf = null;
				}

				// Runs on the file at the output path before os is closed, and also after a failed
				// export.
				PdfUtils.removeBlankPages(sOutputFilePathPdf);

				log.info("Zapisano do " + sOutputFilePathPdf);
			} catch (FileNotFoundException e) {
				log.error(e.getMessage(), e);
				log.info("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
				return null;
			} catch (IOException e) {
				// Other I/O errors, including ones raised while closing the stream, are only
				// logged; cleanup still runs and outputFilePdf is returned as it stands.
				log.error(e.getMessage(), e);
				log.info("BŁĄD - problem z utworzeniem pliku .pdf");
			}

			if (!foFile.delete()) {
				log.info("BŁĄD - problem z usunięciem pliku .fo");
			}

			imageHandler.cleanUp();

			return outputFilePdf;
		} catch (Docx4JException e) {
			// A package that cannot be loaded from the input path ends with null.
			log.error(e.getMessage(), e);
			log.info("BŁĄD - przy tworzeniu wordMLPackage z pliku .docx");
			return null;
		}
	}

	/**
	 * Used both for the docx-to-PDF conversion and for the docx-to-docx template rewrite, so the
	 * output path need not be a PDF. A ConverterAccessException triggers one retry with a freshly
	 * reloaded converter. Any other failure, or a failed retry, is logged with a hint about the
	 * Office installation and gives null.
	 */
	private static File convertByMSWord(String sInputFilePathDocx, String sOutputFilePathPdf, final DocumentType fromType, final DocumentType toType) {
		try {
			IConverter converter = PdfOfficeConverter.getConverter();
			final File wordFile = new File(sInputFilePathDocx);
			final File outputFile = new File(sOutputFilePathPdf);
			try {
				converter
						.convert(wordFile)
						.as(fromType)
						.to(outputFile).as(toType)
						.prioritizeWith(1000)
						.execute();
			} catch (ConverterAccessException e) {
				converter = PdfOfficeConverter.forceReloadConverter();
				converter
						.convert(wordFile)
						.as(fromType)
						.to(outputFile).as(toType)
						.prioritizeWith(1000)
						.execute();
			}
			return outputFile;
		} catch (Exception e) {
			log.error("You are using the pdf converter from the Office (System parameters -> Documents -> PdfConverter). " +
					"Make sure you have Office version at least 2010 installed");
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/** Zastąpienie zmiennych w pliku xml wartościami przekazywanymi jako mapping
	 * 
	 * @param template
	 * @param mappings
	 * @param sVariablesMarker
	 * @return
	 */
	public static String replaceVariablesInTemplate(String template, Map<String, Object> mappings,
			String sVariablesMarker)
	{
		// Delegates to WorkflowUtils; this is the same replacement that prepareDocument applies to
		// the body XML.
		return WorkflowUtils.replaceVariablesInTemplate(template, mappings, sVariablesMarker);
	}

	/** Scalenie zmiennych rozbitych na kilka węzłów tekstowych <w:r>*<w:t>*</w:t>*</w:r> w jeden
	 * <w:r><w:t>one_value</w:t></w:r>
	 * 
	 * @param sTemplate
	 * @param sVariablesMarker
	 * @return
	 */
	public static String mergeVariablesTextNodes(String sTemplate, String sVariablesMarker,
			Map<String, Object> variables)
	{
		// Delegates to WorkflowUtils without further processing.
		return WorkflowUtils.mergeVariablesTextNodes(sTemplate, sVariablesMarker, variables);
	}


	/**
	 * @param	sInputFilePathOldDocx	Ścieżka do pliku wejściowego docx
	 * 
	 * @param	sOutputDocClassName	Nazwa klasy dokumentów
	 * 
	 * @param	hmMappings - mappings
	 */
	public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName,
			HashMap<String, String> hmMappings, List<Map<String,String>> lTables, Map<String, Object> mOptionalParameters)
	{
		// Archive creation is done by WorkflowUtils; this overload takes string mappings and table
		// data.
		return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, 
				lTables, mOptionalParameters);
	}

	public static Long createDocAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName,
			HashMap<String, String> hmMappings, List<Map<String,String>> lTables, Map<String, Object> mOptionalParameters,
			boolean pdf)
	{
		// Same as the archive variant above, with the caller choosing docx or PDF output through
		// pdf.
		return WorkflowUtils.createDocAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, 
				lTables, mOptionalParameters, pdf);
	}

	/**
	 * @param	sInputFilePathOldDocx	Ścieżka do pliku wejściowego docx
	 * 
	 * @param	sOutputDocClassName	Nazwa klasy dokumentów
	 * 
	 * @param	mOptionalParameters	Dodatkowe parametry
	 */
	public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName,
			final String sProcessId, Map<String, Object> mOptionalParameters)
	{
		// Variant without mappings that passes the process id instead.
		return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, sProcessId,
				mOptionalParameters);
	}


	/**
	 * @param	sInputFilePathOldDocx	Ścieżka do pliku wejściowego docx
	 * 
	 * @param	sOutputDocClassName	Nazwa klasy dokumentów
	 * 
	 * @param	mOptionalParameters	Dodatkowe parametry
	 */
	public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName,
			Map <String, Object> mMappings, String sProcessId, Map<String, Object> mOptionalParameters)
	{
		// Variant that takes object mappings together with a process id.
		return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, 
				mMappings, sProcessId, mOptionalParameters);
	}

}
