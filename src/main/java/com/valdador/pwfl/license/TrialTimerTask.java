/*
 * Guards a time-limited license against a system clock that is set back. run acts only when the
 * loaded license validates and has a real expiry date, not the skip value. checkDates then loads
 * the stored License row with the highest id, checks that it matches the loaded license, and
 * decrypts its dates field into a created time and a last-seen time. If the clock has moved past
 * the last-seen time, it writes the current time back. Otherwise, or on any mismatch, it changes
 * flags on the shared LicenseAccessor instance, which later license checks read.
 */
package com.valdador.pwfl.license;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.util.SpringContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

public class TrialTimerTask extends TimerTask {

	private Logger log = Logger.getLogger(TrialTimerTask.class);
	
	@Override
	public void run() {
		
		if( LicenseAccessor.getInstance().getValidate() && !LicenseVerificator.skipDateExpired(null) ) { 
			checkDates();
		}
		
	}

	private void checkDates() {
		try{			
			LicenseData ld = LicenseAccessor.getInstance();
			
			License license = new License();	
			
			LicenseService licenseService = (LicenseService)SpringContext.getBean("licenseService");
			DetachedCriteria dc = DetachedCriteria.forClass(License.class);
			dc.addOrder(Order.desc("id"));
			
			// Ordering by id descending with offset 0 and limit 1 picks the newest stored license.
			if(!licenseService.findByCriteria(dc, 0 , 1).isEmpty())
            	license = (License) licenseService.findByCriteria(dc, 0, 1).get(0);
			else{
				// With no license row at all, validation is switched off and the whole system is
				// blocked.
				ld.setValidate(false);
				ld.setIsAllBlocked(true);
				log.error("Brak pliku licencyjnego w bazie.");
				return;
			}
					
			if(LicenseVerificator.compareLicense(license)){
				//dekrypcja pola z datami
				byte[] dateByte = license.getDates();
				String sDate = new String(dateByte);
				sDate = TextCipher.decrypt(sDate);
				// The decrypted field must hold exactly two parts: the created time, which must
				// equal the loaded license's, and the last-seen time.
				List<String> dates = Arrays.asList(sDate.split(LicenseData.getDatesSeparator()));
				//sprawdzenie struktury
				if (dates.size() != 2 || !dates.get(0).equals(ld.getCreatedDate())){
					ld.setValidate(false);
					ld.setIsAllBlocked(true);
					log.error("Pole z dat\u0105 w tabeli z licencj\u0105 zosta\u0142o zmodyfikowane.");
					return;
				}
				
				Calendar lastDate = getDate(dates.get(1));
				
				Calendar currentDate = getCurrentDate();
				
				//sprawdzenie poprawnoci systemowej daty
				if(currentDate.after(lastDate)){
					// Stamping the current time makes each run compare against the previous one.
					// For example, a stored 10:00:00 and a clock reading 10:05:00 gives a stored
					// 10:05:00, and a later run that reads 10:04:00 is rejected.
					ld.setIsDatesValid(true);
					sDate = dates.get(0) + LicenseData.getDatesSeparator() + getFormattedDate(currentDate);
					sDate = TextCipher.encrypt(sDate);
					dateByte = sDate.getBytes();
					license.setDates(dateByte);
					licenseService.update(license);	
				}else{
					// after is strict, so an equal time also lands here. This only clears the
					// dates flag, and validate later turns that into DatesInvalidException.
					ld.setIsDatesValid(false);
					log.error("Data systemowa zosta\u0142a cofni\u0119ta.");
				}
			}else{
				ld.setValidate(false);
				ld.setIsAllBlocked(true);
				log.error("Za\u0142adaowana licencja nie zgadza si\u0119 z licencj\u0105 w bazie danych. Prawdopodobnie licencja zosta\u0142a r\u0119cznie usuni\u0119ta z bazy danych.");
			}		
		}catch(Exception e){
			// Any failure, such as a decryption or database error, is only logged and leaves the
			// flags as they were.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Metoda parsuje kalendarz do Stringa o odpowiednim formacie
	 * @param date Kalendarz do przeparwienia
	 * @return data w postaci Stringa
	 */
	private String getFormattedDate(Calendar date){
			// Uses the same pattern that getDate parses, so the stored value can be read back on
			// the next run.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date.getTime());
	}
	
	/**
	 * Metoda zwraca aktualn¹ date
	 * @return kalendarz z aktualną datą
	 */
	private Calendar getCurrentDate(){
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		return currentDate;
	}
	
	/**
	 * Metoda generuje datê na podstawie Stringa
	 * @param sDate String reprezentuj¹cy datê
	 * @return Data dla kalendarza
	 */
	private Calendar getDate(String sDate){
		Calendar cDate = Calendar.getInstance();
		Date date = new Date();
		try {
			// If parsing fails, date keeps the time at which this method was called.
			date  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		
		cDate.setTime(date);
		
		return cDate;
	}
	
}
