/*
 * Writes organization change bills back into the admin-organization history model. infoCopy and
 * infoCopyBoid turn bill rows into new admin-org objects and collect their ids. The version
 * lookups each return a map from org id to entity key to source version id.
 * setBeforeBillEntryVersionId and setBeforeAndAfterChgVersionId write those ids onto bill entries,
 * and copyAfterChgIdFormEntity carries the after ids into a second entry collection.
 * saveAttachments moves bill attachments onto the organization, and effectAdminOrgByBill runs the
 * immediate-effect path for a bill's entries.
 */
package kd.hr.homs.business.service.chgbill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.service.impl.orgmsg.CommonOrgMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.business.servicehelper.OrgChangeMsgServiceHelper;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * <p>
 * <ul>
 * <li>包名：kd.hr.homs.business.service.chgbill</li>
 * <li>文件名称：AdminOrgChgBillSaveService</li>
 * <li>说明：组织新增单保存回写操作</li>
 * </ul>
 */
public class AdminOrgChgBillSaveService {
    /**
     * 页面创建并未生效操作, temp version datastatus
     */
    public final static String TEMPSTATUS = "-3";

    /**
     * Eagerly created instance returned by getInstance; the class declares no instance fields, so
     * this shared object carries no state of its own between calls.
     */
    private static AdminOrgChgBillSaveService INSTANCE = new AdminOrgChgBillSaveService();

    private static final Log LOG = LogFactory.getLog(AdminOrgChgBillSaveService.class);

    public static AdminOrgChgBillSaveService getInstance() {
        return INSTANCE;
    }

