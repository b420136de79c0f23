/*
 * Form setter that fills blank material groups in the purchase-request item rows with a default,
 * taken from the first four characters of the purchase_requisition_ca category. It then writes the
 * joined list back into the process context map it returns.
 */
package com.valdador.client.util.extension.purchaserequestion.setters;

import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Setter
public class PurchaseRequest_request implements VariablesSetter {

  private static Logger log = Logger.getLogger(PurchaseRequest_request.class);

  @Override
  public Map<String, Object> set(AcceptanceActivityForm activityForm, CustomParameter... customParameters) {

    Map<String, Object> processContextMap = activityForm.getProcessContext();

    try {
      log.debug("Set default material_group");
      String category = (String) processContextMap.get("purchase_requisition_ca");
      String defaultMaterialGroup = category.substring(0, 4);

      String materialGroup = (String) processContextMap.get("material_group");
      // The -1 limit keeps trailing empty entries, so "G1;;" yields three rows rather than one and
      // the blanks still get the default.
      String[] materialGroupTab = materialGroup.split(";", -1);

      String materialIndex = (String) processContextMap.get("material_index");
      String[] materialIndexTab = materialIndex.split(";", -1);

      for (int i = 0; i < materialGroupTab.length; i++) {
        // A row also gets the default when its index is blank; e.g. groups "G1;;G3", indexes
        // "I1;I2;" and category "ABCD01" give "G1;ABCD;ABCD". Fewer indexes than groups throws and
        // leaves the map unchanged.
        if (materialGroupTab[i].equals("") || materialIndexTab[i].equals("")) {
          materialGroupTab[i] = defaultMaterialGroup;
        }
      }

      processContextMap.put("material_group", StringUtils.join(materialGroupTab, ";"));

      log.debug("material_group: " + processContextMap.get("material_group"));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }

    return processContextMap;
  }

}
