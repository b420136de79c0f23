/*
 * Pairs an element id with a position value in a minimal mutable bean.
 */
package com.valdador.pwfl.web.dto.favourites;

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
public class FavouritesPositionDto {

    private Long id;

    private Integer position;
}
