package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.datasource.WorkflowDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * The workflow components found in the program's packages: the classes marked {@code @ScheduledTask}, each
 * read into its {@link ScheduledTask} (definition and execute method) once, when the registry starts; and the
 * {@link WorkflowDataSource} beans.
 */
@Component
public class WorkflowComponentRegistry {

    private static final String[] PACKAGES = { "com.valdador", "com.talrarex" };

    private List<ScheduledTask> scheduledTasks = Collections.emptyList();

    @PostConstruct
    public void scan() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask.class));
        List<ScheduledTask> found = new ArrayList<>();
        for (String pkg : PACKAGES) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                found.add(new ScheduledTask(ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader())));
            }
        }
        scheduledTasks = Collections.unmodifiableList(found);
    }

    public List<ScheduledTask> getScheduledTasks() {
        return scheduledTasks;
    }

    private List<WorkflowDataSource> dataSources = Collections.emptyList();

    @Autowired(required = false)
    public void setDataSources(List<WorkflowDataSource> dataSources) {
        this.dataSources = dataSources;
    }

    /** The data source bean of that type; null when none is. */
    public WorkflowDataSource getDataSource(String type) {
        return dataSources.stream().filter(dataSource -> dataSource.getType().equals(type)).findFirst().orElse(null);
    }
}
