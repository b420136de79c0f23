package com.valdador.pwfl.plannedtask.datafilesync;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named configuration of the data file sync task (DataFileSync.Sync takes its name as getDataConfName):
 * which file is read, how, and into which table of the program's database.
 */
@Entity
@Table(name = "pm_datafilesync_configuration")
@Getter
@Setter
@NoArgsConstructor
public class DataFileSyncConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "tablename")
    private String tableName;

    @Column(name = "filepath")
    private String filePath;

    @Column(name = "separator")
    private String separator;

    @Column(name = "encoding")
    private String encoding;

    @Column(name = "header")
    private Boolean header;
}
