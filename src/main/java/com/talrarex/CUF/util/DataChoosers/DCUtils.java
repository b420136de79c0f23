package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.form.datachooser.DataChooser;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/*
 * DataChooser Utilities
 *
 */
public class DCUtils {

    private Logger log = Logger.getLogger(DCUtils.class);

    /**
     * Tworzy data choosera wybranego typu
     *
     * @param dcType pelna nazwa klasy data choosera
     * @return instancja data choosera
     * @throws java.lang.Exception
     */
    public DataChooser getDataChooser(String dcType) throws Exception {
        log.debug("pobieram dc: " + dcType);
        try {
            // Znajdz klase dc
            Class classDefinition = Class.forName(dcType);
            // wejsciowe typy argumentow konstruktora
            Class[] parameterTypes = null;
            // wejsciowe argumenty konstruktora
            Object[] arguments = null;
            // pobierz konstruktor
            Constructor constructor = classDefinition.getConstructor(parameterTypes);
            // stworz dc
            Object dataChooserObject = constructor.newInstance(arguments);
            return (DataChooser) dataChooserObject;

        } catch (Exception e) {
            log.error(e, e);
            throw e;
        }

    }

}
