package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.view.Definition;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The kinds of favourite elements the program knows: every {@link Definition} bean of the context.
 */
@Component
public class FavouritesRegistry {

	private List<Definition> definitions = Collections.emptyList();

	@Autowired(required = false)
	public void setDefinitions(List<Definition> definitions) {
		this.definitions = definitions;
	}

	/** The definition of that type which accepts the parameter; null when none does. */
	public Definition getDefinition(String type, String parameter) {
		if (type == null) {
			return null;
		}
		for (Definition definition : definitions) {
			if (type.equals(definition.getType()) && definition.accepts(parameter)) {
				return definition;
			}
		}
		return null;
	}
}
