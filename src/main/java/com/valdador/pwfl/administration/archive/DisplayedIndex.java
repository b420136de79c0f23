/*
 * Maps one row of pm_docclass_association_displayed: a child class index to show, at its ordinal
 * place, in the list of a parent document's child documents. The association holds these rows with
 * cascade and orphan removal and sorts them by ordinalNumber.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An index of the child class shown, at its ordinal place, in the list of a document's associated documents. */
@Entity
@Table(name = "pm_docclass_association_displayed")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DisplayedIndex {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "index_id", nullable = false)
	private DocumentClassIndex index;

	/**
	 * The ascending sort key of the association's displayedChildIndexes list.
	 */
	@Column(name = "ordinal_number")
	private Integer ordinalNumber;

	/**
	 * The owning side of displayedChildIndexes: the association_id column is written from this
	 * field, not from the list.
	 */
	@ManyToOne
	@JoinColumn(name = "association_id", nullable = false)
	private DocumentClassAssociation documentClassAssociation;
}
