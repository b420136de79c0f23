/*
 * Checks that a data chooser value still agrees with what its servlet returns. The servlet class
 * is named in the data chooser and is called by reflection through PlusClassLoader. validate()
 * takes one of two paths. If the class exposes a method named validateResults, that method decides
 * the result. Otherwise getDataChooserResult fetches the rows, the code finds the row whose root
 * column equals the value, and it compares every mapped variable with that row. A match caches the
 * fetched rows in CacheDC under the activity id, and a mismatch leaves a DcValidationError for
 * getValidationError.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.CacheDC;
import com.talrarex.util.dcValidator.CacheValidator.DcServletResultForActivityId;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa walidująca wartością DC w oparciu o wywołanie servletu i porównanie otrzymanych wyników
 * <p>
 * O ile jest to możliwe walidacja odbywa się poprzez wywołanie metody validateResults servletu,
 * ma to miejsce w przypadku gdy servlet udostępnia tę metodę.
 * <p>
 * W przeciwnym przypadku wykorzystywana jest domyślna meoda walidująca,
 * która pobiera wyniki wyszukiwania przy pomocy metody getDataChooserResult servletu
 */
public class ForceValidator implements DCValidator {

    /**
     * Supplies the name, value, servlet class name, criteria, customKeys, mappings, rootMapping
     * and activity id read by both validation paths.
     */
    DataChooserToValidate dctv;
    
    private static Logger log = LoggerFactory.getLogger(ForceValidator.class);
    /**
     * Set only on the class-not-found branch and on the mismatch paths of the default method, and
     * a later call does not clear it. It stays unset after success, when validateResults returns
     * false, and when validate catches a general exception.
     */
    private DcValidationError validationError;
    /**
     * Used only to look up the declared type of each mapped variable, which decides between
     * numeric and text comparison.
     */
    private DataFields dataFields;
    
