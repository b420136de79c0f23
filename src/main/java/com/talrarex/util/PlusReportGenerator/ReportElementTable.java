package com.talrarex.util.PlusReportGenerator;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an iText table from column lists. Entry i of the argument becomes table column i, and its
 * first value is the header.
 */
public class ReportElementTable extends ReportElement{
	
	/*Table*/
	private PdfPTable table;
	private Color headerRowColor;
	private boolean borders;
	/**
	 * Fixed leading in centimetres and the leading multiplier, used by the cell
	 * paragraphs.
	 */
	private float fixedLeadingCm = 0.2f;
	private float leadingMultiplier = 0.6f;

	/**
	 * 
	 * @param columns
	 * @throws Exception
	 */
	public ReportElementTable(List<List<String>> columns) throws Exception{
		this(columns,true);
	}
	
	/**
	 * 
	 * @param columns
	 * @param borders
	 * @throws Exception
	 */
	public ReportElementTable(List<List<String>> columns, boolean borders) throws Exception{
		// Defaults: borders on and a white header row.
		this(columns,borders,new Color(255,255,255));
	}
	
	/**
	 * 
	 * @param columns
	 * @param borders
	 * @param headerRowColor
	 * @throws Exception
	 */
	public ReportElementTable(List<List<String>> columns, boolean borders, Color headerRowColor) throws Exception{
		this(columns,borders,headerRowColor,null);
	}
	
