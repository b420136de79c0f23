package com.talrarex.database.dbspecific;

import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;

/**
 * Interfejs dostarcza funkcji do tworzenia obiektów w bazie danych oraz funkcji
 * do obsługi sekwencji.
 * W poszczególnych bazach danych mogą występowac różnice w składni SQL,
 * więc każda może mieć swoją własną klasę implementującą dany interfejs.
 */
public interface NativeSql extends NativeSequence {

  /**
   * Logger klasy.
   */
  static Logger LOG = Logger.getLogger(NativeSql.class);

  /**
   * W zapytaniach SQL niektóre bazy danych porównują teksty zwracając uwagę na wielkość liter.
   * Ta funkcja powinna przerobić wartość wejściową tak, aby porównanie było nie wrażliwe na wielkość liter.
   * 
   * @param value wartość do przerobienia
   * @return wynik przerobienia wartości
   */
  String getCaseInsensitiveComparisonQueryPart(String value);

  /**
   * Zwraca zapytanie sprawdzjące czy istnieje w bazie danych kolumna w tabeli.
   * W zapytaniu zamiast informacji o tym czy kolumna istnieje lub nie zwracana jest liczba.
   * 
   * @param tableName nazwa tabeli
   * @param columnName nazwa kolumny
   * @return zapytanie zwarcające liczbę 1 jeśli kolumna istnieje w bazie danych.
   */
  String getColumnExistsQuery(String tableName, String columnName);

  /**
   * Zwraca tablicę Stringów z zapytaniami niezbędnymi do utworzenia kompletnego
   * modelu tabel wymaganych dla modułu klas dokumentów.
   * Tablica zwracana przez tę metodę może zawierać więcej niż jedno zapytanie.
   * 
   * @param classId id klasy dokumentów, dla której ma zostać utworzony model tabel
   * @return tablica z zapytaniami
   */
  String[] getCreateDocumentsClassTableQueries(String classId);

  /**
   * Zwraca tablicę Stringów z zapytaniami niezbędnymi do utworzenia kompletnego
   * modelu tabel dla indeksów.
   * W skład modelu tabel wchodzi:
   * - tabela dla indeksu
   * - trigger do tabeli indeksu
   * - sekwencja deklarująca wartości id dla tabeli indeksowej
   *
   * Tablica zwracana przez tę metodę może zawierać więcej niż jedno zapytanie.
   * 
   * @param tableName nazwa tabeli dla modyfikowanego/tworzonego indeksu
   * @param propNames tablica indeksowanych pól
   * @param propTypes tablica z typami pól w shark'u
   * @return tablica z zapytaniami
   * @throws IllegalArgumentException rzucony, gdy rozmiary tablic z nazwami i typami kolumn są różne
   */
  String[] getCreateIndicesTableQueries(String tableName, String[] propNames, BasicType[] propTypes) throws IllegalArgumentException;

  /**
   * The function returns current time in milliseconds of UTC (coordinated universal time).<br/>
   * It does NOT consider any current time zone or daylight savings time.
   * 
   * @return query part
   */
  String getCurrentTimestampInMillisecondsQueryPart();

  /**
   * Zwraca część zapytania reprezentującą podaną datę jako znacznik czasu
   * 
   * @param ts obiekt typu Date
   * @return część zapytania
   */
  String getTimestampQueryPart(Date ts);

  /**
   * Zwraca zapytanie sprawdzjące czy istnieje w bazie danych tabela.
   * W zapytaniu zamiast informacji o tym czy tabela istnieje lub nie zwracana jest liczba.
   * 
   * @param tableName nazwa tabeli
   * @return zapytanie zwarcające liczbę 1 jeśli tabela istnieje w bazie danych.
   */
  String getTableExistsQuery(String tableName);

  /**
   * Tworzy indexy dla wskazanych kolumn
   * 
   * @param tableName - nazwa tabeli
   * @param columnsName - nazwy kolumn
   * @return queryArray
   */
  String[] createIndexes(String tableName, String... columnsName);

  /**
   * Zwraca zapytanie pozwalające znaleźć (przez podmianę) nazwy tabel i kolumn,
   * które mogą zawierać nazwy użytkowników/użytkownika.
   * @return zapytanie w języku SQL
   */
  String getTablesAndColumnsForUsernameChangeQuery();

  /**
   * Returns an expression that yields the given value as character data; the Oracle implementation
   * returns the argument unchanged.
   */
  String convertedToCharStatement(String variable);

  /**
   * Tablica kolumn do indeksowania dla CreateIdx.
   * Pierwszy element jest indeksowany najpierw, drugi potem, ...
   * @return tablica oddzialnych od siebie nazw kolumn do indeksowania
   */
  String[] getColumnsToIndexForCreateIdxTable();

  /**
   * Zwraca zapytanie wybierające określoną liczbę rekordów
   * 
   * @param querySelect zapytanie wybierające rekordy
   * @param fromResult liczba rekordów
   * @return zapytanie wybierające określoną liczbę rekordów
   */
  String getLimitQuery(String querySelect, int fromResult);

  /**
   * Funkcja zwraca bazo-zależny fragment zapytania SQL, który zapobiega blokadzie tabel podczas realizacji select. 
   * Metoda powinna zostać wykrozystana przez metody budujące zapytania umożliwiające pobieranie danych.
   * 
   * @return bazo-zależny fragment zapytania wyłączający blokady tabel
   */
  String getNolock();

  /**
   * Zwraca wyrażenie odpowiadające za wyciągniecie powiązania nazwy i nazwiska
   * użytkownika
   * 
   * @return wyrażenie SQL
   */
  String getUserFullName();

  /**
   * Zwraca długość kolumny varchar. Wartość powinna być zwracana na podstawie specyfiki bazy danych 
   * 
   * @return długość kolumny varchar
   */
  long getVarcharLength();

  /**
   * Zwraca nazwę bazy danych na postawie przekazanego stringa z URL połączenia do serwera.
   * Jeśli przekazany URL nie będzie prawidłowy (nie zostanie zauważona w nim nazwa bazy), metoda powinna zwrócić null.
   * 
   * @param connectionUrl URL połączenia do serwera bazy danych
   * 
   * @return nazwa bazy danych lub null, jeśli nie udało się znaleźć nazwy
   */
  String getDatabaseName(String connectionUrl);

  /**
   * Zwraca reprezentację wartości logicznej w zapytaniu SQL
   * 
   * @param argument wartość logiczna
   * @return wartość w postaci SQL
   */
  String getBooleanValue(boolean argument);

  /**
   * Zapytanie zmieniające nazwę tabeli
   * 
   * @param oldName stara nazwa tabeli
   * @param newName nowa nazwa tabeli
   * @return zapytanie w języku SQL
   */
  String getRenameTableQuery(String oldName, String newName);

  /**
   * How many values one "in (...)" list may hold: 1000, the smallest limit of the supported
   * databases (Oracle's list limit; SQL Server allows 2100 parameters, PostgreSQL 32767).
   */
  default int getMaxNumberOfInClauseParameters() {
    return 1000;
  }

}
