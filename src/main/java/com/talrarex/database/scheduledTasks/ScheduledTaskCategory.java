package com.talrarex.database.scheduledTasks;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.criterion.Restrictions;

/**
 * A category that scheduled tasks are grouped under in the task administration, identified by its
 * unique name.
 */
@Entity
@Table(name = "pm_scheduledtaskcategories")
public class ScheduledTaskCategory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Expose
	private Long id;
	@Column(name = "name", unique = true, nullable = false)
	@Expose
	private String name;

	public ScheduledTaskCategory() {
	}

	public ScheduledTaskCategory(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The scheduled tasks of this category, read in the current session; empty for a category not
	 * saved yet.
	 */
	@Transient
	@SuppressWarnings("unchecked")
	public List<ScheduledTasksTable> getTasks() {
		if (id == null) {
			return new ArrayList<ScheduledTasksTable>();
		}
		return HibernateUtil.getSession().createCriteria(ScheduledTasksTable.class)
				.add(Restrictions.eq("category.id", id)).list();
	}

	@Override
	public String toString() {
		return name;
	}
}
