/*
 * Drives the effective-dating of one organisation change bill by wrapping a single
 * BatchEffectService and calling its steps in a fixed order, timing each step with a TimeLogger. A
 * factory method builds the controller, and building it creates the service. Callers then pick one
 * save path (enable, full effect, save-only or future) and finally one after-effect method. That
 * last call hands the follow-up sync work to the shared thread pool and ends the timer. Only the
 * multicaster variant also dispatches AsyncEffectingEvents around the first two steps, using the
 * shared context to mark each step's start and end.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.impl.proteamgroup.ProjectTeamServiceImpl;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingContext;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingMultiCaster;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent;

/**
 * @Description：批量生效Controller
 */
public class BatchEffectController {

    /**
     * 批次生效控制器
     *
     * @param bill        单据
     * @param entryOrgNew 变更后组织
     */
    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrgNew) {
        // The timeLogger field initializer runs before any constructor body even though it is
        // declared at the bottom, so start() is called on a ready logger here.
        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        // Every later step delegates to this service, and it is assigned only in the constructors,
        // so one controller serves exactly one bill.
        batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrgNew);
        timeLogger.check("after create batchEffectService");
    }

    /**
     * 批次生效控制器， openApi方式
     *
     * @param bill        单据
     * @param entryOrgNew 变更后组织
     */
    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrgNew, String openApiFlag) {
        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        // Same as the two-argument constructor, except openApiFlag is passed through to the
        // service factory.
        batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrgNew, openApiFlag);
        timeLogger.check("after create batchEffectService");
    }

    /**
     * 整体异步化再拆分的控制器
     *
     * @param bill                       单据数据
     * @param entryOrgNew                单据变更后子数据
     * @param openApiFlag                是否openapi
     * @param asyncEffectingMultiCaster  事件广播
     * @param context                    异步生效上下文
     */
    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrgNew,
                                  String openApiFlag, AsyncEffectingMultiCaster asyncEffectingMultiCaster,
                                  AsyncEffectingContext context) {
        // Only this constructor sets the caster and context; the others leave both null, so
        // saveAdminOrgAndBillEntryWithMultiCaster works only on controllers built by
        // createBatchEffectWithMultiCasterController.
        this.asyncEffectingMultiCaster = asyncEffectingMultiCaster;
        this.context = context;
        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        // 1. 创建 batchEffectService，前后分step广播事件
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingHandleCascadeEvent(context.resetToStartFirstStep()));
        // The end-of-first-step event is dispatched only if service creation returns normally; if
        // it throws, listeners see the start event without a matching end.
        batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrgNew, openApiFlag);
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingHandleCascadeEvent(context.resetToEndFirstStep()));
        timeLogger.check("after create batchEffectService");
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] entryOrgNew) {
        return new BatchEffectController(bill, entryOrgNew);
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] entryOrgNew, String openApiFlag) {
        return new BatchEffectController(bill, entryOrgNew, openApiFlag);
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill) {
        // Passes null for the changed-organisation entries; how that is handled is left to
        // BatchEffectService.createBatchEffectService.
        return new BatchEffectController(bill, null);
    }

    public static BatchEffectController createBatchEffectWithMultiCasterController(DynamicObject bill,
                                                                                   DynamicObject[] entryOrgNew,
                                                                                   String openApiFlag,
                                                                                   AsyncEffectingMultiCaster asyncEffectingMultiCaster,
                                                                                   AsyncEffectingContext context) {
        return new BatchEffectController(bill, entryOrgNew, openApiFlag, asyncEffectingMultiCaster, context);
    }

    /**
     * Saves the admin org, then writes the after-values into the entries; unlike the other save
     * paths, it calls neither saveOtherStruct nor saveBillEntry.
     */
    public void saveAdminOrgForEnable() {
        timeLogger.check("before saveAdminOrg");
        batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
        timeLogger.check("before saveBill");
        batchEffectService.setEntryAfterValue();
        timeLogger.check("after saveBill");
    }

    /**
     * Order matters: admin orgs are saved first, then the other structures, then the bill entries.
     */
    public void saveAdminOrgAndBillEntry() {
        timeLogger.check("before saveAdminOrg");
        batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
        timeLogger.check("before saveOtherStruct");
        batchEffectService.saveOtherStruct();
        timeLogger.check("after saveOtherStruct");
        timeLogger.check("before saveBillEntry");
        batchEffectService.saveBillEntry();
        timeLogger.check("after saveBillEntry");
    }

    /**
     * 整体异步化再拆分，这个保存行政组织历史过程
     */
    public void saveAdminOrgAndBillEntryWithMultiCaster() {
        // The second-step start and end events bracket only saveAdminOrgWithMultiCaster; this path
        // skips saveOtherStruct.
        timeLogger.check("before saveAdminOrg");
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveAdminEvent(context.resetToStartSecondStep()));
        batchEffectService.saveAdminOrgWithMultiCaster();
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveAdminEvent(context.resetToEndSecondStep()));
        timeLogger.check("after saveAdminOrg");
        timeLogger.check("before saveBillEntry");
        batchEffectService.saveBillEntry();
        timeLogger.check("after saveBillEntry");
    }

    // 按行政组织变动同步项目团队
    public void synProjectTeam(List<ProjectTeamOrgChangeModel> projectTeamOrgChangeModelList) {
        timeLogger.check("before synProjectTeam");
        // The list this method expects is the kind MethodHelper.convert2ChgPjtOrgModel builds, one
        // model per entry in an organisation-change scene.
        projectTeamService.changeByAdminOrgChangeOrg(projectTeamOrgChangeModelList);
        timeLogger.check("after synProjectTeam");
    }

    public void effectBill() {
        // Runs the same sequence as saveAdminOrgAndBillEntry and then audits the bill, so auditing
        // happens only after the entries are saved; the "after saveBill" mark covers both calls.
        timeLogger.check("before saveAdminOrg");
        batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
        timeLogger.check("before saveOtherStruct");
        batchEffectService.saveOtherStruct();
        timeLogger.check("after saveOtherStruct");
        timeLogger.check("before saveBill");
        batchEffectService.saveBillEntry();
        batchEffectService.auditBill();
        timeLogger.check("after saveBill");
    }

    public void futureEffect() {
        // Saves only the admin org and records no timing checks.
        batchEffectService.saveAdminOrg();
    }

    public long getEventId() {
        return batchEffectService.getEventId();
    }

    public List<DynamicObject> getCompanyChangeOrgList() {
        return batchEffectService.getCompanyChangeOrgList();
    }

    public List<DynamicObject> getEffectCompanyChangeOrgList() {
        // Builds a new list with the effect list's items first and the company change list's items
        // after them; duplicates are kept.
        return Stream.of(
                batchEffectService.getEffectCompanyChangeOrgList(),
                batchEffectService.getCompanyChangeOrgList()
        ).flatMap(Collection::stream).collect(Collectors.toList());
    }

    public void afterEffectBill() {
        // The two sync tasks are only submitted, so this method returns without waiting for them
        // and they may run in either order or at the same time.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synOrgUnit");
            batchEffectService.synOrgUnit();
            timeLogger.check("after synOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synStrategy");
            batchEffectService.synStrategy();
            timeLogger.check("after synStrategy");
        });
        // end() is called right after the tasks are submitted, so the tasks' own checks may be
        // logged after it.
        timeLogger.end();
    }

    public void afterEffectAddDisableBill() {
        // Same pattern as afterEffectBill, for bills that add disabled orgs.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableOrgUnit");
            batchEffectService.synAddDisableOrgUnit();
            timeLogger.check("after synAddDisableOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableStrategy");
            batchEffectService.synAddDisableStrategy();
            timeLogger.check("after synAddDisableStrategy");
        });
        timeLogger.end();
    }

    public void afterEffectChangeDisableBill() {
        // Same pattern, for changes that disable orgs.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synChangeDisableOrgUnit");
            batchEffectService.synChangeDisableOrgUnit();
            timeLogger.check("after synChangeDisableOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableStrategy");
            batchEffectService.synChangeDisableStrategy();
            timeLogger.check("after synAddDisableStrategy");
        });
        timeLogger.end();
    }

    public void afterEffectChangeEnableBill() {
        // Same pattern, for changes that enable orgs.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synChangeEnableOrgUnit");
            batchEffectService.synChangeEnableOrgUnit();
            timeLogger.check("after synChangeEnableOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableStrategy");
            batchEffectService.synChangeEnableStrategy();
            timeLogger.check("after synAddDisableStrategy");
        });
        timeLogger.end();
    }

    /**
     * Set once in a constructor and never reassigned.
     */
    private BatchEffectService batchEffectService;
    /**
     * Each controller takes the singleton project team service when it is built.
     */
    private IProjectTeamService projectTeamService = ProjectTeamServiceImpl.getInstance();

    /**
     * One logger per controller, shared by the constructor, every step and the pool tasks.
     */
    private TimeLogger timeLogger = TimeLogger.create();

    // 异步生效事件广播
    private AsyncEffectingMultiCaster asyncEffectingMultiCaster;
    /**
     * Stays null unless the multicaster constructor is used.
     */
    private AsyncEffectingContext context;
}