    /**
     * <p>信息拷贝</p>
     */
    public void infoCopy(DynamicObject[] dataEntities, String billEntityNumber, DynamicObject[] dynArr, List<Long> orgIdList) {
        // 拷贝组织新增对象
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // dataEntities and dynArr are parallel: slot i of dynArr receives the object built from
        // row i, so dynArr must be at least as long as dataEntities. orgIdList belongs to the
        // caller and gains the ids in the same order.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dyn = dataEntities[i];
            // A fresh admin-org object for each row, filled from the bill row and then given the
            // resolved org id as its own id.
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, emptyDynamicObject);
            long orgId = dyn.getLong("orgid");
            // An orgid of 0 means the row carries no id of its own, so the id of the referenced
            // adminorg is used instead; if adminorg is unset too, 0 goes into both the list and
            // the copy.
            if (orgId == 0L) {
                orgId = dyn.getLong("adminorg.id");
            }
            orgIdList.add(orgId);
            emptyDynamicObject.set("id", orgId);
            // Only batch-add bills get the resolved id written back to the row's adminorg field,
            // so for those bills the bill row and its copy point at the same organization.
            if (HRStringUtils.equals(billEntityNumber, "homs_batchorgentityadd")){
                dyn.set("adminorg",orgId);
            }
            dynArr[i] = emptyDynamicObject;
        }
    }

    /**
     * boid作id拷贝
     */
    public void infoCopyBoid(DynamicObject[] dataEntities,  String billEntityNumber,DynamicObject[] dynArr, List<Long> orgIdList) {
        // 拷贝组织新增对象
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Maps each new org id to its parent's boid as read from the bill row; if an org id
        // repeats, the last row's parent is kept.
        Map<Long, Long> parentIdMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dyn = dataEntities[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, emptyDynamicObject);
            long orgId = dyn.getLong("orgid");
            if (orgId == 0L) {
                // Here the fallback is adminorg.boid rather than adminorg.id, and the chosen value
                // becomes both the id and the boid of the copy, so the two always match on objects
                // built here.
                orgId = dyn.getLong("adminorg.boid");
            }
            orgIdList.add(orgId);
            emptyDynamicObject.set("id", orgId);
            emptyDynamicObject.set("boid", orgId);
            dynArr[i] = emptyDynamicObject;
            if (HRStringUtils.equals(billEntityNumber, "homs_batchorgentityadd")){
                dyn.set("adminorg",orgId);
            }
            parentIdMap.put(orgId,dyn.getLong("parentorg.boid"));
        }
        // 立即生效上级组织不是本单据新增组织,需要将上级组织的boid也赋值给上级组织
        Map<Long, DynamicObject> parents = AdminOrgHisServiceHelper.getEntityInfoByOrgId(Lists.newArrayList(parentIdMap.values()), AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), "boid");
        for (DynamicObject dyn : dynArr) {
            long id = dyn.getLong("id");
            Long parentId = parentIdMap.get(id);
            // Only parents found in storage replace parentorg on the copy; any other copy keeps
            // the parentorg taken from its bill row. Example: new org 101 under stored org 7 gets
            // the stored org 7 object, while new org 102 under 101 keeps its copied reference.
            if (parents.containsKey(parentId)) {
                dyn.set("parentorg", parents.get(parentId));
            }
        }
    }


    /**
     * <p>获取所有原组织的版本库</p>
     */
    public Map<Long, DynamicObject> getOrgBeforeChangeVersionBasicInfo(List<Long> orgIdList) {
        // 查找所有组织对应的组织基本信息库
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Only the current version of each org is read, and only id, parentorg, name and sourcevid
        // are loaded; the two entry-filling methods below read parentorg and name from these rows
        // as the original parent and name.
        QFilter filter = new QFilter("id", "in", orgIdList);
        filter.and("iscurrentversion", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.query("id,parentorg,name,sourcevid", new QFilter[]{filter});
        // Collectors.toMap throws IllegalStateException if two current rows share an id, so each
        // org must have one current version.
        return Stream.of(dynamicObjects).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * <p>getOrgRelateVersion.</p>
     *
     * @param orgIdList a {@link java.util.List} object
     * @return a {@link java.util.Map} object
     */
    @SuppressWarnings("squid:S3776")
    public Map<Long, Map<String, Long>> getOrgRelateVersion(List<Long> orgIdList) {
        //组织id-实体编码-版本id的map
        Map<Long, Map<String, Long>> infoMap = new HashMap<>(orgIdList.size());
        // Builds one SQL query that joins the structure, group, department and company tables to
        // the admin org by boid and by the same current-version flag, so that each row carries the
        // current sourcevid of all five entities for one org.
        StringBuilder sb = new StringBuilder();
        sb.append("select org.fid,org.fsourcevid as orgsourcevid,st.fsourcevid as structsourcevid,gp.fsourcevid as groupsourcevid,");
        sb.append(" dt.fsourcevid as detpsourcevid,cy.fsourcevid as companysourcevid ");
        sb.append(" from t_haos_adminorg org ");
        sb.append(" left join t_haos_adminstruct st on org.fboid = st.fadminorgid and org.fiscurrentversion = st.fiscurrentversion ");
        sb.append(" left join t_haos_group gp on org.fboid = gp.fadminorgid and org.fiscurrentversion = gp.fiscurrentversion ");
        sb.append(" left join t_haos_department dt on org.fboid = dt.fadminorgid and org.fiscurrentversion = dt.fiscurrentversion ");
        sb.append(" left join t_haos_company cy on org.fboid = cy.fadminorgid and org.fiscurrentversion = cy.fiscurrentversion ");
        sb.append(" where  org.fiscurrentversion = '1' and org.fid in ( ");
        // Adds one placeholder per id and then drops the trailing comma; three ids give in
        // (?,?,?), bound to the ids in list order.
        orgIdList.forEach(org -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        // try-with-resources closes the DataSet even when iteration fails partway.
        try (DataSet rs = HRDBUtil.queryDataSet("getOrgRelateVersion", new DBRoute("haos"),
                sb.toString(), orgIdList.toArray(new Long[0]))) {
            rs.forEach(data -> {

                // computeIfAbsent groups rows by fid; if the joins yield several rows for one org,
                // the later row's values overwrite the earlier ones.
                Map<String, Long> map = infoMap.computeIfAbsent(data.getLong("fid"), k -> new HashMap<>(8));

                map.put(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), data.getLong("orgsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), data.getLong("structsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), data.getLong("groupsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), data.getLong("detpsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), data.getLong("companysourcevid"));
            });
        } catch (Exception e) {
            // Any failure is only logged, and the method returns whatever entries were collected
            // before it, possibly an empty map.
            LOG.error(e);
        }

        return infoMap;
    }

    /**
     * <p>获取组织关联的5个实体的版本</p>
     */
    public Map<Long, Map<String, Long>> getOrgRelateVersionInfo(List<Long> orgIdList) {
        //组织基本信息实体历史版本集合
        Map<Long, Long> orgBasicInfoHisVersionMap = getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), "id");
        //组织结构实体历史版本集合
        Map<Long, Long> orgStructHisVersionMap = getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), "adminorg.id");
        //组织职能实体历史版本集合
        Map<Long, Long> orgGroupHisVersionMap = getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), "adminorg.id");
        //部门信息实体历史版本集合
        Map<Long, Long> orgDepartmentHisVersionMap = getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), "adminorg.id");
        //行政组织与公司关联实体历史版本集合
        Map<Long, Long> orgCompanyHisVersionMap = getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), "adminorg.id");

        //组织id-实体编码-版本id的map
        Map<Long, Map<String, Long>> map = new HashMap<>(orgIdList.size());

        // Merges the five per-entity lookups into one map per org. The org entity is matched by
        // its own id and the other four by adminorg.id. An org missing from a lookup gets a null
        // value under that key rather than no key.
        for (Long orgId : orgIdList) {
            // An existing inner map is reused only when the same org id appears twice in
            // orgIdList; otherwise a new map is created for the five keys.
            Map<String, Long> entityHisVersionMap = map.get(orgId);
            if (Objects.isNull(entityHisVersionMap)) {
                entityHisVersionMap = new HashMap<>(5);
            }
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), orgBasicInfoHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), orgStructHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), orgGroupHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), orgDepartmentHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), orgCompanyHisVersionMap.get(orgId));
            map.put(orgId, entityHisVersionMap);
        }
        return map;
    }

    /**
     * 获取当前版本会关联的历史版本
     */
    private Map<Long, Long> getCurVersionRelateHisVid(List<Long> orgVidList, String entityNumber, String orgFieldName) {
        Map<Long, Long> map = Maps.newHashMapWithExpectedSize(orgVidList.size());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Matches the current-version rows of the given entity whose org field is in the list.
        // Several rows per org can come back, as the comment below notes.
        QFilter filter = new QFilter(orgFieldName, "in", orgVidList);
        filter.and("iscurrentversion", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.query(orgFieldName + "," + "sourcevid" + "," + "datastatus", new QFilter[]{filter});
        for (DynamicObject dyn : dynamicObjects) {
            //若组织在同一页面新增两条单据，则前台的orgid均为null,若组织在后台新增两条单据,则会返回两条结果,当前版本与暂存版本
            if (map.get(dyn.getLong(orgFieldName)) == null || !TEMPSTATUS.equals(dyn.getString("datastatus"))) {
                map.put(dyn.getLong(orgFieldName), dyn.getLong("sourcevid"));
            }
        }
        return map;
    }

    /**
     * <p>解析接口返回的历史库信息</p>
     */
    public  Map<Long, Map<String, Long>> parseAndProcessHisResponse(HisResponse<BatchVersionChangeRespData> response,
                                                                    int size) {
        // The batch response holds one entry per changed entity, and each entry's new objects are
        // scanned below; size is only the initial capacity of the result.
        List<VersionChangeRespData> versionChangeRespDataList = response.getData().getVersionChangeRespDataList();
        //组织id-实体编码-版本id的map
        Map<Long, Map<String, Long>> map = new HashMap<>(size);
        versionChangeRespDataList.forEach(versionChangeRespData -> {
            String entityNumber = versionChangeRespData.getEntityNumber();
            String orgFieldName;
            // Entity numbers outside the admin-org history key list are skipped; return inside the
            // lambda acts like continue.
            if (!AdminOrgHisDynKey.getOrgHisDynKeyList().contains(AdminOrgHisDynKey.getDynKey(entityNumber))){
                return;
            }
            // The admin-org entity carries its org id in boid, while the related entities carry it
            // in adminorg.id.
            if (HRStringUtils.equals(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),entityNumber)){
                orgFieldName = "boid";
            }else {
                orgFieldName = "adminorg.id";
            }
            //取出更新后的可用历史版本信息
            for (DynamicObject dynamicObject : versionChangeRespData.getNewDynamicObjects()) {
                // Only current-version objects are recorded. Each stores its sourcevid under its
                // entity number, so an org touched in several entities collects one key per entity
                // in a single inner map.
                if (dynamicObject.getBoolean("iscurrentversion")) {
                    long orgId = dynamicObject.getLong(orgFieldName);
                    Map<String, Long> entityNumberHisVersionMap = map.get(orgId);
                    if (entityNumberHisVersionMap == null) {
                        entityNumberHisVersionMap = new HashMap<>(16);
                    }
                    entityNumberHisVersionMap.put(entityNumber, dynamicObject.getLong("sourcevid"));
                    map.put(orgId, entityNumberHisVersionMap);
                }
            }
        });
        return map;
    }


    /**
     * <p>设置变更前版本到单据体</p>
     */
    public void setBeforeBillEntryVersionId(DynamicObject[] billEntryDynObjArr,
                                            Map<Long, Map<String, Long>> oldVersionMap,
                                            Map<Long, DynamicObject> oldOrgBasicInfo) {
        // Fills the before-change version ids and the original parent and name from maps keyed by
        // org boid. Each map is used only when it is non-empty, and it must then hold every
        // entry's org.
        for (DynamicObject dy : billEntryDynObjArr) {
            Long orgId = dy.getLong("adminorg.boid");
            if (!ObjectUtils.isEmpty(oldVersionMap)) {
                Map<String, Long> beforeMap = oldVersionMap.get(orgId);
                //变更前组织基本信息版本id
                dy.set("beforebaseinfoid", beforeMap.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
                //变更前组织结构版本id
                dy.set("beforestructid", beforeMap.get(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
                //变更前部门版本id
                dy.set("beforedepartmentid", beforeMap.get(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey()));
                //变更前公司版本id
                dy.set("beforecompanyid", beforeMap.get(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey()));
                //变更前页面版本id
                dy.set("beforegroupid", beforeMap.get(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey()));
            }
            // Here oriparentorg receives the whole parentorg value from the basic-info row,
            // whereas setBeforeAndAfterChgVersionId stores only the parent's id.
            if (!ObjectUtils.isEmpty(oldOrgBasicInfo)) {
                //原上级组织
                dy.set("oriparentorg", oldOrgBasicInfo.get(orgId).get("parentorg"));
                //原组织名称
                dy.set("orgoriname", oldOrgBasicInfo.get(orgId).get("name"));
            }
        }
    }

    /**
     * <p>设置变更前变更后版本到单据体</p>
     */
    public void setBeforeAndAfterChgVersionId(DynamicObject[] billEntryDynObjArr,
                                              Map<Long, Map<String, Long>> newOrgRelateVersionMap,
                                              Map<Long, Map<String, Long>> oldOrgRelateVersionMap,
                                              Map<Long, DynamicObject> oldOrgBasicInfo) {
        // Fills the same before-change values as setBeforeBillEntryVersionId and also fills the
        // after-change version ids from newOrgRelateVersionMap, all keyed by the entry's org boid.
        for (DynamicObject dynamicObject : billEntryDynObjArr) {
            Object org = dynamicObject.get("adminorg.boid");
            LOG.info(String.format("==setBeforeAndAfterChgVersionId==org:%s",org));
            // Entries without an adminorg boid are logged with their whole content and skipped, so
            // no version fields are written for them.
            if (org==null){
                LOG.info(String.format("==setBeforeAndAfterChgVersionId==dynamicObject:%s",dynamicObject));
                continue;
            }
            // The cast unboxes the value read from adminorg.boid, so that value must be a Long.
            long orgId = (long) org;
            if (!ObjectUtils.isEmpty(oldOrgRelateVersionMap)) {
                Map<String, Long> oldEntityNumberVersionMap = oldOrgRelateVersionMap.get(orgId);
                //变更前组织基本信息版本id
                dynamicObject.set("beforebaseinfoid", oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
                //变更前组织结构版本id
                dynamicObject.set("beforestructid", oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
                //变更前部门版本id
                dynamicObject.set("beforedepartmentid", oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey()));
                //变更前公司版本id
                dynamicObject.set("beforecompanyid", oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey()));
                //变更前页面版本id
                dynamicObject.set("beforegroupid", oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey()));
            }
            if (!ObjectUtils.isEmpty(oldOrgBasicInfo)) {
                //原上级组织(仅需要id)
                dynamicObject.set("oriparentorg", oldOrgBasicInfo.get(orgId).getLong("parentorg.id"));
                //原组织名称
                dynamicObject.set("orgoriname", oldOrgBasicInfo.get(orgId).getString("name"));
            }
            if (!ObjectUtils.isEmpty(newOrgRelateVersionMap)) {
                Map<String, Long> newEntityNumberVersionMap = newOrgRelateVersionMap.get(orgId);
                // An org missing from the new-version map keeps its after fields unset; continue
                // only skips those fields, because they are the last step for the entry.
                if (ObjectUtils.isEmpty(newEntityNumberVersionMap)){
                    continue;
                }
                //变更后组织基本信息版本id
                dynamicObject.set("afterbaseinfoid", newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
                //变更后组织结构版本id
                dynamicObject.set("afterstructid", newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
                //变更后部门版本id
                dynamicObject.set("afterdepartmentid", newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey()));
                //变更后公司版本id
                dynamicObject.set("aftercompanyid", newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey()));
                //变更后页面版本id
                dynamicObject.set("aftergroupid", newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey()));
            }
        }
    }

    /**
     * <p> 拷贝 变更后 version id 到未删除dataEntities</p>
     */
    public void copyAfterChgIdFormEntity(DynamicObjectCollection entryEntity,
                                         DynamicObject[] dataEnties){
        // Indexes dataEnties by id; Collectors.toMap throws IllegalStateException if two of them
        // share an id.
        Map<Long, DynamicObject> entryVsId = Arrays.stream(dataEnties).collect(Collectors.toMap(
                item -> item.getLong("id"), item -> item));
        for (DynamicObject dynamicObject : entryEntity) {
            // With no data entities nothing is copied; the check sits inside the loop, so every
            // entry is simply passed over.
            if (ObjectUtils.isEmpty(entryVsId)){
                continue;
            }
            Long entryId = dynamicObject.getLong("id");
            DynamicObject entity = entryVsId.get(entryId);
            // Entries whose id matches no data entity keep their current after fields.
            if (!ObjectUtils.isEmpty(entity)){
                //变更后组织基本信息版本id
                dynamicObject.set("afterbaseinfoid", entity.getLong("afterbaseinfoid"));
                //变更后组织结构版本id
                dynamicObject.set("afterstructid", entity.getLong("afterstructid"));
                //变更后部门版本id
                dynamicObject.set("afterdepartmentid", entity.getLong("afterdepartmentid"));
                //变更后公司版本id
                dynamicObject.set("aftercompanyid", entity.getLong("aftercompanyid"));
                //变更后页面版本id
                dynamicObject.set("aftergroupid",entity.getLong("aftergroupid"));
            }
        }
    }

    /**
     * <p>保存附件信息</p>
     */
    public void saveAttachments(DynamicObject dataEntity, String entityTypeName) {
        // 原单据id
        long billId = dataEntity.getLong("id");
        // 新组织id
        long orgId = dataEntity.getLong("orgid");
        // 支持结构说明附件拷贝,且支持页面更改附件后,不影响原单据附件
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        // First pass: the org's existing attachments, found by using the admin-org entity key as
        // bill type and the org id as inter id.
        DynamicObject[] oldAttachments = getAttachmentsByCondition(attachmentServiceHelper,
                AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),String.valueOf(orgId), null, false);
        List<DynamicObject> attachments = new ArrayList<>(4);
        if (!ObjectUtils.isEmpty(oldAttachments)) {
            // Keyed by fnumber; toMap throws if two of the org's attachments share an fnumber.
            Map<String, DynamicObject> attachmentMap = Stream.of(oldAttachments)
                    .collect(Collectors.toMap(dy -> dy.getString("fnumber"), dy -> dy));
            // Second pass: loads every attachment that has one of those fnumbers, which includes
            // the org's own rows.
            DynamicObject[] updatedAttachments = getAttachmentsByCondition(attachmentServiceHelper,
                    null, null, attachmentMap.keySet(), true);
            for (DynamicObject attachment : updatedAttachments) {
                DynamicObject dynamicObject = attachmentMap.get(attachment.getString("fnumber"));
                long id = 0L;
                // The assignment inside the condition captures the org attachment's id. The org's
                // own row, with the same id, is skipped. Any other row with that fnumber is copied
                // over it except for the getAttachCopyIgnoreKeys keys, and the id is then set back
                // so that the save updates the org's row. Example: org attachment 10 and another
                // attachment 20 share fnumber A; 10 takes the fields of 20 but keeps id 10.
                if (Objects.nonNull(dynamicObject) && ((id = dynamicObject.getLong("id")) != attachment.getLong("id"))) {
                    DynamicObjectUtils.copy(attachment, dynamicObject, getAttachCopyIgnoreKeys());
                    dynamicObject.set("id", id);
                    attachments.add(dynamicObject);
                }
            }
        }
        // Third pass: the attachments stored on the bill itself, under entityTypeName and the bill
        // id.
        DynamicObject[] dynamicObjectArr = getAttachmentsByCondition(attachmentServiceHelper,
                entityTypeName, String.valueOf(billId), null, false);
        long[] ids = new long[0];
        int index = 0;
        // New ids are generated in one batch, and only when there are bill attachments to copy.
        if (dynamicObjectArr.length > 0) {
            ids = ORM.create().genLongIds("bos_attachment", dynamicObjectArr.length);
        }
        // Each bill attachment becomes a new row with a fresh id. The row is attached to the org
        // by setting finterid to the org id and fbilltype to haos_adminorgdetail, so the bill's
        // own attachment rows are left as they were.
        for (DynamicObject dynamicObject : dynamicObjectArr) {
            DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
            emptyDynamicObject.set("id", ids[index++]);
            emptyDynamicObject.set("finterid", orgId);
            emptyDynamicObject.set("fbilltype", "haos_adminorgdetail");
            attachments.add(emptyDynamicObject);
        }
        // Updated org attachments and new copies are saved together in one call; the array is
        // empty when no pass found anything.
        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * 根据条件查询
     */
    private DynamicObject[] getAttachmentsByCondition(HRBaseServiceHelper attachmentServiceHelper, String fBillTypeValue, String fInterIdValue, Set<String> fNumberSet, Boolean fnumberAsFilter) {
        QFilter filter;
        // When fnumberAsFilter is true, only fNumberSet is used; otherwise only the bill type and
        // inter id are used. The Boolean is unboxed here, so a null value would throw
        // NullPointerException.
        if (fnumberAsFilter) {
            filter = new QFilter("fnumber", "in", fNumberSet);
        } else {
            filter = new QFilter("fbilltype", "=", fBillTypeValue);
            filter.and("finterid", "=", fInterIdValue);
        }
        return attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 获取忽略键名
     */
    private Set<String> getAttachCopyIgnoreKeys() {
        // Keys kept from the target during the attachment copy in saveAttachments: its number,
        // inter id, bill type and the two creation fields.
        Set<String> set = new HashSet<>(4);
        set.add("fnumber");
        set.add("finterid");
        set.add("fbilltype");
        set.add("fcreatetime");
        set.add("fcreatemen");
        return set;
    }

    /**
     * 立即生效逻辑
     */
    @SuppressWarnings("squid:S1192")
    public void effectAdminOrgByBill(DynamicObject bill, List<DynamicObject> entry) {
        // An empty entry list ends the method before any logging or effect.
        if(CollectionUtils.isEmpty(entry)){
            return;
        }
        LOG.info("AdminOrgChgBillSaveService.effectAdminOrgByBill:{},{}",bill.getLong("id"),bill.get("billno"));
        // toArray returns a new array, so the sort by sequence below reorders only datas and not
        // the caller's entry list.
        DynamicObject[] datas = entry.toArray(new DynamicObject[0]);
        List<Long> allBoids = Lists.newArrayListWithCapacity(datas!=null ? datas.length : 10);
        Set<Long> structProjectIdSet = Sets.newHashSetWithExpectedSize(datas!=null ? datas.length : 10);
        Date effdt = bill.getDate("effdt");
        Object creator = bill.get("creator");

        if (datas != null && datas.length > 0) {
            // One pass collects each entry's org boid and structure project ids. It also stamps
            // the bill's effdt as bsed, OrgDateTimeUtil.BSLED as bsled and the bill's creator on
            // every entry.
            for (DynamicObject data : datas) {
                allBoids.add(data.getLong("adminorg.boid"));
                data.getDynamicObjectCollection("struct_project_entry").stream()
                        .map(structRow -> structRow.getLong("struct_project.id"))
                        .forEach(structProjectIdSet::add);

                data.set("bsed", effdt);
                data.set("bsled", OrgDateTimeUtil.BSLED);
                data.set("creator", creator);
            }
            // 按分录序号排序
            Arrays.sort(datas, Comparator.comparing(dyn -> dyn.getInt("sequence")));
            // 原公司、职能、部门信息
            Map<Long, DynamicObject> oldCompanyMap = AdminOrgFastChgHelper.getCompanyMap(allBoids, "1");

            // The company, group and department records for all boids are read here, before
            // futureEffect is called. They are passed, with the getOrgId2CoopDynsMap result, into
            // AdminChgDetailService, which holds them until saveAdminOrgChgDetail at the end.
            Map<Long, DynamicObject> oldGroupMap = AdminOrgFastChgHelper.getGroupMap(allBoids, "1");

            Map<Long, DynamicObject> oldDepartmentMap = AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1");

            Map<Long, List<DynamicObject>> orgId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids);
            // 将所需数据放入AdminChgDetailService中，批量处理组织变更明细各组织实体；
            AdminChgDetailService adminChgDetailService
                    = new AdminChgDetailService(oldCompanyMap, oldGroupMap, oldDepartmentMap, orgId2CoopDynsMap, allBoids);
            // 新结构数据
            adminChgDetailService.setNewOrgId2structDynMap(AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(datas));
            // 旧结构数据
            adminChgDetailService.setOldOrgId2structDynMap(AdminOrgFastChgHelper.getStructMap(allBoids, structProjectIdSet));
            // 场景子类
            Map<Long, List<Long>> sceneSubMap =  new ChangeSceneSubService().getSceneSubId(Arrays.asList(datas));
            // 立即生效控制器
            BatchEffectController batchEffectController = BatchEffectController.createBatchEffectController(bill, datas);
            // 立即生效
            batchEffectController.futureEffect();
            //插入操作记录
            long billId = bill.getLong("id");
            // The change transaction record is written after futureEffect, using sceneSubMap,
            // which was computed from the sorted entries before the effect ran.
            IOpService transactionService = new TransactionModelService();
            transactionService.changeTransactionSave(1010L, billId, datas, sceneSubMap);

            //变更消息
            List<DynamicObject> companyChangeOrgList = batchEffectController.getEffectCompanyChangeOrgList();
            // Change messages go only to the orgs the controller reports in its company-change
            // list, while the batch notification that follows covers all entries.
            ChangeMsgService companyChangeMsgService = new CompanychangeMsgService();
            companyChangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");
            //通知消息
            CommonOrgMsgService.handleBatchOrgMsg(datas, sceneSubMap, "C");
            //更新组织变更通知BO
            List<Long> adminOrgIds = Arrays.stream(datas)
                    .filter(dyn -> ChangeTransactionConstants.ADD.equals(dyn.getLong("changetype.id")))
                    .map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toList());
            //查询组织通知
            DynamicObject[] dynamicObjects = OrgChangeMsgServiceHelper.queryByAdminOrgId(adminOrgIds);
            //更新组织通知
            if (dynamicObjects.length > 0){
                // Only orgs whose entry change type is ADD are looked up. For each notice found,
                // adminorg is copied into adminorgbo, and all notices are updated in one call; the
                // update is skipped when none exist.
                for (DynamicObject dyn : dynamicObjects){
                    // 将组织回写到adminorgbo
                    dyn.set("adminorgbo",dyn.get("adminorg"));
                }
                OrgChangeMsgServiceHelper.update(dynamicObjects);
            }
            // afterEffectBill runs after the messages and notice update. The change detail is
            // saved last, from the sorted entries and the records read before the effect.
            batchEffectController.afterEffectBill();
            adminChgDetailService.saveAdminOrgChgDetail(bill, datas);
        }
    }
}
