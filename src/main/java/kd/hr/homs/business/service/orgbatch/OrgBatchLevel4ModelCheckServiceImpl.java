/*
 * Checks a batch org-change bill against the four-level admin-org type model and returns one
 * CalibratorBean per violation. Group and company rows have their parent's type checked against
 * the allowed upper types, and company and department rows have their children's types checked
 * against the allowed lower types. Each rule is checked against current data, future-effective
 * versions and other in-transit bills. check always calls initCheckParam first, which fills every
 * lookup field from the cache model and from queries. The row checks only read those fields, so
 * one instance holds per-call state and must not serve two checks at once.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量变动单四级模型校验
 */
public class OrgBatchLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {
	// 父级管理组织类型 -> 其行政标准类型
	private Map<Long, Long> parentOrgTypeStdIdMap;
	// 批量业务单下组织ID -> 组织行政标准类型
	private Map<Long, Map<String, String>> billOrgIdTypeStdIdMap;
	// 管理组织BOID ->下级行政组织类型及其有效时间
	private Map<Long, Map<Long, Pair<Date, Date>>> adminLowerOrgIdTypeStdMap;
	// 组织ID -> 下级组织行政标准类型 -> 在途单号
	private Map<Long, Map<Long, Set<String>>> billLowerOrgIdTypeStdMap;
	/**
	 * Parent boid -> child admin-type std id -> span, built by
	 * queryFutureAdminLowerOrgIdTypestdMap from child rows with datastatus "0"; same shape as
	 * adminLowerOrgIdTypeStdMap.
	 */
	private Map<Long, Map<Long, Pair<Date, Date>>> futureBillLowerOrgIdTypeStdMap;
	// 行政组织类型表达及其显示名称
	private Map<String, String> adminOrgTypeNameMap;
	// 校验的组织ID -> 本单组织类型
	private Map<Long, Long> orgIdOrgTypeIdMap;
	/**
	 * Parent boid -> OrgAboveLevel4ModelParam (type and time span) as of the bill's effect date,
	 * loaded for the parents of this bill's own orgs; getType() is mapped through
	 * parentOrgTypeStdIdMap before the set checks.
	 */
	private Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> parentAdminStdTypeByBoId;
	/**
	 * Same lookup as parentAdminStdTypeByBoId but filled from the helper's future-effective query,
	 * so a parent version that takes effect later is checked too.
	 */
	private Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> futureParentAdminStdTypeByBoId;
	/**
	 * Bill effect date copied from the cache model in check; used as the start of the fallback
	 * time span in the lower-level messages.
	 */
	private Date effectDate;

