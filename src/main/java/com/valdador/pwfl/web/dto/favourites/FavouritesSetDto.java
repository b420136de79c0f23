/*
 * Groups an identified, named set with its list of favourite rows, and each row already carries
 * its element's data.
 */
package com.valdador.pwfl.web.dto.favourites;

import java.util.List;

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
public class FavouritesSetDto {

    private Long id;

    private String name;

    private List<FavouritesRowDto> favourites;
}
