/*
 * Exposes create, read, update and delete operations on the field definitions that belong to one
 * application object, under /applications/objects/{objectId}/fields. Each handler passes the
 * object id from the path, plus the field id where the path has one, straight to
 * ApplicationFieldDefinitionService and only chooses the HTTP status. This class itself returns
 * only 200, 201 or 204, so the documented 400 and 404 responses can only come from exceptions the
 * service raises.
 */
package com.valdador.pwfl.web.controller.api.applications.appfield;

import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.service.ApplicationFieldDefinitionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applications/objects/{objectId}/fields")
@Api(tags = "applications")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ApplicationFieldDefinitionController {

    private final ApplicationFieldDefinitionService fieldDefinitionService;

    /**
     * Returns the whole list as the 200 body with no paging, so every field of the object is sent
     * in one response.
     */
    @GetMapping
    @ApiOperation(value = "Get all fields", notes = "Returns a list of all field definitions for the given object")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK")
    })
    public List<ApplicationFieldDefinitionDto> getAll(
            @ApiParam(value = "Object id", required = true)
            @PathVariable Long objectId) {
        return fieldDefinitionService.getFieldsByAppObjectId(objectId);
    }

    /**
     * ResponseEntity.ok wraps the service result as it is; the controller does no not-found check
     * of its own.
     */
    @GetMapping("/{fieldId}")
    @ApiOperation(value = "Get field by id", notes = "Returns a single field definition")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Field not found")
    })
    public ResponseEntity<ApplicationFieldDefinitionDto> getById(
            @ApiParam(value = "Object id", required = true)
            @PathVariable Long objectId,
            @ApiParam(value = "Field id", required = true)
            @PathVariable Long fieldId) {
        return ResponseEntity.ok(fieldDefinitionService.getFieldById(objectId, fieldId));
    }

    /**
     * Replies 201 with the DTO returned by createField, not the one submitted in the request body.
     */
    @PostMapping
    @ApiOperation(value = "Create a new field", notes = "Creates a new field definition for the given object")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Field created"),
            @ApiResponse(code = 400, message = "Invalid input data")
    })
    public ResponseEntity<ApplicationFieldDefinitionDto> create(
            @ApiParam(value = "Object id", required = true)
            @PathVariable Long objectId,
            @ApiParam(value = "Field data", required = true)
            @RequestBody ApplicationFieldDefinitionDto dto) {
        ApplicationFieldDefinitionDto created = fieldDefinitionService.createField(objectId, dto);
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    /**
     * Both ids are passed to updateField, whose returned DTO is sent back with 200.
     */
    @PutMapping("/{fieldId}")
    @ApiOperation(value = "Update a field", notes = "Updates an existing field definition. Field type cannot be changed if instances exist.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Field updated"),
            @ApiResponse(code = 404, message = "Field not found"),
            @ApiResponse(code = 400, message = "Invalid input data or field type change not allowed")
    })
    public ResponseEntity<ApplicationFieldDefinitionDto> update(
            @ApiParam(value = "Object id", required = true)
            @PathVariable Long objectId,
            @ApiParam(value = "Field id", required = true)
            @PathVariable Long fieldId,
            @ApiParam(value = "Field data", required = true)
            @RequestBody ApplicationFieldDefinitionDto dto) {
        return ResponseEntity.ok(fieldDefinitionService.updateField(objectId, fieldId, dto));
    }

    @DeleteMapping("/{fieldId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Delete a field", notes = "Deletes a field definition along with its select options and table columns")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Field deleted"),
            @ApiResponse(code = 404, message = "Field not found")
    })
    public void delete(
            @ApiParam(value = "Object id", required = true)
            @PathVariable Long objectId,
            @ApiParam(value = "Field id", required = true)
            @PathVariable Long fieldId) {
        fieldDefinitionService.deleteField(objectId, fieldId);
    }
}
