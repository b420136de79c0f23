/*
 * Exposes CRUD REST endpoints under /applications. Each handler passes its work to
 * ApplicationService and turns the result into an HTTP response. Listing and update answer 200
 * with DTOs, creation answers 201 with the created DTO, and deletion answers 204 with no body.
 * Update is the only handler that inspects the service result: a null becomes 404. The controller
 * keeps no state beyond the injected service, which the Lombok-generated constructor supplies.
 */
package com.valdador.pwfl.web.controller.api.applications.application;

import com.valdador.pwfl.applications.application.dto.ApplicationDto;
import com.valdador.pwfl.applications.application.service.ApplicationService;

import io.swagger.annotations.Api;

import java.util.List;

import lombok.RequiredArgsConstructor;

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
@RequestMapping("/applications")
@RequiredArgsConstructor
@Api(tags = "applications")
public class ApplicationController {

    /**
     * Set through the constructor Lombok generates for final fields; it is the only dependency,
     * and every handler calls it.
     */
    private final ApplicationService applicationService;

    @GetMapping
    @io.swagger.annotations.ApiOperation(value = "Get all applications", notes = "Returns a list of all applications")
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK")
    })
    public ResponseEntity<List<ApplicationDto>> getAllApplications() {
        // The list is returned unchanged, so an empty list still yields 200 with an empty JSON
        // array.
        List<ApplicationDto> applications = applicationService.getAllApplications();
        return ResponseEntity.ok(applications);
    }

    @PostMapping
    @io.swagger.annotations.ApiOperation(value = "Create a new application", notes = "Creates a new application with the provided data")
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 201, message = "Application created"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "Invalid input data")
    })
    public ResponseEntity<ApplicationDto> createApplication(
            @io.swagger.annotations.ApiParam(value = "Application data", required = true) @RequestBody ApplicationDto applicationDto) {
        // The DTO returned by the service, not the request body, is sent back, so values the
        // service assigns reach the client.
        ApplicationDto created = applicationService.createApplication(applicationDto);
        // status(CREATED) gives 201, where ok() would give the default 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PutMapping("/{id}")
    @io.swagger.annotations.ApiOperation(value = "Update an application", notes = "Updates an existing application with the provided data")
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Application updated"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Application not found"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "Invalid input data")
    })
    public ResponseEntity<ApplicationDto> updateApplication(
            @io.swagger.annotations.ApiParam(value = "Application id", required = true) @PathVariable Long id,
            @io.swagger.annotations.ApiParam(value = "Application data", required = true) @RequestBody ApplicationDto applicationDto) {
        // The path id and the body are passed separately; the service decides what to do with any
        // id carried inside the body.
        ApplicationDto updated = applicationService.updateApplication(id, applicationDto);
        // A null from the service is the not-found signal; an exception thrown instead goes on to
        // Spring's error handling and never reaches this check.
        if (updated == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(updated);
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @io.swagger.annotations.ApiOperation(value = "Delete an application", notes = "Deletes an application by id")
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 204, message = "No content \u2014 resource removed or already absent")
    })
    public void deleteApplication(
            @io.swagger.annotations.ApiParam(value = "Application id", required = true) @PathVariable Long id) {
        applicationService.deleteApplication(id);
    }
}
