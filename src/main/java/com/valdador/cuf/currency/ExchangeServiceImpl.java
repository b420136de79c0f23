/*
 * Finds the NBP mid exchange rate of currency symbols for a given day, or for the nearest earlier
 * day within ten days. Each lookup makes a new RestTemplate and requests the ten-day range ending
 * on the date from table A, trying table B only when the first request fails. It then walks back
 * from the date one day at a time and keeps the first day that has a rate. getLastNbpExchange
 * drops the table name from that result, and getLastNbpExchanges repeats the lookup per symbol.
 */
package com.valdador.cuf.currency;

import com.valdador.plugin.framework.service.Provides;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Provides
@Service("exchangeService")
public class ExchangeServiceImpl implements ExchangeService {

	private static final Logger log = LoggerFactory.getLogger(ExchangeServiceImpl.class);

	@Override
	public HashMap<String, Rate> getLastNbpExchanges(Set<String> exchangesSymbols, LocalDate date) throws Exception {
		log.debug("Wybrana data: {}.", date);
		HashMap<String, Rate> results = new HashMap<>();
		for (String symbol : exchangesSymbols) {
			Rate lastExchange = getLastNbpExchange(symbol, date);
			// A symbol with no rate in the window is left out of the map rather than mapped to
			// null.
			if (lastExchange != null) {
				results.put(symbol, lastExchange);
			}
		}
		return results;
	}

	@Override
	public RateDto getLastNbpExchangeWithTableSymbol(String exchangeSymbol, LocalDate date) throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		Exchange ex = getTenDaysNbpExchanges(restTemplate, exchangeSymbol, date);
		return selectLastExchange(ex, date);
	}

	@Override
	public Rate getLastNbpExchange(String exchangeSymbol, LocalDate date) throws Exception {
		RateDto rateDto = getLastNbpExchangeWithTableSymbol(exchangeSymbol, date);
		if (rateDto == null) {
			return null;
		}
		Rate result = new Rate();
		result.setEffectiveDate(rateDto.getEffectiveDate());
		result.setMid(rateDto.getMid());
		result.setNo(rateDto.getNo());
		return result;
	}

	private Exchange getTenDaysNbpExchanges(RestTemplate restTemplate, String exchangeSymbol, LocalDate endDate) {
		Map<String, String> urlVariables = new HashMap<>();
		urlVariables.put("exchangeSymbol", exchangeSymbol);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// Both ends of the range are inclusive, so for end day D the start is D-9, which gives ten
		// days and matches the ten-step search in selectLastExchange.
		urlVariables.put("startDate", endDate.minusDays(9).format(formatter));
		urlVariables.put("endDate", endDate.format(formatter));
		urlVariables.put("table", "A");
		Exchange result = getPeriodNbpExchanges(restTemplate, urlVariables);
		// The first request yields null on any RestClientException, such as an error status for a
		// symbol that table A does not list. Only then is the same range asked for from table B.
		if (result == null) {
			urlVariables.put("table", "B");
			result = getPeriodNbpExchanges(restTemplate, urlVariables);
		}
		return result;
	}

	private Exchange getPeriodNbpExchanges(RestTemplate restTemplate, Map<String, String> urlVariables) {
		String url = "http://api.nbp.pl/api/exchangerates/rates/{table}/{exchangeSymbol}/{startDate}/{endDate}?format=json";
		Exchange result;
		try {
			result = restTemplate.getForObject(url, Exchange.class, urlVariables);
		} catch (RestClientException e) {
			// Failures are logged at debug level and turned into null, so a symbol missing from
			// both tables ends as a null result rather than an exception.
			log.debug("Not received NBP exchanges for table : {}, symbol: {}, from: {},  to: {}, due to : {}", urlVariables.get("table"),
					urlVariables.get("exchangeSymbol"), urlVariables.get("startDate"), urlVariables.get("endDate"), e.getLocalizedMessage());
			result = null;
		}
		return result;
	}

	private RateDto selectLastExchange(Exchange exchanges, LocalDate date) {
		if (exchanges == null) {
			return null;
		}
		List<Rate> rates = exchanges.getRates();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// Each step i checks the date minus i days, so the latest rate on or before the date wins.
		// For example, if the date is a Sunday and the last rate is on Friday, steps 0 and 1 find
		// nothing and step 2 matches Friday.
		for (int i = 0; i <= 9; i++) {
			LocalDate dateToCheck = date.minusDays(i);
			// The list is scanned from its end, so if two rates share a date, the one later in the
			// list is taken.
			ListIterator<Rate> it = rates.listIterator(rates.size());
			while (it.hasPrevious()) {
				Rate rate = it.previous();
				// effectiveDate must be in yyyy-MM-dd form, or parse throws
				// DateTimeParseException.
				LocalDate rateDate = LocalDate.parse(rate.getEffectiveDate(), formatter);
				if (dateToCheck.equals(rateDate)) {
					RateDto rateDto = new RateDto();
					rateDto.setEffectiveDate(rate.getEffectiveDate());
					rateDto.setMid(rate.getMid());
					rateDto.setNo(rate.getNo());
					rateDto.setTable(exchanges.getTable());
					return rateDto;
				}
			}
		}
		// Reached when none of the ten days has a rate.
		return null;
	}

}
