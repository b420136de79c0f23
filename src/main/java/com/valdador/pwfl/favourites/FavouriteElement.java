package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One element of a user's favourites set: its type and parameter name what it opens.
 */
@Entity
@Table(name = "pwfl_favourite_element")
@Getter
@Setter
@NoArgsConstructor
public class FavouriteElement {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	private Long favouriteSetId;

	private String name;

	private String type;

	private String parameter;

	/** Whether the tile shows a count (of the activities, documents… it opens). */
	private boolean counted;

	@Enumerated(EnumType.STRING)
	private DisplayNameMode displayNameMode = DisplayNameMode.ORIGINAL;

	private Integer position;

	private boolean newWindow;
}
