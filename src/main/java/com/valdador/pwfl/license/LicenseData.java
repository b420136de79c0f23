package com.valdador.pwfl.license;

import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obiekt klasy LicenseData odczytuje wszystkie informacje zawarte w
 * licencji zapisanej w bazie
 */
public class LicenseData {

    private Logger log = LoggerFactory.getLogger(LicenseData.class);

    private License license;

    private String clientName;
    private String macAddress;
    private String maxUsers;
    private String maxActiveSessions;
    private String createdDate;
    private String expiredDate;
    private String maxDefProcesses;
    private List<String> processesId;

    private boolean isAllBlocked = false;
    private boolean isDatesValid = true;
    private boolean isFilesExists = true;
    private boolean validate = true;

    private String errorText = "";

    private static final int NUMBER_OF_PARAMETERS = 8;
    private static final String VALUES_SEPARATOR = "#5@;%0&";
    private static final String DATES_SEPARATOR = ";";
    private static final String SKIP_VALUE = "0";

    public LicenseData() {
        setParameters();
    }

    private void setParameters() {
        try {
            LicenseService ls = (LicenseService) SpringContext.getBean("licenseService");
            license = ls.getLicense();
            if (license == null) {
                log.error("Brak pliku licencyjnego w bazie.");
                validate = false;
                isAllBlocked = true;
            }
            if (validate) {
                List<String> parameters = ls.readLicenseFromDB(license);
                if (parameters.size() == 8) {
                    clientName = parameters.get(0);
                    macAddress = parameters.get(1);
                    maxUsers = parameters.get(2);
                    maxActiveSessions = parameters.get(3);
                    createdDate = parameters.get(4);
                    expiredDate = parameters.get(5);
                    maxDefProcesses = parameters.get(6);
                    processesId = new ArrayList<String>(Arrays.asList(parameters.get(7).split(DATES_SEPARATOR)));
                } else {
                    validate = false;
                    isAllBlocked = true;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            validate = false;
            isAllBlocked = true;
        }
    }

    /**
     * @return id licencji
     */
    public Long getId() {
        return this.license.getId();
    }

    /**
     * @return nazwa klienta z licencji
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * @return adres mac serwera z licencji
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * @return maksymalna liczba uzytkownikow z licencji
     */
    public String getMaxUsers() {
        return maxUsers;
    }

    /**
     * @return maksymalna liczba aktywnych sesji z licencji
     */
    public String getMaxActiveSessions() {
        return maxActiveSessions;
    }

    /**
     * @return data utworzenia licencji
     */
    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * @return data wygasniecia licencji
     */
    public String getExpiredDate() {
        return expiredDate;
    }

    /**
     * @return data wygasniecia licencji bez godziny
     */
    public String getExpiredDateWithoutTime() {
        List<String> dateTime = new ArrayList<String>(Arrays.asList(expiredDate.split(" ")));
        return dateTime.get(0);
    }

    /**
     * @return maksymalna liczba procesow definicji
     */
    public String getMaxDefProcesses() {
        return maxDefProcesses;
    }

    public List<String> getProcessesId() {
        return processesId;
    }

    /**
     * @return lista dostepnych procesow w postaci Stringa
     */
    public String getProcessesIdAsString() {
        if (processesId == null) {
            return null;
        } else {
            String processes = "";
            for (String process : processesId) {
                if (processes.equals("")) {
                    processes += process;
                } else {
                    processes = processes + ", " + process;
                }
            }
            return processes;
        }
    }

    /**
     * @return <code>false</code> jezeli ktorykolwiek z parametrow jest bledny,
     * <code>true</code> jezeli wszystkie sa poprawne.
     */
    public boolean getValidate() {
        return validate;
    }

    void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * @return <code>false</code> jezeli ktorakolwiek z dat jest bledna,
     * <code>true</code> jezeli daty sa poprawne.
     */
    public boolean isDatesValid() {
        return isDatesValid;
    }

    /**
     * Ustawia datesValid
     */
    void setIsDatesValid(boolean isDatesValid) {
        this.isDatesValid = isDatesValid;
    }

    /**
     * Zwraca tekst błędu walidacji licencji.
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * Ustawia tekst błędu walidacji
     */
    void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * @return <code>true</code> jezeli licencji brak lub nie udalo sie jej
     * poprawnie odczytac, co powoduje calkowite zablokowanie systemu
     */
    public boolean isAllBlocked() {
        return isAllBlocked;
    }

    /**
     * Ustawia flage isAllBlocked
     */
    void setIsAllBlocked(boolean isAllBlocked) {
        this.isAllBlocked = isAllBlocked;
    }

    public boolean isFilesExists() {
        return isFilesExists;
    }

    /**
     * @return string separatora
     */
    public static String getValuesSeparator() {
        return VALUES_SEPARATOR;
    }

    /**
     * @return liczba parametrow licencji
     */
    public static int getNumberOfParams() {
        return NUMBER_OF_PARAMETERS;
    }

    /**
     * @return string separatora dat
     */
    public static String getDatesSeparator() {
        return DATES_SEPARATOR;
    }

    /**
     * @return warosc oznaczajaca wartosc parametru bez ograniczen
     */
    public static String getSkipValue() {
        return SKIP_VALUE;
    }

}