	/**
	 * 
	 * @param columns
	 * @param borders
	 * @param headerRowColor
	 * @param widths
	 * @throws Exception
	 */
	public ReportElementTable(List<List<String>> columns, boolean borders, Color headerRowColor, float[] widths) throws Exception{
		super(ReportElementType.TABLE);
		
		try{
		
			/*Ramki i kolor nagłówka*/
			this.borders = borders;
			this.headerRowColor = headerRowColor;
				
			int rowNum;
			int colNum;
			
			/*Określam ilość kolumn*/
			int columnsNumber = columns.size();
			
			/*Określam ilość wierszy*/
			int rowsNumber = 0;
			// The row count is the longest column, and shorter columns are padded with empty
			// cells. For example, columns of sizes 3 and 5 give 5 rows.
			for(int i = 0 ; i < columnsNumber ; i++)
			{
				if(columns.get(i).size() > rowsNumber)
				{
					rowsNumber = columns.get(i).size();
				}
			}
					
			/*Tworzę tabelę pdf*/
			table = new PdfPTable(columnsNumber);
			
			/*Dla każdej komórki*/
			for(rowNum = 0 ; rowNum < rowsNumber ; rowNum++)
			{
				for(colNum = 0 ; colNum < columnsNumber ; colNum++)
				{
					/*Tworzę komórkę*/
					PdfPCell cell = new PdfPCell();
					
					/*Obiekt na paragraf*/
					Paragraph paragraph = null;
					
					/*Obiekt na zagnieżdżoną tabelę*/
					PdfPTable subTable = null;
					
					/*Obiekt na wartość pola*/
					String cellContent = null;
					
					/*Pobierz wartość z tablicy*/
					if((columns.get(colNum).size() > rowNum) && (columns.get(colNum).get(rowNum) != null))
					{
						cellContent = columns.get(colNum).get(rowNum);
					}
					else
					{
						cellContent = "";
					}
					
					/*Jeżeli należy dodać nagłówek*/
					if(rowNum == 0)
					{
						// Row 0 is the header: bold on headerRowColor, and centred only when
						// borders are on.
						cell.setBackgroundColor(headerRowColor);
						
						paragraph = new Paragraph(cellContent,new Font(fontType, fontSize, Font.BOLD));
						paragraph.setLeading(ReportGenerator.convertCmToPoints(fixedLeadingCm),ReportGenerator.convertCmToPoints(fixedLeadingCm)*0.1f);
						
						/*Jeżeli ma być border
						 * Wyśrodkowywuję komórki w górnych komórkach tabeli,
						 * aby zawartość tabeli była ładniejsza i bardziej czytelna*/
						if(this.borders)
						{
							paragraph.setAlignment(Paragraph.ALIGN_CENTER);
						}
						
						cell.addElement(paragraph);
					}
					/*Jeżeli paragraf*/
					else if(((colNum % 2) == 0) && (!this.borders) && (columnsNumber > 1))
					{
						// Without borders and with more than one column, cells in even columns (0,
						// 2, ...) below the header are bold.
						paragraph = new Paragraph(cellContent,new Font(fontType, fontSize, Font.BOLD));
						paragraph.setLeading(ReportGenerator.convertCmToPoints(fixedLeadingCm), leadingMultiplier);
						
						cell.addElement(paragraph);
					}
					/*Inaczej po prostu dodawaj wartość komórki
					 * Tutaj również sprawdzam czy wartość komórki jest zagnieżdżoną tabelą*/
					else
					{
						List<String> subTableElements = new ArrayList<String>();
						// A value containing "<element>" becomes a nested borderless table with
						// one column per non-empty piece. For example, "x<element>y<element>"
						// gives two cells. If no piece remains, the cell stays empty.
						if(cellContent.contains("<element>"))
						{
							String[] subTableElementsTMP = cellContent.split("<element>");
							for(int f = 0 ; f < subTableElementsTMP.length ; f++)
							{
								if((subTableElementsTMP[f] != null) && (subTableElementsTMP[f].length() > 0))
								{
									subTableElements.add(subTableElementsTMP[f]);
								}
							}
							
							if(!subTableElements.isEmpty())
							{
								subTable = new PdfPTable(subTableElements.size());
								
								for(int h = 0 ; h < subTableElements.size() ; h++)
								{
									PdfPCell subCell = new PdfPCell(new Paragraph(subTableElements.get(h).trim(),new Font(fontType,fontSize)));
									subCell.setBorder(PdfPCell.NO_BORDER);
									subCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
									subCell.setPadding(0);
									subCell.setExtraParagraphSpace(0);
									subCell.setLeading(ReportGenerator.convertCmToPoints(fixedLeadingCm), leadingMultiplier);
									subTable.addCell(subCell);
								}
								
								subTable.setWidthPercentage(100f);
								subTable.setSpacingBefore(0);
								subTable.setSpacingAfter(0);
								
								cell.addElement(subTable);
							}
						}
						/*Całkiem zwykły paragraf*/
						else
						{
							paragraph = new Paragraph(cellContent,new Font(fontType,fontSize));
							paragraph.setLeading(ReportGenerator.convertCmToPoints(fixedLeadingCm), leadingMultiplier);
							
							cell.addElement(paragraph);
						}
					}
					
					cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
					cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);

					cell.setPaddingLeft(ReportGenerator.convertCmToPoints(0.1));
					cell.setPaddingRight(ReportGenerator.convertCmToPoints(0.1));
					cell.setPaddingTop(ReportGenerator.convertCmToPoints(0.2));
					cell.setPaddingBottom(ReportGenerator.convertCmToPoints(0.2));
					
					/*Jeżeli tabela ma być bez ramek
					 * Z wiersza nagłówka dodaję tylko pierwszą komórkę, rozciągniętą na wszystkie kolumny
					 * Pozostałe wiersze dodaję w całości, bez ramek*/
					if(!this.borders)
					{
						// Without borders only the first header cell is added, spanning all
						// columns. The other header cells are built and then dropped, so the row
						// stays full width.
						if((colNum == 0) && (rowNum == 0))
						{
							cell.setColspan(columnsNumber);
							table.addCell(cell);
						}
						else if(rowNum != 0)
						{
							cell.setBorder(PdfPCell.NO_BORDER);
							table.addCell(cell);
						}
					}
					else
					{
						table.addCell(cell);
					}
				}
			}
			
			/*Ustawienie nagłówków*/
			table.setHeaderRows(1);
			
			/*Ustawiam szerokość na 100%*/
			table.setWidthPercentage(100);
			
			/*Ustawiam odstępy od akapitów*/
			table.setSpacingBefore(ReportGenerator.convertCmToPoints(0.5));
			
			/*Ustawienie szerokości tabeli*/
			/*Jeżeli w argumencie przekazano szerokości to je ustawiam*/
			if((widths != null) && (widths.length == columnsNumber))
			{
				// Explicit widths apply only when there is exactly one width per column. Otherwise
				// they are ignored.
				table.setWidths(widths);
			}
			/*Jeżeli tabela ma mieć granice a nie ma przekazanych szerokość
			 * To szacuję szerokości kolumn na podstawie długości tekstu*/
			else if((this.borders) && ((widths == null) || (widths.length != columnsNumber)))
			{
				// Auto widths are the widest text of each column in points at the current font,
				// header included. iText treats widths as relative, so only their ratios matter.
				// Without borders and without matching widths, iText's default equal widths stay.
				float[] widthsAuto = new float[columnsNumber];
				for(int i = 0 ; i < columnsNumber ; i++)
				{
					widthsAuto[i] = 0;
					for(int j = 0 ; j < columns.get(i).size() ; j++)
					{
						if((columns.get(i).get(j) != null) && (widthsAuto[i] < fontType.getWidthPoint(columns.get(i).get(j), fontSize)))
						{
							widthsAuto[i] = fontType.getWidthPoint(columns.get(i).get(j), fontSize);
						}
					}
				}
				table.setWidths(widthsAuto);
			}
		}
		catch(Exception e)
		{
			// Any failure is only logged. The table may then be null or partly filled, and
			// getElement returns it as it is.
			log.error(e.getMessage(),e);
		}
	}
	
	/*Getters \ Setters*/
	@Override
	public Object getElement()
	{
		return this.table;
	}
	
	public PdfPTable getTable() {
		return table;
	}

	public void setTable(PdfPTable table) {
		this.table = table;
	}

	public Color getHeaderRowColor() {
		return headerRowColor;
	}

	public void setHeaderRowColor(Color headerRowColor) {
		this.headerRowColor = headerRowColor;
	}

	public boolean isBorders() {
		return borders;
	}

	public void setBorders(boolean borders) {
		this.borders = borders;
	}
	
	
}
