/*
 * Serves document class searches under cuf/documentclass/protected. It hands the inherited find a
 * finder that shows only the classes the current user holds the ADD_DOCUMENTS right for. The
 * finder is a JDK dynamic proxy over the injected HibernateFinder. It filters the results of find
 * and findCounted after the real query runs and passes every other method through unchanged. Only
 * the data list is filtered; the counted result object is otherwise returned as the finder
 * produced it.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.security.RightChecker;
import com.valdador.cuf.security.level.DocumentClassRightLevel;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.search.CountedResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("cuf/documentclass/protected")
public class ProtectedDocumentClassController extends AbstractDocumentClassController {

    @Autowired
    private RightChecker rightChecker;

    @Override
    protected HibernateFinder getProxy() {

        // The invoked Method is matched by comparing it with the HibernateFinder method of the
        // same name and parameter type. This works because the proxy implements only that
        // interface.
        InvocationHandler handler = new InvocationHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                List<DocumentClass> list = null;
                if (method.equals(HibernateFinder.class.getMethod("find", HibernateQueryDefinition.class))) {
                    // The real call goes to the autowired finder from the parent class; the proxy
                    // adds behaviour only around it.
                    list = (List<DocumentClass>) method.invoke(finder, args);
                    filterUserRights(list);
                    return list;
                } else if (method.equals(HibernateFinder.class.getMethod("findCounted", HibernateQueryDefinition.class))) {
                    CountedResult<DocumentClass> data = (CountedResult<DocumentClass>) method.invoke(finder, args);
                    // The data list inside the result is filtered in place, so returning data
                    // afterwards carries the removals.
                    list = data.getData();
                    filterUserRights(list);
                    return data;
                }
                return method.invoke(finder, args);
            }

            private void filterUserRights(List<DocumentClass> list) {
                // Rows to drop are collected first and removed afterwards, because removing inside
                // the for-each would throw ConcurrentModificationException.
                List<DocumentClass> withoutRight = new ArrayList<>();
                for (DocumentClass dc : list) {
                    // One right check per returned row; removeAll later matches the collected rows
                    // by equals.
                    if (!rightChecker.hasRightToDocumentClass(dc.getId(), DocumentClassRightLevel.ADD_DOCUMENTS)) {
                        withoutRight.add(dc);
                    }
                }
                list.removeAll(withoutRight);
            }
        };

        // A new proxy and handler are built on every getProxy call. Across calls they share only
        // the injected finder and rightChecker.
        HibernateFinder protectedFinder = (HibernateFinder) Proxy
                .newProxyInstance(
                        HibernateFinder.class.getClassLoader(),
                        new Class[]{HibernateFinder.class}, handler);

        return protectedFinder;
    }

}
