/*
 * Exposes several search back ends under cuf/finder. Each POST endpoint takes its own query body
 * and hands it straight to an injected finder: Hibernate queries with or without a count, a simple
 * data finder chosen by class name, raw SQL, and index-based searches over processes and
 * documents. The handler methods are all overloads of find, and Spring tells them apart only by
 * their mapped path. An IllegalArgumentException thrown by any handler in this controller is
 * turned into a 400 response.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.data.DataFinderHelper;
import com.valdador.cuf.search.custom.ParameterizedSimpleDataFinder;
import com.valdador.cuf.search.custom.SimpleDataFinder;
import com.valdador.cuf.search.custom.SimpleQueryDefinition;
import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.web.dto.query.DocumentQueryDto;
import com.valdador.cuf.web.dto.query.ProcessQueryDto;
import com.valdador.cuf.web.dto.query.SimpleQueryDto;
import com.valdador.cuf.web.dto.query.SqlQueryDto;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("cuf/finder")
public class FinderController {

    @Autowired
    private HibernateFinder hibernateFinder;
    @Autowired
    private DataFinderHelper dataFinderHelper;
    @Autowired
    private SQLFinder sqlFinder;
    @Autowired
    private DocumentFinder documentFinder;
    @Autowired
    private ProcessFinder processFinder;

    /**
     * Mapped to cuf/finder itself; unlike /hibernate it returns the bare list, with no counted
     * wrapper.
     */
    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody
    List<?> find(@RequestBody HibernateQueryDefinition query) {
        return hibernateFinder.find(query);
    }

    @RequestMapping(value = "/hibernate", method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<?> findCounted(@RequestBody HibernateQueryDefinition query) {
        return hibernateFinder.findCounted(query);
    }

    @RequestMapping(value = "/simple", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public @ResponseBody
    CountedResult<?> find(@RequestBody SimpleQueryDto dto) {

        SimpleQueryDefinition query = dto.getQuery();
        // The helper resolves a finder from the class name in the body. The cast requires that
        // finder to be a SimpleDataFinder, otherwise a ClassCastException is thrown.
        SimpleDataFinder dc = (SimpleDataFinder) dataFinderHelper.find(dto.getClassName());

        // A parameterized finder keeps its parameters as state on the instance, so they must be
        // set before the query runs.
        if (dc instanceof ParameterizedSimpleDataFinder) {
            ParameterizedSimpleDataFinder dataFinder = (ParameterizedSimpleDataFinder) dc;
            dataFinder.setParameters(dto.getParameters());

            // The finally block clears the parameters whether find returns or throws, so this
            // request's parameters are not left on the finder for a later call.
            try {
                return dataFinder.find(query.getFilters(), query.getSorters(), query.getStart(), query.getLimit());
            } finally {
                dataFinder.clearParameters();
            }
        }

        // Plain simple finders take no parameters; any parameters in the body are ignored on this
        // path.
        return dc.find(query.getFilters(), query.getSorters(), query.getStart(), query.getLimit());
    }

    @RequestMapping(value = "/sql", method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<?> find(@RequestBody SqlQueryDto builder) {
        // Query text, return type, start and limit are passed to SQLFinder unchanged.
        return sqlFinder.find(builder.getQuery(), builder.getReturnType(), builder.getStart(),
                builder.getLimit());
    }

    @RequestMapping(value = "/process", method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<?> find(@RequestBody ProcessQueryDto dto) {
        // Filters, sorters, paging and joins are applied against the indexes of the given process
        // definition.
        CountedResult<com.valdador.pwfl.workflow.process.Process> procs = processFinder.findByIndexes(dto.getProcessDefId(),
                dto.getFilters(), dto.getSorters(), dto.getStart(), dto.getLimit(), dto.getJoins());

        return procs;
    }

    @RequestMapping(value = "/document", method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<?> find(@RequestBody DocumentQueryDto dto) {
        // Same shape as the process search, but scoped by document class id.
        CountedResult<WfDocument> list = documentFinder.findByIndexes(dto.getDocumentClassId(), dto.getFilters(),
                dto.getSorters(), dto.getStart(), dto.getLimit(), dto.getJoins());
        return list;
    }

    /** A query the finders refuse (e.g. a filter on a column that the index table does not have): 400 with the reason. */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<String> refused(IllegalArgumentException e) {
        // As a controller-level handler, this covers only exceptions thrown by this controller's
        // own handlers.
        return ResponseEntity.badRequest().body(e.getMessage());
    }

    @RequestMapping(value = "/test", method = RequestMethod.POST)
    public @ResponseBody
    String find(@RequestParam String test) {
        // Echoes the required test parameter back unchanged; if the parameter is missing, Spring
        // rejects the request before this method runs.
        return test;
    }

}
