package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.LinkIndex;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An index of a link (set) without its link and connections: its name, type (an IndexType name) and order. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BasicLinkIndexDto {

	private Long id;
	private String name;
	private String translatedName;
	private String type;
	private Long order;

	public static BasicLinkIndexDto fromEntity(LinkIndex linkIndex) {
		return new BasicLinkIndexDto(linkIndex.getId(), linkIndex.getName(), linkIndex.getTranslatedName(), linkIndex.getIndexTypeName(),
				linkIndex.getOrder());
	}
}
