/*
 * Each call to getId takes a fresh long id for a haos_adminorgdetail version from the ORM.
 */
package kd.hr.homs.business.service.batcheffect.util;

import kd.bos.orm.ORM;

/**
 * 版本id生成器
 */
public class IdCreator {

    public long getId() {
        return ORM.create().genLongId("haos_adminorgdetail");
    }
}
