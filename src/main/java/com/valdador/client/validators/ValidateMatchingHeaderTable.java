/*
 * Checks that the form's net amount "kwota_netto_pln" equals the sum of the semicolon-separated
 * "kwota_czastkowa" column. When they differ, it adds an error on the first row of
 * "tabela_kosztow". Each value is read from the form's variables, or from the process context when
 * the form has no entry for it. The column is summed in whole hundredths, so many small entries do
 * not pile up floating-point error before the single comparison.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description="Walidacja tabelki dynamicznej", parameters={"Kwota z formularza","Kwota z tabelki"})

public class ValidateMatchingHeaderTable implements CustomValdadorFormValidator{
	private static Logger log = Logger.getLogger(ValidateMatchingHeaderTable.class);
	
	@Override
	public void validate (CustomActivityForm customActivityForm, ValidationErrors validationErrors,	CustomParameter... customParameters ){
		// The result is unboxed from Double, so the field must exist in the form or the process
		// context; a null from both throws NullPointerException.
		double kwNetto = getValueDbl(customActivityForm,"kwota_netto_pln");
		double dKwDekretu = sumaKolumny(customActivityForm, "kwota_czastkowa");
		// The doubles are compared exactly. A header of 100.10 with a column "60,05;40,05" sums to
		// 6005+4005 = 10010 hundredths, which is 100.1, so no error is added.
		if (kwNetto!=dKwDekretu) {
			validationErrors.addVariableSetFieldError("tabela_kosztow", 0, "kwota_czastkowa", "Nie rozpisano całej kwoty netto faktury. Proszę rozpisać całą kwotę faktury.");
		}
	}
	
	private double sumaKolumny(CustomActivityForm caf,String idx){
		log.debug("sumaKolumny");
		String value = getValueStr(caf,idx);
		// A missing or empty column sums to 0.
		if (value!=null && value.length()>0) {
			String[] split = value.split(";");
			long suma=0;
			for (String i : split) {
				if (!i.equals("")) {
					// Each entry is rounded to cents on its own, with commas read as decimal
					// points. Empty pieces from ";;" are skipped, and a non-numeric piece throws
					// NumberFormatException.
					suma+=Math.round(Double.parseDouble(i.replace(",", "."))*100);
				}
			}
			return (double)suma/100;
		}
		else return 0;
	}
	
	private static String getValueStr(CustomActivityForm caf,String idx) {
		//Pobieranie wartości ze zmiennej
		log.debug("Pobieranie zmiennej o id: "+idx);
		String value = caf.getVariables().get(idx);
		//Jeśli pole było nieedytowalne na zadaniu to brak go w słowniku wartości
		if (value==null) {
			log.debug("Pole bylo nieedytowalne na zadaniu");
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
			// The context value is cast, not converted, so a non-String entry throws
			// ClassCastException.
			value=(String)ctx.get(idx);
		}
		log.debug("Zwracana wartosc dla id: "+idx+", wartosc: "+value);
		return value;
	}
	
	private static Double getValueDbl(CustomActivityForm caf,String idx) {
		//Pobieranie wartości ze zmiennej
		log.debug("Pobieranie zmiennej o id: "+idx);
		String value_str = caf.getVariables().get(idx);
		Double value;
		//Jeśli pole było nieedytowalne na zadaniu to brak go w słowniku wartości
		if (value_str!=null) value = Double.parseDouble(value_str.replace(",", "."));
		else {
			log.debug("Pole bylo nieedytowalne na zadaniu, pobierane z ctx mapy");
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
			// Unlike a form value, which is parsed, the context value is cast and must already be
			// a Double.
			value=(Double)ctx.get(idx);
		}
		log.debug("Zwracana wartosc dla id: "+idx+", wartosc: "+value);
		return value;
	}
}
