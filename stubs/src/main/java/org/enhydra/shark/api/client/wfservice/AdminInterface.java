// Stand-in for the Shark workflow engine's AdminInterface (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's AdminInterface. */
public interface AdminInterface {
    ExecutionAdministration getExecutionAdministration();
    AdminMisc getAdminMisc();
    PackageAdministration getPackageAdministration();
    ParticipantMappingAdministration getParticipantMappingAdministration();
    UserGroupAdministration getUserGroupAdministration();
    DeadlineAdministration getDeadlineAdministration();
}
