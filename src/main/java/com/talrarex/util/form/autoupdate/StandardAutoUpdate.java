package com.talrarex.util.form.autoupdate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adnotacja umożliwiająca deklarację klasy konfiguracyjnej
 * potrzebnej do obsłużenia auto-aktualizacji dla danego ManagedBean'a
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StandardAutoUpdate {
    // The annotation is kept at run time and allowed only on types, so conf can be read by
    // reflection.
    Class<?> conf();   // Podaj klasę konfiguracyjną auto-aktualizacji
}
