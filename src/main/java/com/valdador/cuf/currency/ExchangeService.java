package com.valdador.cuf.currency;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Set;

/**
 * Exchange rates of the NBP (National Bank of Poland) public API.
 */
public interface ExchangeService {

	/** The last published rate on or before the date for each symbol; symbols with no rate are left out. */
	HashMap<String, Rate> getLastNbpExchanges(Set<String> exchangesSymbols, LocalDate date) throws Exception;

	/** The last published rate on or before the date, with the NBP table letter it was found in; null if none. */
	RateDto getLastNbpExchangeWithTableSymbol(String exchangeSymbol, LocalDate date) throws Exception;

	/** The last published rate on or before the date; null if none. */
	Rate getLastNbpExchange(String exchangeSymbol, LocalDate date) throws Exception;
}
