/*
 * Carries one favourite element's fields as a mutable bean. It is built either through Lombok's
 * builder and constructors or by copying each field from a FavouriteElement.
 */
package com.valdador.pwfl.web.dto.favourites;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class FavouritesElementDto {

    private Long id;
    private String name;
    private String type;
    private String parameter;
    private boolean counted;
    private DisplayNameMode displayNameMode;
    private Integer position;
    private boolean newWindow;

    /**
     * Copies all eight fields straight from the element without conversion, so the element must be
     * non-null.
     */
    public FavouritesElementDto(FavouriteElement favouriteElement) {
        this.id = favouriteElement.getId();
        this.name = favouriteElement.getName();
        this.type = favouriteElement.getType();
        this.parameter = favouriteElement.getParameter();
        this.counted = favouriteElement.isCounted();
        this.displayNameMode = favouriteElement.getDisplayNameMode();
        this.position = favouriteElement.getPosition();
        this.newWindow = favouriteElement.isNewWindow();
    }
}
