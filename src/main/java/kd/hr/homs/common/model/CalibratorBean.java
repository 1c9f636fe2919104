/*
 * An immutable check prompt that stores a resource key, a default template and its arguments, and
 * builds the localised text only when getMessage is called with a project name.
 */
package kd.hr.homs.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校验提示：资源标识、提示模板（%s / %1$s 占位）及其参数
 */
public class CalibratorBean {

    private final String resourceKey;
    private final String message;
    private final Object[] params;

    public CalibratorBean(String resourceKey, String message, Object[] params) {
        this.resourceKey = resourceKey;
        this.message = message;
        // The array is stored as given, so later changes to it show up in the message.
        this.params = params;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    /**
     * 按所属工程加载提示并填入参数
     *
     * @param projectName 资源所属工程，如 odc-homs-business
     * @return 提示文本
     */
    public String getMessage(String projectName) {
        return ResManager.loadKDString(message, resourceKey, projectName, params);
    }
}
