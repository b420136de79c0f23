/*
 * Builds one display row for a favourite by asking a FavouritesRenderer for its name, type,
 * description, icon, tile colour and action. It also wraps the element itself as a
 * FavouritesElementDto.
 */
package com.valdador.pwfl.web.dto.favourites;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Objects;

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
public class FavouritesRowDto {

    private String name;
    private String type;
    private String description;
    private String icon;
    private String tileColor;
    private String action;
    private FavouritesElementDto favouritesElementDto;

    public FavouritesRowDto(FavouriteElement favouriteElement, FavouritesRenderer renderer) {
        this.name = renderer.renderName();
        this.type = renderer.renderType();
        this.description = renderer.renderDescription();
        // A null icon or tile colour from the renderer falls back to the star icon code or the
        // blue colour code. Each of these two render methods is called twice, once for the null
        // check and once for the value.
        this.icon = Objects.isNull(renderer.renderIcon()) ? DivanteIcon.STAR.getCode() : renderer.renderIcon();
        this.tileColor = Objects.isNull(renderer.renderTileColor()) ? DivanteColor.BLUE.getCode() : renderer.renderTileColor();
        this.action = renderer.renderAction();
        this.favouritesElementDto = new FavouritesElementDto(favouriteElement);
    }
}
