/*
 * Opens and closes Allure steps under whatever test case or step is current on the thread. Every
 * startStep must be matched by a stop call, because stopStepWithStatus updates and stops the step
 * that was started last.
 */
package lanraVik.ch.selenium.framework.allure;

import io.qameta.allure.Allure;
import io.qameta.allure.model.Parameter;
import io.qameta.allure.model.Status;
import io.qameta.allure.model.StepResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Opens steps inside the current Allure test case or step, and closes them with a status.
 */
public class AllureUtils {

    public static void startStep(String name, List<Parameter> parameters) {
        // A random UUID keeps each step id unique. The parameters are copied into a new ArrayList,
        // so the step's list can change without touching the caller's list, which may be immutable
        // like the singletonList below.
        Allure.getLifecycle().startStep(UUID.randomUUID().toString(), new StepResult().setName(name).setParameters(new ArrayList<>(parameters)));
    }

    public static void startStep(String name, Parameter parameter) {
        startStep(name, Collections.singletonList(parameter));
    }

    public static void stopStepPassed() {
        stopStepWithStatus(Status.PASSED);
    }

    public static void stopStepWithStatus(Status status) {
        // The status must be set while the step is still the current one, so updateStep comes
        // before stopStep.
        Allure.getLifecycle().updateStep(step -> step.setStatus(status));
        Allure.getLifecycle().stopStep();
    }
}
