package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClass;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Documents of two classes belong together when the parent document's indexes hold the values of the child
 * document's paired indexes (associatedIndexes). A parent value may hold several values split by the separator
 * (none: one value); with associateOnEmptyValues empty values pair too. displayedChildIndexes are the child
 * class's indexes shown in the list of a parent document's child documents.
 */
@Entity
@Table(name = "pm_docclass_associations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassAssociation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parent_class_id", nullable = false)
	private DocumentClass parentClass;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "child_class_id", nullable = false)
	private DocumentClass childClass;

	@Column(name = "separator")
	private String separator;

	@Column(name = "associate_on_empty_values")
	private boolean associateOnEmptyValues;

	@Builder.Default
	@OneToMany(mappedBy = "documentClassAssociation", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<AssociatedIndexes> associatedIndexes = new ArrayList<>();

	@Builder.Default
	@OneToMany(mappedBy = "documentClassAssociation", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("ordinalNumber")
	private List<DisplayedIndex> displayedChildIndexes = new ArrayList<>();
}
