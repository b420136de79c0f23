/*
 * Holds one list configuration: a list name, the table it reads, its columns and their types as
 * semicolon-separated strings, a criteria string and a last-modification value. It also has
 * helpers that split the column strings into arrays and count the columns.
 */
package com.talrarex.CUF.database.dataFileSync;

public class ListConf {

    private long id;
    private String listName = "";
    private String columns = "";
    private String columnsTypes = "";
    private String tableName = "";
    private String criteria = "";
    /**
     * Starts at 0 rather than null.
     */
    private Long lastModification = 0l;;

    public Long getLastModification() {
        return lastModification;
    }

    public void setLastModification(Long lastModification) {
        this.lastModification = lastModification;
    }

    public long getId(){
        return id;
    }

    /**
     * The boxed Long is unboxed into the primitive field, so a null argument throws a
     * NullPointerException.
     */
    public void setId(Long id){
        this.id=id;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String name) {
        listName = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String name) {
        tableName = name;
    }

    public String getColumns() {
        return columns;
    }

    /**
     * String.split drops trailing empty entries, so "a;b;" gives two names, while an empty string
     * gives one empty entry.
     */
    public String[] getColumnsTab() {
        return columns.split(";");
    }

    public void setColumns(String colunms) {
        columns = colunms;
    }

    /**
     * Counts the split entries, so the default empty columns string counts as 1, not 0.
     */
    public int getColumnsCount() {
        String[] tCol = this.getColumnsTab();
        return tCol.length;
    }

    public String getColumnsTypes() {
        return columnsTypes;
    }

    public String[] getColumnsTypesTab() {
        return columnsTypes.split(";");
    }

    public void setColumnsTypes(String types) {
        columnsTypes = types;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

}
