/*
 * Declares the four lookups that read parts of a form definition for a given id and language: the
 * header definition, the form criteria, the mappings and the custom keys.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;

import java.util.List;

/**
 *
 * @desc Klasa podstawowa odczytujaca definicje formatek.
 */
public interface DefReader {
    
    /**
     * Each lookup is keyed by the same pair of id and language, so one definition source serves
     * all four.
     */
    public Definition getDefinition(String sId, String sLanguage);
    
    public List<FormCriteria> getFormCriteria(String sId, String sLanguage);
    
    public List<Mappings> getMappings(String sId, String sLanguage);
    
    public List<CustomKeys> getCustomKeys(String sId, String sLanguage);
    
}
