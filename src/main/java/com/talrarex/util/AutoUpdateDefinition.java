package com.talrarex.util;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;

/**
 * Holder for an auto-update definition. eventType defaults to "blur", and bActive is the string
 * "FALSE" until set.
 */
public class AutoUpdateDefinition {

    /**
     * Must stay above buttonName: field initializers run in declaration order, and buttonName
     * reads oMessage.
     */
    private I18N oMessage = new I18N();
    /**
     * Atrybut z formatki ktory wplywa na kontrolki docelowe
     */
    private String sSource;
    /**
     * Atrybut z formatki ktory wplywa na kontrolki docelowe
     */
    private String sActionSource;
    /**
     * Tablica stringow dla kontrolek docelowych
     */
    private ArrayList asDestination = null;
    /**
     * nazwa akcji w jaka sie zmienia
     */
    private String sActionName;
    /**
     * status komponentu
     */
    private String bActive = "FALSE";
    /**
     * Rodzaj zdarzenia
     */
    private String eventType = "blur";
    /**
     * Nazwa buttona w przypadku gdy jest dodawany
     */
    private String buttonName = oMessage.getString("Uaktualnij");

    /**
     * Kontruktor klasy inicjalizacja wszystkich obiektow
     */
    public AutoUpdateDefinition() {
        // deklaracja pustej listy
        asDestination = new ArrayList();
    }

    /**
     * getter
     *
     * @return
     */
    public ArrayList getAsDestination() {
        // Returns the live list, so changes made through it alter this definition.
        return asDestination;
    }

    /**
     * getter
     *
     * @return
     */
    public String getAsDestinationString() {
        // Joins with ";", so ["a", "b"] gives "a;b" and an empty list gives "". Elements are added
        // by string concatenation: non-strings use toString and null becomes "null".
        String sRet = "";

        for (int i = 0; i < asDestination.size(); i++) {
            if (i != 0) {
                sRet += ";";
            }
            sRet += asDestination.get(i);

        }
        return sRet;
    }

    /**
     * seter
     *
     * @param asDestination
     */
    public void setAsDestination(ArrayList asDestination) {
        this.asDestination = asDestination;
    }

    /**
     * getter
     *
     * @return
     */
    public String getSActionName() {
        return this.sActionName;
    }

    /**
     * seter
     *
     * @param sActionName
     */
    public void setSActionName(String sActionName) {
        this.sActionName = sActionName;
    }

    /**
     * getter
     *
     * @return
     */
    public String getSSource() {
        return this.sSource;
    }

    /**
     * seter
     *
     * @param sSource
     */
    public void setSSource(String sSource) {
        this.sSource = sSource;
    }

    /**
     * getter
     *
     * @return
     */
    public String getBActive() {
        return this.bActive;
    }

    /**
     * seter
     *
     * @param bActive
     */
    public void setBActive(String bActive) {
        this.bActive = bActive;
    }

    /**
     * getter
     *
     * @return
     */
    public String getSActionSource() {
        return this.sActionSource;
    }

    /**
     * seter
     *
     * @param sActionSource
     */
    public void setSActionSource(String sActionSource) {
        this.sActionSource = sActionSource;
    }

    /**
     * getter
     * @return
     */
    public String getEventType() {
        return this.eventType;
    }

    /**
     * seter
     * @param eventType
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * getter
     *
     * @return
     */
    public String getButtonName() {
        return this.buttonName;
    }

    /**
     * seter
     *
     * @param name
     */
    public void setButtonName(String name) {
        this.buttonName = name;
    }
}
