package com.talrarex.util;

import java.util.ArrayList;

/**
 * Holder for an autocomplete definition: a source attribute, target controls and an action name.
 * bActive is a string, "FALSE" until set, not a boolean.
 */
public class AutoCompleteDefinition {

    /**
     * Atrybut z formatki ktory wplywa na kontrolki docelowe
     */
    private String sSource;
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
     * Kontruktor klasy inicjalizacja wszystkich obiektow
     */
    public AutoCompleteDefinition() {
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
}
