/*
 * Holds comment DTOs decoded by Gson from a JSON array string passed to setComments, and getDtos
 * returns that list.
 */
package com.valdador.pwfl.form.web.form;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdador.pwfl.form.dto.comments.CommentDto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommentsForm {

    private List<CommentDto> dtos;


    public List<CommentDto> getDtos() {
        return dtos;
    }

    public void setComments(String comments){
        // Null or blank input leaves dtos untouched, so getDtos stays null until a non-blank
        // string arrives.
        if (StringUtils.isNotBlank(comments)) {
            Gson gson = new Gson();
            dtos = gson.fromJson(comments, new TypeToken<List<CommentDto>>(){}.getType());
        }
    }
}
