/*
 * Checks the effective date (effdt) of one fast organization-change entry against several earlier
 * dates and gathers every violation rather than stopping at the first. The check against the
 * projects the organization belongs to runs for every change type, including newly added
 * organizations. Added organizations then return early. For the other change types the date is
 * then compared with the parent's establishment date (parent changes only), with the latest bsed
 * of the organization info, and, unless openapiflag is "1", with the earliest start of each
 * collaborating organization. getCoopOrgInfo does the collaborating-organization comparison and
 * returns only the organizations that violate it.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 生效日期校验
 */
public class FastOrgEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {

        // Room for three messages, although each failing project and each late collaborating
        // organization adds its own entry.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();
        // openApiFlag stays null for change types other than info and parent, so for those types
        // the collaboration check always runs and getOrgInfoLatestBsed receives null.
        String openApiFlag = null;

        // 调整内容生效日期应晚于或等于所调整内容当前生效日期
        Date effdt = targetObject.getDate("effdt");
        // Placed before the add-entry early return, so project dates are also enforced for new
        // organizations.
        checkEstablishmentStructdate(effdt, targetObject, result);
        // 单据新增无需校验以下内容
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
            return result;
        }
        if (HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType()) || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            openApiFlag = targetObject.getString("openapiflag");
        }

        // 组织调整时，如果是修改组织，则生效日期应晚于或等于上级行政组织的成立日期；如果是修改组织信息，则生效日期应晚于或等于行政组织信息中的“最晚生效日期”。
        Date parentEstablishmentDate = targetObject.getDate("parentorg.establishmentdate");
            // Date.before is strict, so an effdt on the same day as the parent's establishment
            // date passes and one day earlier fails; a parent without an establishment date skips
            // the check.
            if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType()) &&
                !Objects.isNull(parentEstablishmentDate) && effdt.before(parentEstablishmentDate)) {
            result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_1", ResManager.loadKDString("组织调整生效日期应晚于或等于上级行政组织的成立日期“%s”，请修改。",
                    "FastOrgEffectDateCheckServiceImpl_1", "odc-homs-business", new Object[0]), new Object[]{DateUtils.formatDate(parentEstablishmentDate)}));
        }

        // 查询行政组织信息中的最晚生效日期
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        // The map holds only this organization, keyed by boId with its current bsed, and the
        // helper's result is read back with the same boId.
        Long orgBoId = targetObject.getLong("adminorg.boid");
        orgIdBsedMap.put(orgBoId, targetObject.getDate("adminorg.bsed"));
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap, openApiFlag);
        Date lastEffect = orgInfoLatestBsedMap.get(orgBoId);
        // Same strict comparison: effdt equal to the latest effective date is accepted, and a
        // missing latest date skips the message.
        if (!Objects.isNull(lastEffect) && effdt.before(lastEffect)) {
            result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_2", ResManager.loadKDString("组织调整的生效日期应晚于或等于所调整内容当前的生效日期“%s”，请修改。",
                    "FastOrgEffectDateCheckServiceImpl_2", "odc-homs-business", new Object[0]), new Object[]{DateUtils.formatDate(lastEffect)}));
        }
        // 行政组织信息变更,生效日期应晚于或等于协作组织的最早开始日期
        if (!"1".equals(openApiFlag)) {
            // Each collaboration row supplies a cooporgteam id; getCoopInfoByIds loads those
            // organizations, and getCoopOrgInfo keeps the ones whose first effective date is later
            // than effdt, each of which becomes a message.
            DynamicObjectCollection cooprelentryentity = targetObject.getDynamicObjectCollection("cooprelentryentity");
            List<Long> coopOrgIds = cooprelentryentity.stream().map(coop -> coop.getLong("cooporgteam.id")).collect(Collectors.toList());
            DynamicObject[] coopInfoByIds = AdminOrgFastChgHelper.getCoopInfoByIds(coopOrgIds);
            List<OrgBatchCheckDto> coopOrgInfo = getCoopOrgInfo(cooprelentryentity, coopInfoByIds, effdt);
            for (OrgBatchCheckDto dto : coopOrgInfo) {
                result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_3",
                        ResManager.loadKDString("组织调整的生效日期应晚于或等于协作类型为“%1$s”的协作组织“%2$s”的最早生效日期“%3$s”，请修改。",
                                "FastOrgEffectDateCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                        new Object[]{dto.getOrgCoopTypeName(), dto.getOrgName(), DateUtils.formatDate(dto.getOrgBsed())}));
            }
        }
        return result;
    }

    /**
     * 查询最早生效日期晚于生效时间的协作组织
     * @param cooprelentryentity 协作组织对应协作类型集合
     * @param dynamicObjects 协作组织集合
     * @param effdt 生效时间
     * @return 协作组织信息集合
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(DynamicObjectCollection cooprelentryentity,
                                                        DynamicObject[] dynamicObjects, Date effdt) {
        // Links each loaded collaborating organization to its collaboration row by id so the
        // collaboration type name can be shown; if several rows share an id, the last one scanned
        // wins.
        Map<Long, DynamicObject> idToCooprel = Maps.newHashMapWithExpectedSize(cooprelentryentity.size());
        for (DynamicObject coopOrg : dynamicObjects) {
            for (DynamicObject cooprel : cooprelentryentity) {
                if (cooprel.getLong("cooporgteam.id") == coopOrg.getLong("id")) {
                    idToCooprel.put(coopOrg.getLong("id"), cooprel);
                }
            }
        }
        List<OrgBatchCheckDto> result = Lists.newArrayListWithCapacity(10);
        for (DynamicObject coopOrg : dynamicObjects) {
            Date coopBsed = coopOrg.getDate("firstbsed");
            String coopOrgName = coopOrg.getString("name");
            // An organization is reported only when firstbsed is present and strictly after effdt;
            // a null firstbsed never produces a message.
            if (coopBsed != null && effdt.before(coopBsed)) {
                OrgBatchCheckDto dto = new OrgBatchCheckDto();
                dto.setOrgBsed(coopBsed);
                dto.setOrgName(coopOrgName);
                // The type name comes from the collaboration row matched by id in the first loop.
                dto.setOrgCoopTypeName(idToCooprel.get(coopOrg.getLong("id")).getString("coopreltyp.name"));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * 校验生效日期不能早于组织归属所有项目的生效日期
     *
     * @param effdt      变更组织的生效日期
     * @param chgOrgDy   变更的行政组织
     * @param result     校验结果
     */
    private void checkEstablishmentStructdate(Date effdt, DynamicObject chgOrgDy,
                                              List<CalibratorBean> result) {
        // Entities without a struct_project_entry property, or with an empty entry, skip this
        // check entirely.
        if (chgOrgDy.containsProperty("struct_project_entry")) {
            DynamicObjectCollection structEntryCollection = chgOrgDy.getDynamicObjectCollection("struct_project_entry");
            if (CollectionUtils.isEmpty(structEntryCollection)) {
                return;
            }

            for (DynamicObject structEntryDy : structEntryCollection) {
                // Only project rows that have a parent organization set are compared; each project
                // whose effdt is strictly after the change's effdt adds its own message naming
                // that project and its date.
                if (structEntryDy.getDynamicObject("struct_parent_org") != null) {
                    DynamicObject structDy = structEntryDy.getDynamicObject("struct_project");
                    Date structEffdt = structDy.getDate("effdt");
                    if (structEffdt.after(effdt)) {
                        String structEffdtStr = DateUtils.formatDate(structEffdt);
                        result.add(new CalibratorBean(
                                "FastOrgEffectDateCheckServiceImpl_4", ResManager.loadKDString(
                                "组织的“生效日期”应晚于或等于“%1$s”的生效日期“%2$s”。",
                                "FastOrgEffectDateCheckServiceImpl_4", "odc-homs-business",
                                new Object[0]),
                                new Object[] {
                                        structDy.getString("name"),
                                        structEffdtStr}));
                    }
                }
            }
        }
    }
}
