/*
 * Decides whether a quick organisation change is too large to save in the foreground, and runs the
 * matching save. The number of affected subordinates comes from the current struct rows, found by
 * long-number prefix. That number is narrowed by entity type, by a table of standard-type
 * transitions and by any registered extension plugins, then compared with a threshold from the
 * config parameter table. showConfirm either shows an OK/Cancel confirm, whose listener reports to
 * the given form plugin under "save_confirm", or saves at once through cancelConfirm.
 * cancelConfirm and yesConfirm both run the local save with validation skipped and close the view
 * on success; only yesConfirm adds the async_save flag.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.orgfast.async.ext.DefaultAsyncEffectingAffectSubService;
import kd.sdk.odc.homs.service.IAsyncEffectingAffectSubService;

public class AsyncEffectingReformHelper {
    private final static Log LOG = LogFactory.getLog(AsyncEffectingReformHelper.class);
    public static final ThreadPool SUBMIT_TASK_THREAD_POOL = ThreadPools.newCachedThreadPool("AsyncEffectingReformHelper_submit", 1,4);
    public static final ThreadPool EVENT_HANDLE_THREAD_POOL = ThreadPools.newCachedThreadPool("AsyncEffectingReformHelper_eventHandle", 1,4);
    public static final String STRUCT_PROJECT = "structproject";
    public static final String ADMIN_STD_TYPE = "adminorgtype.adminorgtypestd.id";
    public static final String ASYNC_SAVE = "async_save";
    public static final String HOMS_ORG_OPERATE_TASK = "homs_orgoperatetask";
    public static final HRBaseServiceHelper ORG_OPERATE_TASK = new HRBaseServiceHelper(HOMS_ORG_OPERATE_TASK);
    private static final HRBaseServiceHelper PARAM_HELPER = new HRBaseServiceHelper("haos_odcconfigparam");
    public static final HRBaseServiceHelper ADMIN_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");
    private static final HRBaseServiceHelper ADMIN_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");
    private static final HRBaseServiceHelper ADMIN_SORT_CODE_HELPER = new HRBaseServiceHelper("haos_orgsortcode");
    /**
     * Property list of an empty struct object, used only to test whether the struct entity defines
     * the structproject field; struct queries get STRUCT_Q_FILTER only when that field exists.
     */
    private static final DataEntityPropertyCollection EMPTY_STRUCT_DYN_PROPERTIES = ADMIN_STRUCT_HELPER.generateEmptyDynamicObject().getDynamicObjectType().getProperties();
    private static final QFilter STRUCT_Q_FILTER = new QFilter(STRUCT_PROJECT, "=", EffectBillConstant.ADMIN_STRUCT_PROJECT);
    private static final long GROUP = 1010L;   // 集团
    private static final long COMPANY = 1020L; // 公司
    private static final long AREA = 1030L;    // 片区
    private static final long DEPARTMENT = 1040L; // 部门
    /**
     * Keys are "fromStdType->toStdType"; the value is true exactly when the change crosses between
     * the group/company pair and the area/department pair, e.g. "1020->1040" is true and
     * "1030->1040" is false. A pair not in the table returns null, which getAffectSubordinate
     * treats as unchanged.
     */
    private static final Map<String, Boolean> BELONG_COMPANY_CHANGED = new HashMap<>();
    /**
     * Added to every struct query so that only current-version rows are counted.
     */
    private static final QFilter IS_CURRENT_VERSION = new QFilter("iscurrentversion", "=", "1");
    static {
        BELONG_COMPANY_CHANGED.put("1010->1010",false);//未变更
        BELONG_COMPANY_CHANGED.put("1010->1020",false);//未变更
        BELONG_COMPANY_CHANGED.put("1010->1030",true);//变更
        BELONG_COMPANY_CHANGED.put("1010->1040",true);//变更
        BELONG_COMPANY_CHANGED.put("1020->1010",false);//未变更
        BELONG_COMPANY_CHANGED.put("1020->1020",false);//未变更
        BELONG_COMPANY_CHANGED.put("1020->1030",true);//变更
        BELONG_COMPANY_CHANGED.put("1020->1040",true);//变更
        BELONG_COMPANY_CHANGED.put("1030->1010",true);//变更
        BELONG_COMPANY_CHANGED.put("1030->1020",true);//变更
        BELONG_COMPANY_CHANGED.put("1030->1030",false);//未变更
        BELONG_COMPANY_CHANGED.put("1030->1040",false);//未变更
        BELONG_COMPANY_CHANGED.put("1040->1010",true);//变更
        BELONG_COMPANY_CHANGED.put("1040->1020",true);//变更
        BELONG_COMPANY_CHANGED.put("1040->1030",false);//未变更
        BELONG_COMPANY_CHANGED.put("1040->1040",false);//未变更
    }
    /**
     * When no effectSubordinateThreshHold row exists, this returns Integer.MAX_VALUE, so no int
     * count can exceed it. A stored value that is not a decimal integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int getThreshHold(){
        DynamicObject dynamicObject = PARAM_HELPER.queryOne("value", new QFilter[]{new QFilter("number", "=", "effectSubordinateThreshHold")});
        return dynamicObject == null ? Integer.MAX_VALUE : Integer.parseInt((dynamicObject.getString("value")));
    }
    /**
     * Strictly greater: a count equal to the threshold still counts as small and takes the
     * foreground save.
     */
    public static boolean isRatherThreshHold(DynamicObject entity) {
        return getAffectSubordinate(entity) > getThreshHold();
    }
    /**
     * Returns 0 for a null entity, a missing adminorg boid, no current struct row, or no
     * subordinates. Otherwise it returns either the size of the full subordinate set or the size
     * of a narrowed set, chosen by entity type and by which fields differ from the stored
     * organisation.
     */
    public static int getAffectSubordinate(DynamicObject entity) {
        if (entity == null) { return 0; }
        long adminOrgBoId = entity.getLong("adminorg.boid");
        if (adminOrgBoId == 0){
            LOG.info("can not get adminorg boid");
            return 0;
        }
        // 查询目标组织结构数据
        // 获取目标结构数据
        QFilter qFilter = new QFilter("adminorg", "=", adminOrgBoId);
        qFilter.and(IS_CURRENT_VERSION);
        if (EMPTY_STRUCT_DYN_PROPERTIES.containsKey(STRUCT_PROJECT)) { qFilter.and(STRUCT_Q_FILTER); }
        // Only the first matching struct row's long number is used as the prefix.
        DynamicObject[] structLongNumbers = ADMIN_STRUCT_HELPER.query("structlongnumber", new QFilter[]{qFilter});
        if (structLongNumbers == null || structLongNumbers.length <= 0) {
            LOG.info("can not get struct data , adminorg boid : {}", adminOrgBoId);
            return 0;
        }
        String structLongNumber = structLongNumbers[0].getString("structlongnumber");
        // 查询结构长编码like查询下级
        QFilter likeQFilter = new QFilter("structlongnumber", "like", structLongNumber + "!%");
        if (EMPTY_STRUCT_DYN_PROPERTIES.containsKey(STRUCT_PROJECT)) { likeQFilter.and(STRUCT_Q_FILTER); }
        likeQFilter.and(IS_CURRENT_VERSION);
        DynamicObject[] subOrgArray = ADMIN_STRUCT_HELPER.query("structlongnumber,adminorg.id",
            new QFilter[]{likeQFilter});
        if (subOrgArray == null || subOrgArray.length <= 0) {
            LOG.info("this adminorg ha no subordinate");
            return 0;
        }

        // 已经走到这里一定是有下级的
        Set<Long> allSubBoIdSet = Arrays.stream(subOrgArray)
                .map(sub -> sub.getLong("adminorg.id"))
                .collect(Collectors.toSet());
        Set<Long> effectedSubBoIdSet = new HashSet<>(allSubBoIdSet.size());

        // Filters the detail table's id column by the boid taken from the entity.
        QFilter adminQFilter = new QFilter("id", "=", adminOrgBoId);
        // 查询目标行政组织数据
        DynamicObject masterAdmin = ADMIN_HELPER.loadDynamicObject(new QFilter[]{adminQFilter});

        // Only two entity types can force a full count; any other type falls through to the
        // narrowed set, which stays empty unless a plugin fills it.
        String name = entity.getDataEntityType().getName();
        boolean effectAll = false;
        if ("homs_orgfastchginfo".equals(name)) {
            // Any difference in index between the page and the stored organisation counts every
            // subordinate.
            int indexFromPage = entity.getInt("index");
            int indexFromDB = masterAdmin.getInt("index");
            if (indexFromPage != indexFromDB) { effectAll = true; }
            else {
                long adminOrgStdIdFromPage = entity.getLong(ADMIN_STD_TYPE);
                long adminOrgStdIdFromDB = masterAdmin.getLong(ADMIN_STD_TYPE);
                // Key order is stored type then page type. For example, stored 1020 and page 1030
                // give "1020->1030", which is TRUE, so only same-company subordinates are counted.
                // The identity check against Boolean.TRUE also treats a null lookup as false.
                if (BELONG_COMPANY_CHANGED.get(adminOrgStdIdFromDB + "->" + adminOrgStdIdFromPage) == Boolean.TRUE) {
                    // 只统计与目标组织所属公司相同的下级
                    List<Long> allSubOrgBoId = Arrays.stream(subOrgArray)
                            .map(sub -> sub.getLong("adminorg.id")).collect(Collectors.toList());
                    // Keeps only subordinates whose belongcompany equals the stored
                    // organisation's, and adds their boids to the narrowed set.
                    QFilter belongCompanyQFilter = new QFilter("belongcompany", "=",
                            masterAdmin.getLong("belongcompany.id"));
                    belongCompanyQFilter.and(new QFilter("id", "in", allSubOrgBoId));
                    DynamicObject[] query = ADMIN_HELPER.query("boid", new QFilter[]{belongCompanyQFilter});
                    effectedSubBoIdSet.addAll(Arrays.stream(query).map(admin -> admin.getLong("boid")).collect(Collectors.toSet()));
                }
            }
        }
        // 变更上级时所有下级均受影响
        else if ("homs_orgfastchgparent".equals(name)) { effectAll = true; }
        if (!effectAll) {
            // 获取插件
            PluginProxy<IAsyncEffectingAffectSubService> iAsyncEffectingAffectSubServicePluginProxy =
                PluginProxy.create(new DefaultAsyncEffectingAffectSubService(), IAsyncEffectingAffectSubService.class, "kd.hr.homs.business.service.orgfast.async.ext.affectsub");
            // callReplace runs only when at least one extension plugin is registered; without one,
            // the narrowed set keeps only what the belong-company step added.
            boolean hasExtendPlugins = iAsyncEffectingAffectSubServicePluginProxy.getPlugins().size() != 0;
            if (hasExtendPlugins) {
                iAsyncEffectingAffectSubServicePluginProxy.callReplace(plugin -> {
                    LOG.info(String.format("proxy plugin: %s", plugin.getClass()));
                    LOG.info("before callReplace calculateAffectSub");
                    // The plugin gets the live set, so any ids it adds or removes change the size
                    // returned next.
                    plugin.calculateAffectSub(entity, masterAdmin, effectedSubBoIdSet);
                    LOG.info("after callReplace calculateAffectSub");
                    return null;
                });
            }
            return effectedSubBoIdSet.size();
        } else {
            return allSubBoIdSet.size();
        }
    }

    /**
     * Acts only for the "save_donothing" key; any other operate key does nothing here.
     */
    public static void showConfirm(String operateKey, IFormView thatView, IDataModel thatModel, IFormPlugin iFormPlugin,
        DynamicObject dataEntity) {
        // 第一段执行保存的对应逻辑
        if ("save_donothing".equals(operateKey)) {
            if (AsyncEffectingReformHelper.isRatherThreshHold(dataEntity)) {
                ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("save_confirm", iFormPlugin);
                thatView.showConfirm(String.format(ResManager.loadKDString(
                        "检测到本次变更需处理组织数量过大，耗时较长，为避免您等待较长时间，系统将进行后台异步处理。后台异步处理过程中，该组织及其下级组织不能再次进行变更。", "AsyncEffectingReformHelper_0",
                        "odc-homs-business", new Object[] {})),
                    String.format(ResManager.loadKDString(
                        "后台执行过程中，您可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。", "AsyncEffectingReformHelper_1",
                        "odc-homs-business", new Object[] {})),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
            } else {
                // Below or at the threshold the change is saved at once in the foreground, with no
                // prompt.
                cancelConfirm(thatView, thatModel);
            }
        }
    }

    /**
     * Saves in the foreground. On success it opens the saved organisation's detail page, or a list
     * page when the user lacks permission for a future-dated detail, refreshes a parent tree view
     * if one is open, and closes. On failure it shows the operation result and leaves the view
     * open.
     */
    public static void cancelConfirm(IFormView thisView, IDataModel thisModel) {
        OperateOption operateOption = OperateOption.create();
        // Validation is skipped on this save; the async flag is not set, so the save runs in the
        // foreground.
        operateOption.setVariableValue("ignoreValidation", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        DynamicObject[] dyns = {thisView.getModel().getDataEntity()};
        OperationResult operationResult = opImpl.localInvokeOperation("save", dyns, operateOption);
        // Cleared only on the no-permission branch, which has already shown a list page and closed
        // the view, so the detail page and parent refresh are skipped.
        boolean isShowForm = Boolean.TRUE;
        if (operationResult.isSuccess()) {
            thisView.showSuccessNotification(ResManager
                    .loadKDString("保存成功。", "AdminorgBatchBillPlugin_14", "odc-homs-formplugin", new Object[] {}));
            long userId = RequestContext.get().getCurrUserId();
            // This permission check result only matters when effdt is later than now.
            String permItemId = "47150e89000000ac";
            boolean hasSelectPermission = PermissionServiceHelper.checkPermission(userId, "homs", "homs_adminorgdetailfuture", permItemId);
            // 生效的行政组织详情
            BillShowParameter formShowParameter = new BillShowParameter();
            // A strictly future effective date opens the future detail form with the
            // scheduled-effect flag; otherwise the current detail form is used.
            if(thisModel.getDataEntity().getDate("effdt").after(new Date())) {
                formShowParameter.setFormId("homs_adminorgdetailfuture");
                formShowParameter.setCustomParam("isShowScheduleEffect", "1");
                // Without permission the list of current details opens in a new tab, with tip
                // flags in its custom params, instead of the future detail form.
                if(!hasSelectPermission) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId("homs_adminorgdetail");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setCustomParam("isShowScheduleEffect", "1");
                    listShowParameter.setCustomParam("isfuturetips", "1");
                    listShowParameter.setCustomParam("needshowtips", Boolean.TRUE);
                    thisView.showForm(listShowParameter);
                    isShowForm = Boolean.FALSE;
                    thisView.close();
                }
            }else {
                formShowParameter.setFormId("homs_adminorgdetail");
            }
            //3.打开组织
            if(isShowForm){
                // The batch entry row gives both the organisation boid and afterbaseinfoid.
                // afterbaseinfoid is the detail key used when the change takes effect later.
                long entryid = thisModel.getDataEntity().getLong("entryid");
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                DynamicObject entryDy = hrBaseServiceHelper.queryOne("adminorg, afterbaseinfoid", new QFilter("id", "=", entryid));
                DynamicObject[] dynamicObjects= AdOrgRepository.getInstance().queryOrgInfoByBoId("id,boid,sourcevid,name,enable", Collections.singletonList(entryDy.getLong("adminorg.boid")));
                // Only the first organisation found by boid is used, and only for its name in the
                // caption.
                DynamicObject dynamicObject = dynamicObjects[0];
                // If either the establishment date or the effective date is strictly after now,
                // afterbaseinfoid is opened; otherwise the organisation boid is.
                if(thisModel.getDataEntity().getDate("establishmentdate").after(new Date())
                        || thisModel.getDataEntity().getDate("effdt").after(new Date())){
                    formShowParameter.setPkId(entryDy.getLong("afterbaseinfoid"));
                }else{
                    formShowParameter.setPkId(entryDy.getLong("adminorg.boid"));
                }

                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String orgName = dynamicObject.getString("name");

                String caption =String.format(ResManager
                        .loadKDString("行政组织-%s","AdminorgDetailListPlugin_24", "odc-homs-formplugin",
                                new Object[] {}),orgName);
                formShowParameter.setCaption(caption);
                thisView.showForm(formShowParameter);

                // The data is marked unchanged and "saveResult" is put in the page cache before
                // the view is closed below.
                thisView.getModel().setDataChanged(false);
                thisView.getPageCache().put("saveResult", "true");
                // Refresh applies only when the parent is one of the two fast org tree lists; any
                // other parent is left untouched.
                if(thisView.getParentView()!=null &&
                        (HRStringUtils.equals(thisView.getParentView().getEntityId(),"homs_fastorgtreelist")
                                ||HRStringUtils.equals(thisView.getParentView().getEntityId(),"homs_fastorgtreetablist"))){
                    // For an info change the tree searches to the changed organisation itself; for
                    // any other entity it searches to parentorg.
                    if(HRStringUtils.equals("homs_orgfastchginfo", thisView.getEntityId())){
                        long adminorgid = thisView.getModel().getDataEntity().getLong("adminorg.boid");
                        thisView.getParentView().getPageCache().put("searchnode", String.valueOf(adminorgid));
                    }else {
                        long parentorgid = thisView.getModel().getDataEntity().getLong("parentorg.boid");
                        thisView.getParentView().getPageCache().put("searchnode", String.valueOf(parentorgid));
                    }

                    // delnode always carries the changed organisation's boid, whatever node the
                    // search targets.
                    thisView.getParentView().getPageCache().put("delnode", String.valueOf(thisView.getModel().getDataEntity().getLong("adminorg.boid")));
                    thisView.getParentView().invokeOperation("searchnode");
                    // The parent runs searchnode with the cache values above, then the form action
                    // is sent to the parent view.
                    thisView.sendFormAction(thisView.getParentView());
                }
                thisView.close();
            }
        } else {
            // On failure nothing is opened or closed, so the user stays on the form with the
            // errors shown.
            thisView.showOperationResult(operationResult);
        }
    }

    /**
     * 添加异步保存标识后执行保存
     */
    public static void yesConfirm(IFormView thisView) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignoreValidation", "true");
        // Same options as cancelConfirm plus async_save set to "true". On success the view only
        // closes; no detail page opens and no parent refresh happens here.
        operateOption.setVariableValue(ASYNC_SAVE, Boolean.TRUE.toString());
        OperationServiceImpl opImpl = new OperationServiceImpl();
        DynamicObject[] dyns = {thisView.getModel().getDataEntity()};
        OperationResult operationResult = opImpl.localInvokeOperation("save", dyns, operateOption);
        if (operationResult.isSuccess()) {
            thisView.close();
        } else {
            thisView.showOperationResult(operationResult);
        }
    }
}
