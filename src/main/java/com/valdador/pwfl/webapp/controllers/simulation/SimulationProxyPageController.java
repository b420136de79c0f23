/*
 * Serves three GET pages that show workflow views for a running simulation rather than the live
 * system. Each handler follows the same steps. It rejects the request unless the SHARK_SIMULATION
 * experimental feature is on, finds the active simulation by id and casts it to SimulationProxy.
 * It then has that simulation's form service fill the servlet request with what the JSP needs, and
 * returns the JSP view path. The handlers keep no state of their own between requests beyond the
 * two injected services.
 */
package com.valdador.pwfl.webapp.controllers.simulation;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.workflow.simulation.SimulationService;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationProxyPageController {

    private final SimulationService simulationService;
    private final Experimental experimental;

    @SneakyThrows
    @GetMapping("ProcessActivitySimulation.do")
    public String showActivitySimulation(HttpServletRequest request,
                                         @RequestParam String simulationId,
                                         @RequestParam String processId,
                                         @RequestParam String activityId) {
        // The feature gate comes first, so no simulation lookup happens on systems where
        // simulation is disabled.
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }
        // orElseThrow() with no argument throws NoSuchElementException when no active simulation
        // has this id. The cast fails with ClassCastException if the found simulation is not a
        // SimulationProxy.
        SimulationProxy simulation = (SimulationProxy) simulationService.findActiveById(simulationId).orElseThrow();
        // The request object itself is modified, with data taken from the simulation's own
        // context.
        simulation.getContext().getFormService().decorateRequestWithForm(request, processId, activityId);
        return "/task/task.jsp";
    }

    /**
     * This shares its method name with the handler below and is told apart only by parameters,
     * since process history needs no activityId.
     */
    @SneakyThrows
    @GetMapping("ProcessHistorySimulation.do")
    public String showActivityDetailsSimulation(HttpServletRequest request,
                                                @RequestParam String simulationId,
                                                @RequestParam String processId) {
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }
        SimulationProxy simulation = (SimulationProxy) simulationService.findActiveById(simulationId).orElseThrow();
        simulation.getContext().getFormService().decorateRequestWithProcessHistory(request, processId);
        return "/searchProcess/ProcessHistory.jsp";
    }

    @SneakyThrows
    @GetMapping("ActivityDetailsSimulation.do")
    public String showActivityDetailsSimulation(HttpServletRequest request,
                                                @RequestParam String simulationId,
                                                @RequestParam String processId,
                                                @RequestParam String activityId) {
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }
        SimulationProxy simulation = (SimulationProxy) simulationService.findActiveById(simulationId).orElseThrow();
        simulation.getContext().getFormService().decorateRequestWithActivityDetails(request, processId, activityId);
        return "/history/taskhistory.jsp";
    }
}
