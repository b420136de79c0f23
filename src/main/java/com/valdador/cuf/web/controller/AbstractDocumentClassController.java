/*
 * Serves POST requests to cuf/documentclass that search for document classes and return them
 * localized and sorted. The handler forces the query type to DocumentClass and runs it through
 * whatever finder the subclass returns from getProxy. It then replaces each name and description
 * with the string resolved for the current request. Last, it orders the rows by that translated
 * name. Sorting comes after translation, so the order follows what the user actually sees.
 */
package com.valdador.cuf.web.controller;

import com.talrarex.i18n.I18NCustom;
import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.search.CountedResult;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("cuf/documentclass")
public abstract class AbstractDocumentClassController {

    private static final Logger log = LoggerFactory.getLogger(AbstractDocumentClassController.class);

    /**
     * Unwrapped finder, for subclasses to use when they build the finder that getProxy returns.
     */
    @Autowired
    protected HibernateFinder finder;

    /**
     * Called once per find request; the returned finder runs the query, so a subclass can narrow
     * or alter the results here.
     */
    protected abstract HibernateFinder getProxy();

    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<DocumentClass> find(HttpServletRequest request, @RequestBody HibernateQueryDefinition filter) {
        log.debug("find");
        // Overrides any type the client sent, so this endpoint only ever queries DocumentClass.
        filter.setType(DocumentClass.class);

        CountedResult<DocumentClass> list = getProxy().findCounted(filter);
        list = translate(request, list);
        list = sort(list);

        return list;
    }

    /**
     * Changes the DocumentClass objects in place and returns the same result object it was given.
     */
    private CountedResult<DocumentClass> translate(HttpServletRequest request, CountedResult<DocumentClass> list) {
        I18NCustom i18nCustom = new I18NCustom(request);
        list.getData().stream().forEach((DocumentClass docClass) -> {
            // Name and description are each looked up as a key in the request's I18NCustom, and
            // the resolved string replaces the stored value.
            docClass.setName(i18nCustom.getStringSilent(docClass.getName()));
            docClass.setDescription(i18nCustom.getStringSilent(docClass.getDescription()));
        });
        return list;
    }

    /**
     * Only the rows in this result are sorted, not the whole matching set; the sorted copy
     * replaces the data list on the same result object.
     */
    private CountedResult<DocumentClass> sort(CountedResult<DocumentClass> list) {
        List<DocumentClass> sorted = list.getData().stream()
                .sorted(Comparator.comparing(DocumentClass::getName))
                .collect(Collectors.toList());
        list.setData(sorted);
        return list;
    }

}