	/**
	 * Builds every lookup once for the bill, then runs checkLevel4Model on every row of every
	 * entry except disable, merge and split. All messages go into one list, so a single row can
	 * add several beans.
	 */
	@Override
	public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
		List<CalibratorBean> result = new ArrayList<>();
		// An org id of 0 on the bill means none is set, and the cache model's org id is used
		// instead; this id only selects the type display names in queryAdminOrgTypeNameMap.
		initCheckParam(cacheModel, targetObject.getLong("org.id") != 0 ? targetObject.getLong("org.id") : cacheModel.getOrgId());
		Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
		List<String> entryKeys = EntryEntityEnum.getEntryKeys();
		// Set after initCheckParam, which reads the effect date from the cache model directly;
		// only the row checks read this field.
		effectDate = cacheModel.getEffectDate();
		for (String entryKey : entryKeys) {
			// Rows in disable, merge and split entries get no four-level check here.
			if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey()))
				continue;
			DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
			// Tab display name used as the first placeholder in every message for rows of this
			// entry.
			String entryName = multiEntryNameMap.get(entryKey);
			for (DynamicObject dynamicObject : orgColl) {
				checkLevel4Model(entryKey, entryName, result, dynamicObject);
			}
		}
		return result;
	}

	/**
	 * 校验四级模型
	 *
	 * @param entryKey
	 * @param entryName
	 * @param result
	 * @param dynamicObject
	 */
	private void checkLevel4Model(String entryKey, String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
		DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
		Long orgtypeStdNumber = orgtype.getLong("adminorgtypestd.id");
		// Dispatches on the row's admin-type std id: a group gets only the upper check, a company
		// gets both upper and lower checks, a department gets only the lower check, and any other
		// type is not checked.
		if (OrgBatchChgBillConstants.NUMBER_ORGTYPE_GROUP.equals(orgtypeStdNumber)) {
			checkAboveLevel4Model(entryName, result, dynamicObject);
		} else if (OrgBatchChgBillConstants.NUMBER_ORGTYPE_COMPANY.equals(orgtypeStdNumber)) {
			checkAboveLevel4Model(entryName, result, dynamicObject);
			checkLowerLevel4Model(entryKey, entryName, result, dynamicObject);
		} else if (OrgBatchChgBillConstants.NUMBER_ORGTYPE_DEPARTMENT.equals(orgtypeStdNumber)) {
			checkLowerLevel4Model(entryKey, entryName, result, dynamicObject);
		}
	}

	/**
	 * 校验上级四级模型
	 *
	 * @param entryName
	 * @param result
	 * @param dynamicObject
	 */
	private void checkAboveLevel4Model(String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
		// A row that is the platform root has no parent, so it returns before parentorg is read.
		Long orgBoId = dynamicObject.getLong("adminorg.boid");
		// 校验数据为顶层组织，默认无上级
		if (PlatformRootUtils.getLongRootIdOfPlatform() == orgBoId) {
			return;
		}
		DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
		Long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");

		// 上级组织
		DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
		// The parent's id is used against this bill's own types (orgIdOrgTypeIdMap), while its
		// boid is used against the current and future admin-data lookups.
		Long parentOrgId = parentOrg.getLong("id");
		Long parentOrgBoId = parentOrg.getLong("boid");
		Object orgName = dynamicObject.get("name");
		// 集团上级四级模型校验
		if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
			// Both lookups may be null when the parent has no record of that kind; each null skips
			// its own check.
			OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam orgAboveLevel4ModelParam = parentAdminStdTypeByBoId.get(parentOrgBoId);
			OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam futureOrgAboveLevel4ModelParam = futureParentAdminStdTypeByBoId.get(parentOrgBoId);
			// 校验管理组织数据
			if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(parentOrg.getString("datastatus"))
					&& orgAboveLevel4ModelParam != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdIdMap.get(orgAboveLevel4ModelParam.getType()))) {
				// Raised when the parent is not in TEMP data status, a current version was found,
				// and that version's type, mapped to its std id, is not in LEVEL4_ABOVE_GROUP.
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的上级行政组织类型只能为“%4$s”，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_1",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group"),
										OrgBatchBillCheckHelper.getTimeSpan(orgAboveLevel4ModelParam.getStartTime(), orgAboveLevel4ModelParam.getEndTime())}));

			}
			// 校验本单组织数据
			if (orgIdOrgTypeIdMap.get(parentOrgId) != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(orgIdOrgTypeIdMap.get(parentOrgId))) {
				// The parent is also an org of this bill: its std type from this bill is checked
				// against the same allowed set, with no TEMP-status condition.
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的上级行政组织类型只能为“%4$s”，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_1",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group")}));

			}
			// Same rule on the parent's future-effective version; the message gives no org name or
			// span, only the tab and type.
			if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(parentOrg.getString("datastatus")) && futureOrgAboveLevel4ModelParam != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdIdMap.get(futureOrgAboveLevel4ModelParam.getType()))) {
				result.add(
						new CalibratorBean("OrgLevel4ModelCheckServiceImpl_8",
								ResManager.loadKDString("“%1$s”页签下，行政组织类型“%2$s”的上级行政组织类型只能为“%3$s”，目前有未来生效的数据不满足，请修改。",
										"OrgLevel4ModelCheckServiceImpl_8", "odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group")}));
			}
		}

		// 公司上级四级模型校验
		if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
			// Company rows repeat the three group checks with LEVEL4_ABOVE_COMPANY and the
			// "level4_above_company" display name.
			OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam orgAboveLevel4ModelParam = parentAdminStdTypeByBoId.get(parentOrgBoId);
			OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam futureOrgAboveLevel4ModelParam = futureParentAdminStdTypeByBoId.get(parentOrgBoId);
			// 校验管理组织数据
			if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(parentOrg.getString("datastatus")) && orgAboveLevel4ModelParam != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdIdMap.get(orgAboveLevel4ModelParam.getType()))) {
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的上级行政组织类型只能为“%4$s”，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_1",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company"),
										OrgBatchBillCheckHelper.getTimeSpan(orgAboveLevel4ModelParam.getStartTime(), orgAboveLevel4ModelParam.getEndTime())}));

			}
			// 校验本单组织数据
			if (orgIdOrgTypeIdMap.get(parentOrgId) != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(orgIdOrgTypeIdMap.get(parentOrgId))) {
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的上级行政组织类型只能为“%4$s”，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_1",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company")}));

			}
			if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(parentOrg.getString("datastatus")) && futureOrgAboveLevel4ModelParam != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdIdMap.get(futureOrgAboveLevel4ModelParam.getType()))) {
				result.add(
						new CalibratorBean("OrgLevel4ModelCheckServiceImpl_8",
								ResManager.loadKDString("“%1$s”页签下，行政组织类型“%2$s”的上级行政组织类型只能为“%3$s”，目前有未来生效的数据不满足，请修改。",
										"OrgLevel4ModelCheckServiceImpl_8", "odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company")}));
			}
		}
		// 校验在途单据的上级组织数据
		Long parentorgId = dynamicObject.getLong("parentorg.id");
		// billOrgIdTypeStdIdMap holds only orgs from other bills, so this matches when the parent
		// is being changed by another in-transit bill.
		if (billOrgIdTypeStdIdMap.containsKey(parentorgId)) {
			// typeStdId is stored as a string and parsed back. An unresolved type is stored as
			// "0", which gives 0L, so it raises an error unless the allowed set contains 0.
			if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(Long.valueOf(billOrgIdTypeStdIdMap.get(parentorgId).get("typeStdId")))) {
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_2",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的上级行政组织类型只能为“%4$s”，目前有在途单“%5$s”数据不满足，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_2",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), billOrgIdTypeStdIdMap.get(parentorgId).get("billNo")}));
			}
			// Company variant of the in-transit parent check; the message names the other bill's
			// number taken from the same map entry.
			if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(Long.valueOf(billOrgIdTypeStdIdMap.get(parentorgId).get("typeStdId")))) {
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_2",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的上级行政组织类型只能为“%4$s”，目前有在途单“%5$s”数据不满足，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_2",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), billOrgIdTypeStdIdMap.get(parentorgId).get("billNo")}));
			}
		}
	}

	/**
	 * 校验下级四级模型
	 *
	 * @param entryKey
	 * @param entryName
	 * @param result
	 * @param dynamicObject
	 */
	private void checkLowerLevel4Model(String entryKey, String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
		// 新增页签不需要校验下级
		if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
			return;
		}
		DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
		Long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
		Object orgName = dynamicObject.get("name");
		// 校验管理组织数据，管理组织下级行政组织类型及其最早和最晚的有效开始结束日期
		Map<Long, Pair<Date, Date>> adminLowerTypeSpanMap = adminLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.boid"));
		// Children of the row's admin org by boid; the rule fails as soon as any child type is
		// outside the allowed set, e.g. child types {1020, X} with an allowed set lacking X make
		// containsAll false.
		if (!CollectionUtils.isEmpty(adminLowerTypeSpanMap)) {
			if (AdminOrgType.COMPANY.getId() == orgtypeStdId && adminLowerTypeSpanMap != null && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(adminLowerTypeSpanMap.keySet())) {
				String timeSpan = null;
				// The span shown is the stored span of the group child type when that type is
				// present; otherwise it runs from the bill effect date to
				// OrgBatchBillCheckHelper.lastDate.
				if (adminLowerTypeSpanMap.get(AdminOrgType.GROUP.getId()) != null) {
					timeSpan = OrgBatchBillCheckHelper.getTimeSpan(adminLowerTypeSpanMap.get(AdminOrgType.GROUP.getId()).getKey(), adminLowerTypeSpanMap.get(AdminOrgType.GROUP.getId()).getValue());
				} else {
					timeSpan = OrgBatchBillCheckHelper.getTimeSpan(effectDate, OrgBatchBillCheckHelper.lastDate);
				}
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_3",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的下级行政组织类型只能为“%4$s”，在“%5$s”期间不满足规则，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_3",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"), timeSpan}));
			}
			if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && adminLowerTypeSpanMap != null && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(adminLowerTypeSpanMap.keySet())) {
				String timeSpan = null;
				// Department variant picks the span of the company child type, with the same
				// fallback.
				if (adminLowerTypeSpanMap.get(AdminOrgType.COMPANY.getId()) != null) {
					timeSpan = OrgBatchBillCheckHelper.getTimeSpan(adminLowerTypeSpanMap.get(AdminOrgType.COMPANY.getId()).getKey(), adminLowerTypeSpanMap.get(AdminOrgType.COMPANY.getId()).getValue());
				} else {
					timeSpan = OrgBatchBillCheckHelper.getTimeSpan(effectDate, OrgBatchBillCheckHelper.lastDate);
				}
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_3",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的下级行政组织类型只能为“%4$s”，在“%5$s”期间不满足规则，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_3",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), timeSpan}));
			}
		}

		// 校验在途单据数据，选中组织在在途单据中的下级组织
		Map<Long, Set<String>> billLowerTypeStdMap = billLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.id"));
		// Keyed by adminorg.id rather than boid, matching the parent ids used in
		// queryBillLowerOrgIdTypestdMap. Orgs with no in-transit children map to an empty map and
		// are skipped here.
		if (!CollectionUtils.isEmpty(billLowerTypeStdMap)) {
			// The message lists the bill numbers recorded under the child types not allowed below a
			// company, joined by commas.
			if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(billLowerTypeStdMap.keySet())) {
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_4",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的下级行政组织类型只能为“%4$s”，目前有在途单“%5$s”数据不满足，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_4",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"), joinBillNosOutside(billLowerTypeStdMap, OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY)}));
			}
			// Department variant lists the bill numbers recorded under the child types not allowed
			// below a department.
			if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(billLowerTypeStdMap.keySet())) {
				result.add(
						new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_4",
								ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织类型“%3$s”的下级行政组织类型只能为“%4$s”，目前有在途单“%5$s”数据不满足，请修改。", "OrgBatchLevel4ModelCheckServiceImpl_4",
										"odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), joinBillNosOutside(billLowerTypeStdMap, OrgBatchCheckConstants.LEVEL4_LOWER_DEPT)}));
			}
		}
		// Future-effective children by boid; these messages give no org name or span.
		Map<Long, Pair<Date, Date>> adminOrgLowerOrgIdTypeStdMap = futureBillLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.boid"));
		if (!CollectionUtils.isEmpty(adminOrgLowerOrgIdTypeStdMap)) {
			if (AdminOrgType.COMPANY.getId() == orgtypeStdId && adminOrgLowerOrgIdTypeStdMap != null && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(adminOrgLowerOrgIdTypeStdMap.keySet())) {
				result.add(
						new CalibratorBean("OrgLevel4ModelCheckServiceImpl_7",
								ResManager.loadKDString("“%1$s”页签下，行政组织类型“%2$s”的下级行政组织类型只能为“%3$s”，目前有未来生效的数据不满足，请修改。",
										"OrgLevel4ModelCheckServiceImpl_7", "odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company")}));
			}
			if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && adminOrgLowerOrgIdTypeStdMap != null && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(adminOrgLowerOrgIdTypeStdMap.keySet())) {
				result.add(
						new CalibratorBean("OrgLevel4ModelCheckServiceImpl_7",
								ResManager.loadKDString("“%1$s”页签下，行政组织类型“%2$s”的下级行政组织类型只能为“%3$s”，目前有未来生效的数据不满足，请修改。",
										"OrgLevel4ModelCheckServiceImpl_7", "odc-homs-business",
										new Object[0]),
								new Object[]{entryName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept")}));
			}
		}
	}

	/**
	 * 缓存本单涉及所有校验数据
	 *
	 * @param cacheModel
	 * @param buOrgId
	 */
	private void initCheckParam(OrgBatchCheckCacheModel cacheModel, long buOrgId) {
		// Only orgs in getOwnEnableOrgList feed the id sets and the own-type map; the parent,
		// child and in-transit queries below are all limited by these sets.
		List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
		Set<Long> ownBoIdSet = Sets.newHashSetWithExpectedSize(10);
		Set<Long> ownOrgIdSet = Sets.newHashSetWithExpectedSize(10);
		Map<Long, Long> orgIdOrgTypeIdMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
		Set<Long> ownParentBoIdSet = Sets.newHashSetWithExpectedSize(10);
		for (OrgBatchCheckDto dto : ownEnableOrgList) {
			Long orgBoId = dto.getOrgBoId();
			// Only DTOs for which isInvalidOrgId returns false are collected; the others play no
			// part in any lookup.
			if (!OrgBatchBillCheckHelper.isInvalidOrgId(orgBoId)) {
				Long orgId = dto.getOrgId();
				ownBoIdSet.add(orgBoId);
				ownOrgIdSet.add(orgId);
				// Parent boids, used to fetch the parent's current and future admin type.
				ownParentBoIdSet.add(dto.getParentOrgBoId());
				// Org id -> std type in this bill, later used when a row's parent is itself in
				// this bill.
				orgIdOrgTypeIdMap.put(orgId, dto.getOrgTypeStdId());
			}
		}
		// 查询在本单中组织的上级组织的行政组织类型ID
		parentAdminStdTypeByBoId = OrgBatchBillCheckHelper.getParentAdminStdTypeByBoId(ownParentBoIdSet, cacheModel.getEffectDate());
		futureParentAdminStdTypeByBoId = OrgBatchBillCheckHelper.getFutureParentAdminStdTypeByBoId(ownParentBoIdSet, cacheModel.getEffectDate());
		// 查询管理组织类型id-管理组织类型标准id
		parentOrgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
		// 查询批量业务单下组织ID及其行政类型标准ID，及其单号
		billOrgIdTypeStdIdMap = assembleOrgIdTypeStdIdMap(cacheModel);
		// 查询管理组织ID及其下级组织的行政类型
		adminLowerOrgIdTypeStdMap = queryAdminLowerOrgIdTypestdMap(ownBoIdSet, cacheModel.getEffectDate());
		// 查询本单组织在在途单据中的下级组织的行政类型
		billLowerOrgIdTypeStdMap = queryBillLowerOrgIdTypestdMap(cacheModel.getCurrentBillId(), ownOrgIdSet);
		adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(buOrgId);
		// Assigned to the field only here, replacing the previous call's map; the local is needed
		// because it shares the field's name.
		this.orgIdOrgTypeIdMap = orgIdOrgTypeIdMap;
		// 查询本单组织未来生效的下级组织的行政类型
		futureBillLowerOrgIdTypeStdMap = queryFutureAdminLowerOrgIdTypestdMap(ownBoIdSet, cacheModel.getEffectDate());
	}

	/**
	 * 查询批量业务单下组织类型ID对应类型标准ID
	 *
	 * @param cacheModel
	 * @return orgId-{typeStdId-billNo}
	 */
	private Map<Long, Map<String, String>> assembleOrgIdTypeStdIdMap(OrgBatchCheckCacheModel cacheModel) {
		// Org id -> org type id for rows of every bill except the current one; when an org appears
		// in several bills, the last row in the list sets its type.
		Map<Long, Long> orgIdOrgtypeIdMap = new HashMap<>(16);
		for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
			if (!cacheModel.getCurrentBillId().equals(dto.getBillId()))
				orgIdOrgtypeIdMap.put(dto.getOrgId(), dto.getOrgTypeId());
		}

		// 查询管理组织类型id-管理组织类型标准id
		Map<Long, Long> orgTypeTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap(orgIdOrgtypeIdMap);

		Map<Long, Map<String, String>> orgIdTypeStdIdMap = new HashMap<>(16);
		for (Map.Entry<Long, Long> orgIdTypeIdEntry : orgIdOrgtypeIdMap.entrySet()) {
			Long typeStdId = orgTypeTypeStdIdMap.get(orgIdTypeIdEntry.getValue());
			// A type with no std id is stored as 0, so a later Long.valueOf never sees "null".
			typeStdId = typeStdId != null ? typeStdId : 0L;
			Map<String, String> map = new HashMap<>(16);
			map.put("typeStdId", typeStdId.toString());
			// The bill number comes from the first row in getBillOrgList with that org id, which
			// can be a different bill from the one whose type was kept above.
			map.put("billNo", cacheModel.getBillOrgList().stream().filter(dto -> dto.getOrgId().equals(orgIdTypeIdEntry.getKey())).findFirst().get().getBillNo());
			orgIdTypeStdIdMap.put(orgIdTypeIdEntry.getKey(), map);
		}
		return orgIdTypeStdIdMap;
	}

	/**
	 * 查询管理组织id下的下级组织，在指定时间区间存在的行政组织类型
	 *
	 * @param ownBoIdSet
	 * @param effectDate
	 * @return parentBoId -> {adminOrgTypeStdId -> List<typeStartTime,typeEndTime>}
	 */
	private Map<Long, Map<Long, Pair<Date, Date>>> queryAdminLowerOrgIdTypestdMap(Set<Long> ownBoIdSet, Date effectDate) {
		// Collects, for each of this bill's orgs as parent, the types of its effective, enabled
		// child versions and the span each type covers.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		// 查询本单组织的下级组织
		QFilter qFilter = new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET);
		// 查询启用的行政组织数据
		qFilter.and(new QFilter("enable", "=", "1"));
		// Only rows with initstatus "2" are read; the same filter is used in the future query.
		qFilter.and(new QFilter("initstatus", "=", "2"));
		// 非当前版本数据
		qFilter.and(new QFilter("iscurrentversion", "=", '0'));
		// With an empty boid set no parent filter is added, so the query is not limited to this
		// bill's orgs.
		if (!CollectionUtils.isEmpty(ownBoIdSet)) {
			qFilter.and(new QFilter("parentorg.id", "in", ownBoIdSet));
		}
		DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,parentorg,adminorgtype.adminorgtypestd,bsed,bsled", new QFilter[]{qFilter});

		// parentOrgId->[{id parentorg adminorgtype.adminorgtypestd bsed bsled}]
		Map<Long, List<DynamicObject>> parentIdToChildrenMap = Arrays.stream(dynamicObjects)
				.collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));

		// parentOrgId -> {adminOrgTypeStdId -> List<typeStartTime,typeEndTime>}
		Map<Long, Map<Long, Pair<Date, Date>>> result = new HashMap<>();

		try {
			for (Map.Entry<Long, List<DynamicObject>> entry : parentIdToChildrenMap.entrySet()) {
				// Each parent key appears once in the grouping, so this always starts with a fresh
				// map.
				Map<Long, Pair<Date, Date>> childTypeSpanMap = result.getOrDefault(entry.getKey(), new HashMap<>());
				List<DynamicObject> dyns = entry.getValue();
				for (DynamicObject dyn : dyns) {
					// A child version counts only if isExistsHisInterval accepts it for the effect
					// date.
					if (OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dyn)) {
						long adminorgtype = dyn.getLong("adminorgtype.adminorgtypestd");
						// The seed pair (2999-12-31, epoch 0) makes the first row's bsed and bsled
						// replace both ends, so the pair tracks the earliest start and latest end
						// per type.
						Pair<Date, Date> typeTimeSpan = childTypeSpanMap.getOrDefault(adminorgtype, new Pair<>(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));
						Date bsed = dyn.getDate("bsed");
						if (bsed.before(typeTimeSpan.getKey())) {
							typeTimeSpan.setKey(bsed);
						}
						Date bsled = dyn.getDate("bsled");
						if (bsled.after(typeTimeSpan.getValue())) {
							typeTimeSpan.setValue(bsled);
						}
						// The start is then always replaced by effectDate, so the stored span runs
						// from the bill's effect date to the latest bsled among that type's rows.
						typeTimeSpan.setKey(effectDate);
						childTypeSpanMap.put(adminorgtype, typeTimeSpan);
					}
				}
				// A parent whose rows all fail the interval test still gets an empty map, which
				// the caller's isEmpty guard skips.
				result.put(entry.getKey(), childTypeSpanMap);
			}
			return result;
		} catch (Exception ex) {
			return null;
		}
	}


	/**
	 * Same aggregation as queryAdminLowerOrgIdTypestdMap, but over child rows with datastatus "0"
	 * and without the enable filter, and it selects boid instead of id.
	 */
	private Map<Long, Map<Long, Pair<Date, Date>>> queryFutureAdminLowerOrgIdTypestdMap(Set<Long> ownBoIdSet, Date effectDate) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		// 查询本单组织未来生效的下级组织
		QFilter qFilter = new QFilter("datastatus", "=", "0");
		qFilter.and(new QFilter("initstatus", "=", "2"));
		// 非当前版本数据
		qFilter.and(new QFilter("iscurrentversion", "=", '0'));
		if (!CollectionUtils.isEmpty(ownBoIdSet)) {
			qFilter.and(new QFilter("parentorg.id", "in", ownBoIdSet));
		}
		// Selects the same span fields, bsed and bsled, that the aggregation below reads.
		DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("boid,parentorg,adminorgtype.adminorgtypestd,bsed,bsled", new QFilter[]{qFilter});

		// parentOrgId->[{boid parentorg adminorgtype.adminorgtypestd bsed bsled}]
		Map<Long, List<DynamicObject>> parentIdToChildrenMap = Arrays.stream(dynamicObjects)
				.collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));

		// parentOrgId -> {adminOrgTypeStdId -> List<typeStartTime,typeEndTime>}
		Map<Long, Map<Long, Pair<Date, Date>>> result = new HashMap<>();

		try {
			for (Map.Entry<Long, List<DynamicObject>> entry : parentIdToChildrenMap.entrySet()) {
				Map<Long, Pair<Date, Date>> childTypeSpanMap = result.getOrDefault(entry.getKey(), new HashMap<>());
				List<DynamicObject> dyns = entry.getValue();
				for (DynamicObject dyn : dyns) {
					if (OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dyn)) {
						long adminorgtype = dyn.getLong("adminorgtype.adminorgtypestd");
						// Same seed pair as in the current query: the first row sets both ends,
						// and later rows widen them.
						Pair<Date, Date> typeTimeSpan = childTypeSpanMap.getOrDefault(adminorgtype, new Pair<>(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));
						Date bsed = dyn.getDate("bsed");
						if (bsed.before(typeTimeSpan.getKey())) {
							typeTimeSpan.setKey(bsed);
						}
						Date bsled = dyn.getDate("bsled");
						if (bsled.after(typeTimeSpan.getValue())) {
							typeTimeSpan.setValue(bsled);
						}
						// As in the current query, the start ends up as effectDate whatever bsed
						// was.
						typeTimeSpan.setKey(effectDate);
						childTypeSpanMap.put(adminorgtype, typeTimeSpan);
					}
				}
				result.put(entry.getKey(), childTypeSpanMap);
			}
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 下级组织类型不在允许类型内的在途单号，去重后以逗号拼接
	 */
	private static String joinBillNosOutside(Map<Long, Set<String>> typeStdToBillNo, Set<Long> allowedTypeStds) {
		return typeStdToBillNo.entrySet().stream().filter(entry -> !allowedTypeStds.contains(entry.getKey()))
				.flatMap(entry -> entry.getValue().stream()).distinct().collect(Collectors.joining(","));
	}

	/**
	 * 查询在途单据中本单组织的下级组织对应的行政标准类型及其单号
	 *
	 * @param billId
	 * @param ownOrgIdSet
	 */
	private Map<Long, Map<Long, Set<String>>> queryBillLowerOrgIdTypestdMap(Long billId, Set<Long> ownOrgIdSet) {
		// Returns parent org id -> child type std id -> bill numbers, for children that other
		// bills with status B or D place under this bill's orgs.
		HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
		QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
		DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});

		// 在途单据ID及单号
		List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
		Map<Long, String> billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));

		// 查询在途单据中本单组织的下级组织，排除本单单据
		HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
		QFilter entryFilter = new QFilter("billid", "in", billIdList);
		// The current bill is excluded even if its status is B or D.
		entryFilter.and(new QFilter("billid", "<>", billId));
		entryFilter.and(new QFilter("parentorg.id", "in", ownOrgIdSet));
		// Full entry objects are loaded because both parentorg.id and the nested
		// adminorgtype.adminorgtypestd.id are read below.
		DynamicObject[] dynamicObjects = entryHelper.loadDynamicObjectArray(new QFilter[]{entryFilter});

		// parentOrgId -> {adminOrgTypeStdId -> Set<billNo>}
		Map<Long, Map<Long, Set<String>>> result = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
		// Scans all loaded entries once per own org; every own org gets a map, empty when no entry
		// names it as parent.
		for (Long ownOrgId : ownOrgIdSet) {
			Map<Long, Set<String>> typeStdToBillNo = result.getOrDefault(ownOrgId, new HashMap<>());
			for (DynamicObject dy : dynamicObjects) {
				if (ownOrgId.equals(dy.getLong("parentorg.id"))) {
					long typeStd = dy.getLong("adminorgtype.adminorgtypestd.id");
					// Bill numbers collect in a set, so several entries of one bill under the same
					// type give one number.
					Set<String> billNoSet = typeStdToBillNo.getOrDefault(typeStd, new HashSet<>());
					billNoSet.add(billIdToBillNo.get(dy.getLong("billid")));
					typeStdToBillNo.put(typeStd, billNoSet);
				}
			}
			result.put(ownOrgId, typeStdToBillNo);

		}
		return result;
	}
}
