/*
 * Entity for one stored variable value: a composite key of process, activity and variable IDs plus
 * the string value; the no-argument constructor and setters let Hibernate build instances from
 * rows.
 */
package com.talrarex.database.variableSet;

public class VariableSetTable
{
  private VariableSetPrimaryKey primaryKey;
  private String sVariableValue;

  public VariableSetTable()
  {
  }

  public VariableSetTable(VariableSetPrimaryKey primaryKey, String variableValue)
  {
    this.primaryKey = primaryKey;
    sVariableValue = variableValue;
  }

  public VariableSetPrimaryKey getPrimaryKey()
  {
    return primaryKey;
  }

  public String getSVariableValue()
  {
    return sVariableValue;
  }

  public void setPrimaryKey(VariableSetPrimaryKey primaryKey)
  {
    this.primaryKey = primaryKey;
  }

  public void setSVariableValue(String variableValue)
  {
    sVariableValue = variableValue;
  }
}