    public ForceValidator(DataChooserToValidate dctv, DataFields dataFields) {
        this.dctv =dctv;
        this.dataFields = dataFields;
    }
    
    
    @Override
    public boolean validate() {
        // Any exception thrown below, including one from the reflective calls, becomes a false
        // result and is only logged.
        try{
            log.debug("Rozpoczynam force walidacje DC: "+dctv.getName());
            long start = System.currentTimeMillis();
            PlusClassLoader loader =new PlusClassLoader();
            boolean check=false;
            // An empty value passes without calling the servlet at all.
            if(!dctv.getValue().equals("")){
                try {
                    // Only the method name is checked, not its signature, so any method called
                    // validateResults selects the interface path.
                    Set<String> methodNames = loader.getClassMethodNames(dctv.getServlet(), false);
                    if(methodNames.contains("validateResults")){
                        check = validateUsingInterfaceMethod();
                    }else{
                        check = validateUsingDefaultMethod();
                    }
                } catch (ClassNotFoundException e) {
                    log.error("Nie znaleziono klasy odpowiedzialnej za obsługę DataChoosera",e);
                    // check stays false here, and the error carries only the data chooser name,
                    // not a field.
                    this.validationError = new DcValidationError(dctv.getName());
                }
            }else{
                check = true;
            }
            long stop = System.currentTimeMillis();
            log.debug("Zwalidowano. Wynik: "+check);
            log.debug("Czas walidacji "+dctv.getName()+" "+((double)(stop-start)/1000d)+"s");
            return check;
        }catch(Exception e) {
            log.error(e.getMessage(),e);
            return false;
        }
    }

    
    /**
     * Walidacja z wykorzystanie domyślnej metody
     */
    private boolean validateUsingDefaultMethod(){
        
        log.debug ("Waliduje: " + dctv.name + " przy użyciu domyślnej metody");
        PlusClassLoader loader = new PlusClassLoader();
        // Writes the value into the data chooser's own criteria map, so the same map, now holding
        // the query, is also the cache key used later.
        dctv.criteria.put("GetDataChooserContentServlet_parameter_query", this.dctv.value);
        //przygotowanie metody do uruchomienia
        Object[] oMethodArgs = new Object[6];
        // The value array and the class array below list the six arguments of getDataChooserResult
        // in the same order: two ints, two strings and two maps.
        oMethodArgs[0] = 0;
        oMethodArgs[1] = Integer.MAX_VALUE;
        oMethodArgs[2] = ""; //filter
        oMethodArgs[3] = ""; //sortColumn
        oMethodArgs[4] = dctv.criteria;
        oMethodArgs[5] = dctv.customKeys;
        Class<?>[] cMethodArgs = new Class[6];
        cMethodArgs[0] = int.class;
        cMethodArgs[1] = int.class;
        cMethodArgs[2] = String.class;
        cMethodArgs[3] = String.class;
        cMethodArgs[4] = Map.class;
        cMethodArgs[5] = Map.class;
        
        //uruchomienie metody
        List<Map<String,String>> records = 
                (List<Map<String, String>>)loader.executeClassMethod(dctv.servlet, 
                        "getDataChooserResult", 
                        oMethodArgs, 
                        cMethodArgs);
        
        try {
            // When records is null or no row has a matching root value, control reaches the
            // generic error below.
            if(records!=null) {
                //sprawdzenie czy w dostarczonych wartościach istnieje szukana wart.
                for(Map<String,String> resultMap : records) {
                    // A record without the root mapping key is treated as an empty value and
                    // does not match a non-empty value.
                    if(defaultString(resultMap.get(dctv.rootMapping)).trim().equals(dctv.value.trim())){
                        // Only the first row whose root value matches is examined. That row alone
                        // decides the result, and later rows are never checked.
                        boolean mappingCheck = true;
                        for(Map.Entry<String,Mapping> mappingEntry :dctv.getMappings().entrySet()){
                            
                            Mapping mapping = mappingEntry.getValue();
                            // A mapping is skipped when the variable is empty and the row has no
                            // column for it; an empty variable against a present column is still
                            // compared.
                            if(mapping.getValue().equals("") && resultMap.get(mapping.getMappingId()) == null) {
                                //mapping jest pusty
                                continue;
                            }
                            String rawValue = defaultString(mapping.getValue()).trim();
                            String rawMappingValue = defaultString(resultMap.get(mapping.getMappingId())).trim();
                            log.debug("ForceValidator: mapping check [variable '{}':{}] and [mapping '{}':{}]", 
                                    new Object[]{mapping.getMappedEl(), rawValue, mapping.getMappingId(), rawMappingValue});

                            boolean compareRawValues = true;
                            DataField mappedField = this.dataFields.getDataField(mapping.getMappedEl());
                            // For numeric variables, commas become dots before parsing. For
                            // example "1.50" and "1,5" both parse to 1.5 and pass, while "abc"
                            // throws, is logged, and falls back to the text comparison.
                            if(isNumberVariable(mappedField)) {
                                log.debug("ForceValidator: NUMBER mapping check: {} == {}", rawValue, rawMappingValue);
                                try {
                                    Double value = Double.valueOf(rawValue.replace(",", "."));
                                    Double mappingValue = Double.valueOf(rawMappingValue.replace(",", "."));

                                    if(!value.equals(mappingValue)) {
                                        log.debug("ForceValidator: mapping value invalid: {} != {}", value, mappingValue);
                                        this.validationError = new DcValidationError(dctv.getName(), mapping.getMappedEl());
                                        mappingCheck = false;
                                        break;
                                    } else {
                                        log.debug("ForceValidator: mapping value valid: {} == {}", value, mappingValue);
                                        compareRawValues = false;
                                    }
                                } catch (Exception e) {
                                    log.error("ForceValidator: could not compare NUMBER variables [{} == {}] due to error - falling back to standard mapping check", 
                                            new Object[]{rawValue, rawMappingValue, e});
                                }
                            }
                            
                            //jeśli porównanie liczbst się nie powiodło przechodzimy do starego jak świat porównania
                            if(!compareRawValues) {
                                continue;
                            }
                            // The text comparison also accepts the variable with its dots turned
                            // into commas. So variable "12.5" matches column "12,5", but variable
                            // "12,5" does not match "12.5".
                            String variableValueWithComma = rawValue.replace('.', ',');
                            if(!rawValue.equals(rawMappingValue) 
                                && !variableValueWithComma.equals(rawMappingValue)){
                                this.validationError = new DcValidationError(dctv.getName(), mapping.getMappedEl());
                                mappingCheck = false;
                                break;
                            }
                        }
                        // Caching the full result list keyed by name, criteria and custom keys
                        // happens only when every mapping agreed.
                        if(mappingCheck){
                            CacheDC cache = CacheDC.getInstance();
                            DcServletResultForActivityId resultForActivityId = cache.get(dctv.getActivityId());
                            resultForActivityId.add(dctv.name, dctv.getCriteria(), dctv.getCustomKeys(), records);
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                }
            }
            // Reached only when no row matched the root value, including when records was null.
            validationError = new DcValidationError(dctv.getName());
        }catch(NullPointerException e) {
            log.error("Wystapil blad podczas walidacji DC ( Najprawdopodobniej nie zostal zwrocony mapping przez servlet kliencki )", e);
            return false;
        }
        return false;
    }
    
    /**
     * Walidacja z wykorzystaniem metody validateResults servletu
     */
    private boolean validateUsingInterfaceMethod() {
        
        log.debug ("Waliduje: " + dctv.name + " przy użyciu metody validateResults");
        PlusClassLoader loader = new PlusClassLoader();
        // The value goes into the criteria here too, and the servlet receives the criteria, custom
        // keys and mappings maps.
        dctv.criteria.put("GetDataChooserContentServlet_parameter_query", this.dctv.value);
        Object[] oMethodArgs = new Object[3];
        oMethodArgs[0] = dctv.criteria;
        oMethodArgs[1] = dctv.customKeys;
        oMethodArgs[2] = dctv.mappings;
        Class<?>[] cMethodArgs = new Class[3];
        cMethodArgs[0] = Map.class;
        cMethodArgs[1] = Map.class;
        cMethodArgs[2] = Map.class;
        
        //uruchomienie metody
        boolean result =
                (Boolean)loader.executeClassMethod(dctv.servlet, 
                        "validateResults", 
                        oMethodArgs, 
                        cMethodArgs);
        
        // The returned Boolean is unboxed, so a null result throws and validate reports false.
        // This path never sets validationError and never touches the cache.
        return result;
    }
    
    public DcValidationError getValidationError() {
        return this.validationError;
    }
    
    /**
     * Treats a variable as numeric if its Java type is java.lang.Double, its basic type is FLOAT
     * or INTEGER, or its SUBTYPE extended attribute equals AMOUNT. A null field, meaning no
     * variable of that name, returns false.
     */
    private boolean isNumberVariable(DataField dataField) {
        if(dataField == null) return false;
        DataType dataType = dataField.getDataType();
        if(Double.class.getName().equals(dataType.getJavaType())) {
            return true;
        }
        
        XMLElement type = dataType.getDataTypes().getChoosen();
        
        if(type instanceof BasicType) {
            String typeName = ((BasicType)type).getType();
            if("FLOAT".equals(typeName) 
                || "INTEGER".equals(typeName)) {
                return true;
            }
        }
        
        //sprawdzamy czy nie ma w extended attribute"SUBTYPE" coby znaczyło "AMOUNT"
        ExtendedAttribute amount = dataField.getExtendedAttributes().getFirstExtendedAttributeForName("SUBTYPE");
        if(amount != null && "AMOUNT".equals(amount.getVValue())) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Maps null to an empty string so that the trimming and equality checks above never fail on a
     * missing column or value.
     */
    private String defaultString(String string) {
        return string == null ? "" : string;
    }
}
