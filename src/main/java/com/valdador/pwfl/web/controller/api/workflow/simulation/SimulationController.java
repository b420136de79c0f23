/*
 * Starts and stops experimental workflow simulations over REST. startSimulationWithProcess wraps
 * one posted process into a package holding only that process and renders it as XPDL. It then
 * closes any simulation the current user already has, creates a fresh one, uploads the XPDL into
 * it and instantiates the process. It returns the ids needed to drive the new simulation.
 * stopSimulation closes an active simulation by id.
 */
package com.valdador.pwfl.web.controller.api.workflow.simulation;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.element.ProcessElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.workflow.simulation.SimulationService;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.process.CreatedProcessDto;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;

import io.swagger.annotations.Api;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("simulation")
@Api(hidden = true)
public class SimulationController {

    private final SimulationService simulationService;
    private final ProcessMapper processMapper;
    private final Experimental experimental;

    @PostMapping
    public CreatedSimulationDto startSimulationWithProcess(@RequestBody ZippedProcessDto zippedProcessDto) {
        // The feature check runs before any mapping, so nothing is built or closed when simulation
        // is disabled on the system.
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }
        // The package id "simulation" must match the package id passed to createProcess below, or
        // the uploaded process cannot be found.
        Package pkg = new Package("simulation", "Simulation");
        PackageElement pkgElement = new PackageElement();

        Process process = processMapper.toProcess(zippedProcessDto.getModel());
        pkg.getProcesses().add(process);
        ProcessElement processElement = processMapper.toElement(zippedProcessDto.getElement());
        pkgElement.getProcesses().add(processElement);

        ZippedPackage zippedPackage = new ZippedPackage(pkg, pkgElement);

        String xpdlString = XpdlBuilderService.buildBy(zippedPackage);

        String userName = UserContext.current().getUser().getUserName();
        // Closing the user's previous simulation first keeps at most one simulation per user
        // started through this endpoint, as far as findActiveByUserName finds it.
        simulationService.findActiveByUserName(userName).ifPresent(SimulationProxy::close);

        SimulationProxy simulation = simulationService.createSimulation();
        try {
            simulation.getContext().getXpdlService().uploadXPDL("Simulation", xpdlString);
            CreatedProcessDto createdProcessDto = simulation.getContext()
                    .getProcessService()
                    .createProcess("simulation", process.getId());
            // Only the first opened activity id is returned, or null when no activity is opened.
            String activityId = createdProcessDto.getOpenedActivityIds().isEmpty() ? null : createdProcessDto.getOpenedActivityIds().get(0);
            return new CreatedSimulationDto(simulation.getId(), createdProcessDto.getProcessId(), activityId);
        } catch (Exception e) {
            simulation.close();
            throw e;
        }
    }

    @DeleteMapping("{id}")
    public void stopSimulation(@PathVariable String id) {
        // Unknown or already closed ids are ignored, so repeated DELETE calls for the same id do
        // not fail.
        simulationService.findActiveById(id).ifPresent(SimulationProxy::close);
    }

    public record CreatedSimulationDto(String simulationId, String processId, String activityId) {
    }

}
