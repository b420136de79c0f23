/*
 * Maps one row of pm_docclass_association_indexes: one pairing, inside a document class
 * association, of a parent class index with the child class index whose value must match it. The
 * association holds these rows with cascade and orphan removal, so they are saved and deleted
 * through it.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;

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

/** A pair of indexes of a document class association: the parent class's index and the child class's one. */
@Entity
@Table(name = "pm_docclass_association_indexes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssociatedIndexes {

	/**
	 * Assigned by the database's identity column on insert; null until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parent_index_id", nullable = false)
	private DocumentClassIndex parentIndex;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "child_index_id", nullable = false)
	private DocumentClassIndex childIndex;

	/**
	 * The owning side of the association's associatedIndexes list: the association_id column is
	 * written from this field, not from the list.
	 */
	@ManyToOne
	@JoinColumn(name = "association_id", nullable = false)
	private DocumentClassAssociation documentClassAssociation;
}
