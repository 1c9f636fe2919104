// Stand-in for the host platform: logs history-version params (entity, row count, ids).
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class LogUtil {

    private final Log log;

    public LogUtil(Log log) {
        this.log = log;
    }

    public void infoHisVersion(List<HisVersionParamBo> list) {
        for (HisVersionParamBo param : list) {
            String ids = param.getHisDyns() == null ? "" : Arrays.stream(param.getHisDyns())
                    .map(dy -> String.valueOf(dy.getLong("id"))).collect(Collectors.joining(","));
            log.info(String.format("his version %s size %d ids [%s]", param.getEntityNumber(),
                    param.getHisDyns() == null ? 0 : param.getHisDyns().length, ids));
        }
    }
}
