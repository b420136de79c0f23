/*
 * Composite identifier of a VariableSetTable row, made of a process instance ID, an activity
 * instance ID and a variable ID. It is Serializable and defines value equality over all three
 * fields. Two keys built from the same IDs therefore find the same row in lookups such as
 * session.get.
 */
package com.talrarex.database.variableSet;

import java.io.Serializable;

public class VariableSetPrimaryKey implements Serializable
{
  private static final long serialVersionUID = -940711520920367077L;
  /**
   * Process instance ID.
   */
  private String sProcessId;
  /**
   * Activity instance ID.
   */
  private String sActivityId;
  /**
   * Variable ID.
   */
  private String sVariableId;

  /**
   * Hibernate needs a no-argument constructor to instantiate the key before filling it through the
   * setters.
   */
  public VariableSetPrimaryKey()
  {
  }

  public VariableSetPrimaryKey(String processId, String activityId, String variableId)
  {
    sProcessId = processId;
    sActivityId = activityId;
    sVariableId = variableId;
  }

  public String getSProcessId()
  {
    return sProcessId;
  }

  public String getSActivityId()
  {
    return sActivityId;
  }

  public String getSVariableId()
  {
    return sVariableId;
  }

  public void setSProcessId(String processId)
  {
    sProcessId = processId;
  }

  public void setSActivityId(String activityId)
  {
    sActivityId = activityId;
  }

  public void setSVariableId(String variableId)
  {
    sVariableId = variableId;
  }

  /**
   * Equality compares the three IDs, so two keys holding the same three IDs are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof VariableSetPrimaryKey))
    {
      return false;
    }
    VariableSetPrimaryKey other = (VariableSetPrimaryKey) obj;
    return same(sProcessId, other.sProcessId) && same(sActivityId, other.sActivityId)
        && same(sVariableId, other.sVariableId);
  }

  @Override
  public int hashCode()
  {
    // Arrays.hashCode accepts null elements, so keys with null IDs still hash, and equal keys
    // produce equal hashes as equals requires.
    return java.util.Arrays.hashCode(new Object[] { sProcessId, sActivityId, sVariableId });
  }

  /**
   * Null-safe comparison: two nulls count as equal, while a null and a non-null do not.
   */
  private static boolean same(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }
}
