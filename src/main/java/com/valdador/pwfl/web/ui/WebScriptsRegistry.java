package com.valdador.pwfl.web.ui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.factory.WroModelFactory;
import ro.isdc.wro.model.group.Group;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;

/**
 * The script groups that {@link WebScriptsFilter} serves under /resources/fragments/&lt;group&gt;.js: each group is
 * a name and the URLs of its scripts, in the order they run. Registering a group replaces one of the same name
 * and clears the cache of processed groups.
 */
@Component
public class WebScriptsRegistry implements WroModelFactory {

    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    @Autowired(required = false)
    private WebScriptsCache cache;

    public synchronized void register(String groupName, String... scriptUrls) {
        groups.put(groupName, Arrays.asList(scriptUrls));
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public synchronized WroModel create() {
        WroModel model = new WroModel();
        groups.forEach((name, urls) -> {
            Group group = new Group(name);
            urls.forEach(url -> group.addResource(Resource.create(url, ResourceType.JS)));
            model.addGroup(group);
        });
        return model;
    }

    @Override
    public void destroy() {
    }
}
