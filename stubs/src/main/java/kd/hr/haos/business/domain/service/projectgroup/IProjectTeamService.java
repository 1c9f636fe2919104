// Stand-in for the host platform: project-team maintenance after admin-org changes.
package kd.hr.haos.business.domain.service.projectgroup;

import java.util.List;

import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;

public interface IProjectTeamService {

    void changeByAdminOrgChangeOrg(List<ProjectTeamOrgChangeModel> models);
}
