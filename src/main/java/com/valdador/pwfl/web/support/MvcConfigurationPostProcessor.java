/*
 * Switches every RequestMappingHandlerMapping bean to match URL suffixes only against registered
 * path extensions. Any other bean passes through unchanged in both callbacks.
 */
package com.valdador.pwfl.web.support;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class MvcConfigurationPostProcessor implements BeanPostProcessor {

	/**
	 * Runs before the mapping is initialized, so the flag is already set when its handler methods
	 * are detected and their patterns are built.
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof RequestMappingHandlerMapping) {
			((RequestMappingHandlerMapping) bean).setUseRegisteredSuffixPatternMatch(true);
		}
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

}
