package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.Position;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a position list: id and "symbol - name", the position's own symbol and name, its
 * higher position, organisational unit and holder.
 */
@Getter
@Setter
public class PositionInfo {
	private String m_sPositionId;
	private String m_sPositionName;
	private String m_sPositionSymbol;
	private String m_sHigherPosition;
	private String m_sOrganizationalUnit;
	private String m_sUserName;

	/** The rows of the positions, names translated through the custom texts. */
	public static List<PositionInfo> convertFromPositions(List<Position> positions, I18NCustom customi18n) {
		List<PositionInfo> result = new ArrayList<PositionInfo>();
		if (positions == null) {
			return result;
		}
		for (Position p : positions) {
			PositionInfo info = new PositionInfo();
			String name = customi18n.getString(p.getName());
			info.setM_sPositionId(p.getId() == null ? "" : p.getId().toString());
			info.setM_sPositionSymbol(p.getSymbol());
			info.setM_sPositionName(p.getSymbol() + " - " + name);
			if (p.getHigherPosition() != null) {
				info.setM_sHigherPosition(customi18n.getString(p.getHigherPosition().getName()));
			}
			if (p.getOrganizationalUnit() != null) {
				info.setM_sOrganizationalUnit(customi18n.getString(p.getOrganizationalUnit().getName()));
			}
			if (p.getUser() != null) {
				info.setM_sUserName(p.getUser().getUserName());
			}
			result.add(info);
		}
		return result;
	}
}
