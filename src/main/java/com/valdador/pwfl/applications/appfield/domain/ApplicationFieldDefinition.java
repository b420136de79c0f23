package com.valdador.pwfl.applications.appfield.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A field of an object of an application: its name, label, type and whether it must be filled. */
@Entity
@Table(name = "pm_application_field")
@Getter
@Setter
@NoArgsConstructor
public class ApplicationFieldDefinition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "appobjectid", nullable = false)
    private Long appObjectId;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "label")
    private String label;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "required")
    private boolean required;
}
