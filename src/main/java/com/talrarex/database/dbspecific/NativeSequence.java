package com.talrarex.database.dbspecific;

/**
 * Interfejs definiuje funkcje pomocnicze do tworzenia i obsługi sekwencji
 * bazdoe danych.
 */
public interface NativeSequence {

  /**
   * Zwraca zapytanie tworzące sekwencję o podanej nazwie.
   * @param name nazwa sekwencji
   * @param start wartość początkowa sekwencji
   * @param increment przyrost
   * @return zapytanie w języku SQL
   */
  String getCreateSequenceQuery(String name, int start, int increment);

  /**
   * Zwraca zapytanie pobierające bieżącą wartość scalara z sekwencji.
   * @param name nazwa sekwencji
   * @return zapytanie w języku SQL
   */
  String getCurrentSequenceValueQuery(String name);

  /**
   * Zwraca zapytanie usuwające sekwencję o podanej nazwie.
   * @param name nazwa sekwencji
   * @return zapytanie w języku SQL
   */
  String getDropSequenceQuery(String name);

  /**
   * Zwraca zapytanie pobierające kolejną wartość scalara z sekwencji.
   * @param name nazwa sekwencji
   * @return zapytanie w języku SQL
   */
  String getNextSequenceValueQuery(String name);

  /**
   * Zwraca zapytanie resetujące sekwencję do wartości początkowej.
   * @param name nazwa sekwencji
   * @return zapytanie w języku SQL
   */
  String getResetSequenceValueQuery(String name);

  /**
   * Zwraca zapytanie sprawdzające istnienie sekwencji o podanej nazwie.
   * Zapytanie powinno zwrócić liczbę 1 jeśli sekwencja istnieje lub
   * liczbę 0 jeśli nie istnieje.
   * @param name nazwa sekwencji
   * @return zapytanie w języku SQL
   */
  String getSequenceExistsQuery(String name);

  /**
   * Czy Query zwracajace nextval jest procedurą?
   * @return wartosc logiczna
   */
  boolean isNextSequenceValueQueryAProcedureCall();

  /**
   * Czy Query resetujace sequence jest procedurą?
   * @return wartosc logiczna
   */
  boolean isResetSequenceValueQueryAnUpdate();

}
