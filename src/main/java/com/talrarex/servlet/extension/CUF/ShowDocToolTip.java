package com.talrarex.servlet.extension.CUF;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Tools;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.docx4j.convert.out.pdf.PdfConversion;
import org.docx4j.convert.out.pdf.viaXSLFO.Conversion;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * 
 * Servlet na podstawie indentyfikatora pliku i numeru strony generuje obrazek w formacie png, uzywany
 * do tworzenia tooltip dla linka do dokumentu
 *
 */
public class ShowDocToolTip extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(StoreDocumentBytes.class);
	
	public void destroy() {
		super.destroy();
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		log.trace("********** ShowDocToolTip Servlet **********");
		ServletOutputStream servletOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream baos = null;
		
		File fFile = null;
		String sFileName = null;
		byte[] fileBytes = null;
		FileInputStream fileInputStream = null;
		
		try {
			//Pobranie parametrow z requesta
			HttpSession httpSession = request.getSession(false);
			String sBrowser = request.getHeader("user-agent");
			String sUSerName = (httpSession != null) ? (String) httpSession.getAttribute("username") : null;
			String sFileId = request.getParameter("fileId");
			String sPageNum = request.getParameter("pageNum");
			String sWidth = request.getParameter("width");
			String sHeight = request.getParameter("height");
			int iPageNum = 1;
			int iWidth = 200;
			int iHeight = 200;
			
			//Walidacja parametrow
			if(Tools.isNullOrEmpty(sUSerName))
			{
				throw new CUFException("Brak nazwy uzytkownika w atrybucie sesji");
			}
			
			try
			{
				iPageNum = Integer.parseInt(sPageNum);
				if(iPageNum < 1)
				{
					iPageNum = 1;
				}
			}
			catch (NumberFormatException nfe)
			{
				iPageNum = 1;
			}
			try
			{
				iWidth = Integer.parseInt(sWidth);
				if(iWidth < 1)
				{
					iWidth = 200;
				}
			}
			catch (NumberFormatException nfe)
			{
				iWidth = 200;
			}
			try
			{
				iHeight = Integer.parseInt(sHeight);
				if(iHeight < 1)
				{
					iHeight = 200;
				}
			}
			catch (NumberFormatException nfe)
			{
				iHeight = 200;
			}
			if(Tools.isNullOrEmpty(sFileId))
			{
				throw new CUFException("Brak identyfikatora pliku");
			}
			
			//Przy pomocy identyfikatora pliku i klasy manadzera plikow pobieramy obiekt
			//klasy Files
			FilesManager filesManager = new FilesManager();
			Files files = filesManager.GetFile(Long.parseLong(sFileId));
			
			if(files == null)
			{
				throw new CUFException("Plik o identyfikatorze " + sFileId + " nie istnieje w systemie");
			}
			
			String orgFileName = files.getOrg_name();
			String sFilePath = files.getPath();
								
			//Na podstawie sciezki pliku z bazy generujemy nazwe pliku wraz sepratorem pliku i katalogiem
			if(sFilePath.endsWith(File.separator))
			{
				sFileName = files.getPath() + files.getName();
			}
			else
			{
				sFileName = files.getPath() + File.separator + files.getName();
			}
			fFile = new File(sFileName);
			
			//Weryfikacja plik
			if(!fFile.exists() || !fFile.canRead())
			{
				throw new CUFException("Plik: " + sFileName + " (id: " + sFileId + " ) nie istnieje lub nie mozna go odczytac.");
			}
			
			//Pobranie mime type pliku co zostanie przenesione do responsa						
			String sMimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(fFile);
								
			//Pobranie rozszerzenia pliku z oryginalnej nazwy pliku
			String sFileExt =  orgFileName.substring( (orgFileName.lastIndexOf(".") + 1), orgFileName.length() );
			
			//Pobranie strumienia wyjsciowego do responsa
			servletOutputStream = response.getOutputStream();
			//Bufor dla danych
			baos = new ByteArrayOutputStream();
			
			if(sFileExt.equalsIgnoreCase("pdf"))
			{
				fileInputStream = new FileInputStream(fFile);
				//Odczytanie danych z dokumentu
				fileBytes = IOUtils.toByteArray(fileInputStream);
				//Obsluga operacji tworzenia obrazka z wybranej strony pliku pdf
				sMimeType = "image/png";
				handlePdfPage(fileBytes, iPageNum, servletOutputStream, response, iWidth, iHeight);
			}
			else if(sFileExt.equalsIgnoreCase("html") ||
					sFileExt.equalsIgnoreCase("htm") ||
					sFileExt.equalsIgnoreCase("txt") ||
					sFileExt.equalsIgnoreCase("log") ||
					sFileExt.equalsIgnoreCase("java") ||
					sFileExt.equalsIgnoreCase("php") ||
					sFileExt.equalsIgnoreCase("ini") ||
					sFileExt.equalsIgnoreCase("jpg") ||
					sFileExt.equalsIgnoreCase("jpeg") ||
					sFileExt.equalsIgnoreCase("png") ||
					sFileExt.equalsIgnoreCase("gif") ||
					sFileExt.equalsIgnoreCase("xml") ||
					sFileExt.equalsIgnoreCase("docx")
			)
			{
				//Plik zostanie najpierw skonwertowany do pdf, a nastepnie na obrazek
				Document document = null;
												
				try
				{
					//Inicjalizacj Document
					document = new Document(PageSize.A4, 0, 0, 0, 0);
					//Podpiecie przygotowanego strumienia wyjsciowego do inicjalizacji nowego zapisu PDF
					PdfWriter.getInstance(document,baos);
					document.open();
					
					if(sFileExt.equalsIgnoreCase("html") ||
						sFileExt.equalsIgnoreCase("htm")
					)
					{
						//TO-DO obsluga html, fonty itp.
						fileInputStream = new FileInputStream(fFile);
						
						//Do zapisania zawartosci HTML w iText uzyty zostanie tzw. HTMLWorker dostepny jak czesc biblioteki
						//Jako parametr metody przyjmowany jest reader, dlatego uzyty zostal InputStreamReader
						//Dodatkowo w wynikowym pdf zostana zachowane formatowania z HTML uzyskanego po parsowaniu html
						//w metodzie parseToList.
						ArrayList<Object> objectsList = HTMLWorker.parseToList(new InputStreamReader(fileInputStream), null);
						for (Object o : objectsList)
						{
							document.add((Element) o);
						}
						
						//Jesli przetwarzanie przebieglo poprawnie to mamy teraz obiekt klasy document
						//reprezentujacy plik PDF z wynikiem konwersji
						
						if(document.isOpen())
						{
							document.close();
						}
					}
					else if(
						sFileExt.equalsIgnoreCase("txt") || 
						sFileExt.equalsIgnoreCase("ini") ||
						sFileExt.equalsIgnoreCase("log") ||
						sFileExt.equalsIgnoreCase("java") ||
						sFileExt.equalsIgnoreCase("php") 
					)
					{
						//Dla plikow tekstowych wystarczy dodac calosc tekstu do dokumentu
						//Czcionka dla plikow tekstowych
						BaseFont baseFont =
							BaseFont.createFont("Times-Roman", "Cp1250", true);
						Font font = new Font(baseFont,
							20, 0, new Color(0, 0, 0));
						// Odczyt danych z pliku
						fileInputStream = new FileInputStream(fFile);
						byte[] bytes = IOUtils.toByteArray(fileInputStream);
						String textFileContent = new String(bytes, "UTF-8");
						Paragraph paragraph = new Paragraph();
						Phrase phrase = new Phrase(textFileContent, font);
						paragraph.add(phrase);
						//Dodanie calego tekstu do dokumentu
						document.add(paragraph);
						document.close();
					}
					else if(sFileExt.equalsIgnoreCase("jpg") ||
						sFileExt.equalsIgnoreCase("jpeg") ||
						sFileExt.equalsIgnoreCase("png") ||
						sFileExt.equalsIgnoreCase("gif")
					)
					{
						//Obrazek jest skalowany do rozmiaru strony i dodawany do dokumentu
						Image image = Image.getInstance(fFile.getAbsolutePath());
						image.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
						document.add(image);
						document.close();
					}
					else if(sFileExt.equalsIgnoreCase("xml"))
					{
						//Czcionka dla plikow tekstowych
						BaseFont baseFont =
							BaseFont.createFont("Times-Roman", "Cp1250", true);
						Font font = new Font(baseFont,
							20, 0, new Color(0, 0, 0));
						
						String xmlFileContent = CUFTools.convertXMLFileToStringFromFilePath(fFile.getAbsolutePath());
						Paragraph paragraph = new Paragraph();
						Phrase phrase = new Phrase(xmlFileContent, font);
						paragraph.add(phrase);
						//Dodanie calego tekstu do dokumentu
						document.add(paragraph);
						document.close();
					}
					else if(sFileExt.equalsIgnoreCase("docx"))
					{
						//Pobranie zawartosci pliku
						try
						{
							//Zaladowanie dokumentu
							WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(fFile);
							
							//Konwersja do pdf przez XSL-FO
				            PdfConversion pdfConversion = new Conversion(wordMLPackage);
				            //Ustawienie dostepnych czcionek w dokumencie
				            Mapper fontMapper = new BestMatchingMapper();
				            wordMLPackage.setFontMapper(fontMapper);
				            baos.reset();
				            pdfConversion.output(baos, null);
						}
						catch(Throwable t)
						{
							log.error(t.getMessage(), t);
							throw new CUFException("Brak bibliotek do DOCX");
						}
					}
					
					//Pobranie danych do zwrocenia
					fileBytes = baos.toByteArray();
					sMimeType = "image/png";
					
					//Obsluga operacji tworzenia obrazka
					handlePdfPage(fileBytes, iPageNum, servletOutputStream, response, iWidth, iHeight);
					
				}
				catch(Exception exc)
				{
					throw exc;
				}
				finally
				{
					try
					{
						if((document != null) && (document.isOpen()))
						{
							document.close();
						}
					}
					catch(Exception exc)
					{
						log.error(exc.getMessage(), exc);
					}
				}
			}
			else
			{
				//Dla innych typow plikow zwracana jest oryginalna nazwa pliku
				
				fileBytes = orgFileName.getBytes("UTF-8");
				response.setContentLength(fileBytes.length);
				servletOutputStream.write(fileBytes);
			}

			//Ustawienie typu danych i nazwy pliku wyjsciowego z servletu
			if ((sBrowser.indexOf("Mac OS X") > -1) || (sBrowser.indexOf("Macintosh") > -1))
			{
				response.setContentType(sMimeType);
			    response.addHeader("Content-Disposition","filename=" + orgFileName );
			}
			else
			{
				response.setContentType(sMimeType);
				String usAsciiFileName = new String(orgFileName.getBytes(),"US-ASCII");
				
				//To: Aby obsluzyc w poprawny sposob polskie znaki w atrybutach:
				//Content-Disposition: attachment; filename="nazwa_pliku"
				//Pisza, ze mozna sobie z tym poradzic stosujac jedna z metod:
				//1. MIME encoded-word syntax (RFC 2047)
				//2. Extended parameter syntax (RFC 2231).
				
				//UWAGA! uzywana ma byc biblioteka commons-codec, czesto spotykane jest impolrtowanie org.apache.xerces.impl.dv.util.Base64,
				//ktore jest wprawdzie poprawne, ale nie wymagane
				
				if (!usAsciiFileName.equals(orgFileName))
				{
					//odczytaj jaka przegladarka obsluguje request
					String userAgent = request.getHeader("User-Agent");
					
					//jesli IE lub Opera
					String encodedFileName = null;
					if (userAgent.contains("MSIE") || userAgent.contains("Opera"))
					{
						encodedFileName = URIUtil.encodeQuery(orgFileName, "UTF-8");
					}
					else
					{
						encodedFileName = "=?UTF-8?B?" + (new String(Base64.encodeBase64(orgFileName
							.getBytes("UTF-8")), "UTF-8")) + "?=";
					}
					
					//zapamietaj
					orgFileName = '"' + encodedFileName + '"';
				}
				else
				{
					orgFileName = '"' + orgFileName + '"';
				}
				
				//ustaw
				response.setHeader("Content-Disposition", "filename=" + orgFileName);
			}
            servletOutputStream.flush();
		}
		catch(CUFException cufExc)
		{
			log.warn(cufExc.getMessage());
		}
		catch(Exception exc)
		{
			log.error(exc.getMessage(), exc);
		}
		finally
		{
			try
			{
				if(baos != null)
				{
					baos.close();
				}
			}
			catch (IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
			try
			{
				if(servletOutputStream != null)
				{
					servletOutputStream.close();
				}
			}
			catch (IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
			try
			{
				if(bufferedInputStream != null)
				{
					bufferedInputStream.close();
				}
			}
			catch (IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
			try
			{
				if(fileInputStream != null)
				{
					fileInputStream.close();
				}
			}
			catch (IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
		}
	}
	
	/**
	 * Pobiera plik i wysyla do outputStream fragment dokumentu
	 */
	private static void handlePdfPage(byte fileBytes[], int iPageNum, ServletOutputStream servletOutputStream,
			HttpServletResponse response, int iWidth, int iHeight)
	throws Exception
	{
		ByteArrayOutputStream baos = null;
		RandomAccessFileOrArray pdf = null;
		
		try
		{
			pdf = new RandomAccessFileOrArray(fileBytes);
			PDFFile pdfFile = new PDFFile(pdf.getNioByteBuffer());
			
			int iNoOfPages = pdfFile.getNumPages();
			if(iNoOfPages < iPageNum)
			{
				iPageNum = iNoOfPages;
			}
			
			//Pobranie interesujacej nas strony
			PDFPage pdfPage = pdfFile.getPage(iPageNum);
			//Pobieranie wymiarow
			Rectangle2D pdfBox = pdfPage.getBBox();
			Rectangle rectangle = new Rectangle(0, 0, (int)pdfBox.getWidth(), (int)pdfBox.getHeight());
			BufferedImage image = (BufferedImage)pdfPage.getImage(
				iWidth, iHeight, rectangle, null, true, true
			);
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			g2d.setBackground(Color.WHITE);
			
			baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			byte[] imageBytes = baos.toByteArray();

			//Zapis danych do strumienia wyjsciowego
			response.setContentType("image/png");
			response.setContentLength(imageBytes.length);
			servletOutputStream.write(imageBytes);
		}
		catch(Exception exc)
		{
			throw exc;
		}
		finally
		{
			try
			{
				if(baos != null)
				{
					baos.close();
				}
			}
			catch(IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
			try
			{
				if((pdf != null) && pdf.isOpen())
				{
					pdf.close();
				}
			}
			catch(IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
		}

	}

}
