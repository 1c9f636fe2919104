/*
 * Builds a forest of organisation versions from master, structure and sort-code rows and pushes
 * cascade changes from each parent version down to its children. buildTree groups the rows by org
 * id and makes one DateRangeNode per master row. Each node hangs under every version of its parent
 * org whose date range overlaps its own, or else under a virtual root. traverse then walks the
 * tree breadth-first, narrowing the date window at each level, computing each child's changes
 * against the parent's data and appending them to the child's CascadeBo. getChangedCascadeResult,
 * run after traverse, reads those change lists per node and merges abutting versions of the same
 * model.
 */
package kd.hr.homs.business.service.batcheffect.cascade.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.homs.business.service.batcheffect.MethodHelper;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeBo;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;

public class MultiVersionTree {
    /**
     * Sentinel root with the ALL range and no value. Nodes without an overlapping parent version
     * hang here, and traverse starts from its children.
     */
    private DateRangeNode<CascadeBo> virtualRoot = getVirtualRoot();
    /**
     * Maps an org id to its version nodes, one per master row. Only buildTree fills it, so every
     * other method needs a tree made by buildTree.
     */
    private Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList;

    /**
     * Private, so every instance comes from buildTree with boVsNodeList filled.
     */
    private MultiVersionTree() {
    }

    /**
     * 构建树
     *
     * @param masterList   组织主档
     * @param structList   架构
     * @param sortCodeList 管理域
     */
    public static MultiVersionTree buildTree(List<DynamicObject> masterList, List<DynamicObject> structList, List<DynamicObject> sortCodeList) {

        // Struct and sort-code rows are keyed by adminorg.id, which must carry the same values as
        // the master boid for the lookups below to find them.
        Map<Long, List<DynamicObject>> boVsMaster = masterList.stream().collect(Collectors.groupingBy(master -> master.getLong("boid")));
        Map<Long, List<DynamicObject>> boVsStruct = structList.stream().collect(Collectors.groupingBy(struct -> struct.getLong("adminorg.id")));
        Map<Long, List<DynamicObject>> boVsSortCode = sortCodeList.stream().collect(Collectors.groupingBy(sortCode -> sortCode.getLong("adminorg.id")));

        MultiVersionTree multiVersionTree = new MultiVersionTree();

        // Each master row becomes its own node, so an org with several history versions gets
        // several nodes under one key.
        multiVersionTree.boVsNodeList = masterList.stream()
                .map(MultiVersionTree::createCascadeBo)
                .map(cascadeBo -> createDateRangeNode(boVsStruct.getOrDefault(cascadeBo.getId(), Collections.emptyList()),
                        boVsSortCode.getOrDefault(cascadeBo.getId(), Collections.emptyList()), cascadeBo))
                .collect(Collectors.groupingBy(node -> node.getVal().getId()));

        // When the parent id has no nodes, the virtual root with range LocalDateRange.ALL is the
        // only candidate parent, and the overlap test in the loop decides the attachment.
        List<DateRangeNode<CascadeBo>> defaultParentList = Collections.singletonList(multiVersionTree.virtualRoot);

        // 构建树
        multiVersionTree.boVsNodeList.values()
                .stream()
                .flatMap(Collection::stream)
                .forEach(node -> {
                    List<DateRangeNode<CascadeBo>> parentNodeList = multiVersionTree.boVsNodeList.getOrDefault(node.getVal().getPid(), defaultParentList);
                    AtomicBoolean noRealRoot = new AtomicBoolean(true);
                    // A child is added to every parent version it overlaps. For example, a child
                    // Mar 1–Sep 30 under parent versions Jan 1–Jun 30 and Jul 1–Dec 31 lands in
                    // both child lists, and traverse visits it once per parent.
                    parentNodeList.forEach(parentNode -> {
                        if (parentNode.getDateRange().overlaps(node.getDateRange())) {
                            parentNode.getChildList().add(node);
                            noRealRoot.set(false);
                        }
                    });
                    if (noRealRoot.get()) { // 没有日期重叠的父节点时挂到虚拟根下
                        multiVersionTree.virtualRoot.getChildList().add(node);
                    }

                });

        return multiVersionTree;
    }


    private static DateRangeNode<CascadeBo> getVirtualRoot() {
        DateRangeNode<CascadeBo> virtualRoot = new DateRangeNode<>();

        virtualRoot.setDateRange(LocalDateRange.ALL);
        return virtualRoot;
    }

    /**
     * 创建节点
     */
    private static DateRangeNode<CascadeBo> createDateRangeNode(List<DynamicObject> structDyList,
                                                                List<DynamicObject> sortCodeDyList, CascadeBo cascadeBo) {
        DateRangeNode<CascadeBo> dateRangeNode = new DateRangeNode<>();
        dateRangeNode.setVal(cascadeBo);
        // Set before the filters below, which read the node's range.
        dateRangeNode.setDateRange(cascadeBo.getEffectRange());

        // Keeps only struct rows whose closed bsed–bsled range overlaps this version's range, each
        // converted through its model's dynamicObjectGetter; sort-code rows get the same treatment
        // below.
        cascadeBo.setStructList(structDyList.stream()
                .filter(dy -> LocalDateRange.ofClosed(dy.getDate("bsed"), dy.getDate("bsled")).overlaps(dateRangeNode.getDateRange())).map(structDy -> {
                    StructCascadeModel structCascadeModel = new StructCascadeModel();
                    structCascadeModel.dynamicObjectGetter(structDy);
                    return structCascadeModel;
                }).collect(Collectors.toList()));


        cascadeBo.setSortCodeList(sortCodeDyList.stream()
                .filter(dy -> LocalDateRange.ofClosed(dy.getDate("bsed"), dy.getDate("bsled")).overlaps(dateRangeNode.getDateRange())).map(sortCodeDy -> {
                    SortCodeCascadeModel sortCodeCascadeModel = new SortCodeCascadeModel();
                    sortCodeCascadeModel.dynamicObjectGetter(sortCodeDy);
                    return sortCodeCascadeModel;
                }).collect(Collectors.toList()));


        // 额外字段补充
        cascadeBo.getStructList().forEach(structCascadeModel -> structCascadeModel.setStructNumber(cascadeBo.getStructNumber()));
        cascadeBo.getSortCodeList().forEach(sortCodeCascadeModel -> sortCodeCascadeModel.setIndex(cascadeBo.getIndex()));
        return dateRangeNode;
    }

    /**
     * 创建bo
     */
    private static CascadeBo createCascadeBo(DynamicObject masterDy) {
        CascadeBo cascadeBo = new CascadeBo();
        cascadeBo.setId(masterDy.getLong("boid"));
        cascadeBo.setPid(masterDy.getLong("parentorg.id"));
        cascadeBo.setStructNumber(masterDy.getString("structnumber"));
        cascadeBo.setIndex(masterDy.getInt("index"));
        // This range bounds the node and decides which struct and sort-code rows are picked for
        // it.
        cascadeBo.setEffectRange(MethodHelper.getEffectDateRangeFromHisDy(masterDy));


        MasterCascadeModel masterCascadeModel = new MasterCascadeModel();
        masterCascadeModel.dynamicObjectGetter(masterDy);
        // The master list starts with exactly one model, built from this row.
        cascadeBo.setMasterList(Collections.singletonList(masterCascadeModel));
        return cascadeBo;
    }

    /**
     * 匹配联动数据  计算过程
     */

    public void traverse() {
        // Each queued SearchNode pairs a parent's data, already overlaid with its inherited
        // changes, with that parent's children and the window in which they may be matched.
        Queue<SearchNode> queue = new ArrayDeque<>();
        // 探索逻辑为 parent的生效日期范围会截取child

        virtualRoot.getChildList().stream().map(node -> new SearchNode(node.getVal(), node.getChildList(), node.getDateRange())).forEach(queue::offer);

        while (!queue.isEmpty()) {
            SearchNode parent = queue.poll();
            for (DateRangeNode<CascadeBo> child : parent.childList) {
                if (!child.getDateRange().overlaps(parent.searchDateRange)) { // 根据生效日期判断是否是直接父子关系
                    continue;
                }
                // 子节点的生效日期区间和重叠的日期区间取交集
                // 父节点的联动数据根据重叠的日期范围取交集
                LocalDateRange newSearchDateRange = child.getDateRange().intersection(parent.searchDateRange);
                // Changes are appended to the child's own CascadeBo, while the clone built next
                // carries them, overlaid, as the parent data for the next level.
                List<CascadeModel> changedCascadeModelList = followParent(parent.timedParentData, child.getVal(), newSearchDateRange);

                CascadeBo clone = cloneCascadeBo(child, newSearchDateRange, changedCascadeModelList);

                queue.offer(new SearchNode(clone, child.getChildList(), newSearchDateRange));
            }
        }

    }

    /**
     * 克隆联动基础数据
     *
     * @param child                     当前节点
     * @param newSearchDateRange        新关联日期范围
     * @param changedCascadeModelList   当前节点修改数据列表
     */
    private CascadeBo cloneCascadeBo(DateRangeNode<CascadeBo> child, LocalDateRange newSearchDateRange, List<CascadeModel> changedCascadeModelList) {
        CascadeBo clone = child.getVal().clone();

        // Grouping by runtime class sends each changed model to the list of its own kind. The
        // unchecked casts below rely on that.
        Map<? extends Class<?>, List<CascadeModel>> clzVsChangedCascadeModelList = changedCascadeModelList.stream().collect(Collectors.groupingBy(Object::getClass));


        List<MasterCascadeModel> masterCascadeModelList = (List<MasterCascadeModel>) this.overlapVersion(
                clone.getMasterList(),
                clzVsChangedCascadeModelList.getOrDefault(MasterCascadeModel.class, Collections.emptyList()),
                newSearchDateRange);
        clone.setMasterList(masterCascadeModelList);

        List<SortCodeCascadeModel> sortCodeCascadeModelList = (List<SortCodeCascadeModel>) this.overlapVersion(
                clone.getSortCodeList(),
                clzVsChangedCascadeModelList.getOrDefault(SortCodeCascadeModel.class, Collections.emptyList()),
                newSearchDateRange);
        clone.setSortCodeList(sortCodeCascadeModelList);

        List<StructCascadeModel> structCascadeModelList = (List<StructCascadeModel>) this.overlapVersion(
                clone.getStructList(),
                clzVsChangedCascadeModelList.getOrDefault(StructCascadeModel.class, Collections.emptyList()),
                newSearchDateRange);
        clone.setStructList(structCascadeModelList);

        return clone;
    }

    /**
     * 版本叠加
     * 保留原来版本（减去重合部分）和新版本
     *
     * @param oldVersionList 旧版本
     * @param newVersionList 新版本
     * @param newEffectRange 新版本生效日期区间
     */
    private List<? extends CascadeModel> overlapVersion(List<? extends CascadeModel> oldVersionList, List<? extends CascadeModel> newVersionList, LocalDateRange newEffectRange) {

        // Keeps the models that overlap the given range and narrows a copy of each kept model to
        // the intersection, so the models in the input list stay whole for the next range.
        BiFunction<List<? extends CascadeModel>, LocalDateRange, List<? extends CascadeModel>>
                findAndSetEffectRangeCascadeModelByDateRange = (cascadeModelList, effectRange) -> cascadeModelList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(effectRange))
                        .map(CascadeModel::clone)
                        .peek(cascadeModel -> cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(effectRange)))
                        .collect(Collectors.toList());


        // With no new versions, old models are only clipped to the window. For example, an old Jan
        // 1–Dec 31 model in window Mar 1–Sep 30 comes back as Mar 1–Sep 30, and models outside the
        // window are dropped.
        if (CollectionUtils.isEmpty(newVersionList)) {
            // 新增生效日期直接修改已找到、已修改的子集
            return findAndSetEffectRangeCascadeModelByDateRange.apply(oldVersionList, newEffectRange);
        }

        List<LocalDateRange> newEffectRangeList = newVersionList.stream().map(CascadeModel::getEffectRange).collect(Collectors.toList());
        // oldVersionList must not be empty here, because get() on the reduced Optional throws
        // NoSuchElementException.
        LocalDateRange oldEffectRange = oldVersionList.stream().map(CascadeModel::getEffectRange).reduce(LocalDateRange::span).get();

        // Example: an old span Jan 1–Dec 31 minus a new version Apr 1–Jun 30 would leave Jan 1–Mar
        // 31 and Jul 1–Dec 31, and each piece then picks up the old models it overlaps, clipped to
        // it.
        List<LocalDateRange> restOldEffectRangeList = oldEffectRange.subtract(newEffectRangeList);

        List<? extends CascadeModel> restOldVersionList = restOldEffectRangeList
                .stream()
                .map(restOldEffectRange -> findAndSetEffectRangeCascadeModelByDateRange.apply(oldVersionList, restOldEffectRange))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Returns the clipped leftovers first, then the new versions as given, with no sort by
        // date.
        return Stream.of(restOldVersionList, newVersionList).flatMap(Collection::stream).collect(Collectors.toList());

    }

    /**
     * 获取修改后的联动基础数据
     */
    private List<CascadeModel> getChangedCascadeModelList(LocalDateRange searchDateRange, List<? extends CascadeModel> parentDataList, List<? extends CascadeModel> childDataList) {
        // Both sides are limited to the search window, then every overlapping parent–child pair is
        // matched. One child model can therefore yield one change per parent version it meets.
        List<CascadeModel> checkedParentList = parentDataList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(searchDateRange)).collect(Collectors.toList());
        List<CascadeModel> checkedChildList = childDataList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(searchDateRange)).collect(Collectors.toList());

        return checkedParentList.stream().map(parentModel -> checkedChildList.stream()
                        // 只有生效时间区间和parent存在交集 才去匹配规则(为下面的在生效时间去相交数据做准备)
                        .filter(childModel -> childModel.getEffectRange().overlaps(parentModel.getEffectRange()))
                        .map(childModel -> {
                            // getCascadeModel decides the change for this pair, and anything other
                            // than the EMPTY sentinel counts as a change.
                            CascadeModel cascadeModel = childModel.getCascadeModel(parentModel);

                            // EMPTY is left alone because it has no range to intersect and must
                            // stay the same instance for isChanged to drop it.
                            if (!CascadeModel.EMPTY.equals(cascadeModel)) {
                                // 与要求修改的上下文日期区间取交集
                                cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(searchDateRange));
                            }
                            return cascadeModel;
                        })
                        .filter(CascadeModel::isChanged)
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * 计算联动数据
     *
     * @param parentCascadeBo 父节点联动基础数据
     * @param childCascadeBo 子节点联动基础数据
     * @param searchDateRange 节点上下文日期范围
     */
    private List<CascadeModel> followParent(CascadeBo parentCascadeBo, CascadeBo childCascadeBo,        LocalDateRange searchDateRange) {
        // Each parent list is matched only against the child list of the same kind: master,
        // structure or sort code.
        List<CascadeModel> masterChangedCascadeModelList = getChangedCascadeModelList(searchDateRange, parentCascadeBo.getMasterList(), childCascadeBo.getMasterList());
        List<CascadeModel> structChangedCascadeModelList = getChangedCascadeModelList(searchDateRange, parentCascadeBo.getStructList(), childCascadeBo.getStructList());
        List<CascadeModel> sortCodeChangedCascadeModelList = getChangedCascadeModelList(searchDateRange, parentCascadeBo.getSortCodeList(), childCascadeBo.getSortCodeList());
        ArrayList<CascadeModel> result = new ArrayList<>(masterChangedCascadeModelList);
        result.addAll(structChangedCascadeModelList);
        result.addAll(sortCodeChangedCascadeModelList);
        // Appended, not replaced, so a child reached through several parent versions collects the
        // changes from each visit.
        childCascadeBo.getChangedList().addAll(result);
        return result;
    }

    public Map<Long, List<DateRangeNode<CascadeBo>>> getBoVsNodeList() {
        return boVsNodeList;
    }

    public List<CascadeResult> getChangedCascadeResult() {
        // Builds one result per node, that is per org version, carrying the changes traverse
        // appended. Called before traverse, it finds no traversal changes.
        List<CascadeResult> cascadeResultList = boVsNodeList.values()
                .stream().flatMap(Collection::stream).map(DateRangeNode::getVal)
                .map(cascadeBo -> {
                    CascadeResult cascadeResult = new CascadeResult();
                    cascadeResult.setChangedCascadeModelList(cascadeBo.getChangedList());
                    cascadeResult.setId(cascadeBo.getId());
                    cascadeResult.setEffectRange(cascadeBo.getEffectRange());
                    return cascadeResult;
                }).collect(Collectors.toList());

        // Merges in place, replacing each result's change list.
        combineVersion(cascadeResultList);
        return cascadeResultList;
    }

    /**
     * 合并版本
     */
    private void combineVersion(List<CascadeResult> cascadeResultList) {
        cascadeResultList.forEach(cascadeResult -> {
            List<CascadeModel> changedCascadeModelList = cascadeResult.getChangedCascadeModelList();
            // Merging happens only within one runtime class. The order of the groups in the new
            // list is unspecified, because groupingBy gives no ordering.
            Map<? extends Class<?>, List<CascadeModel>> classVsModelList = changedCascadeModelList.stream()
                    .collect(Collectors.groupingBy(Object::getClass));

            List<CascadeModel> newList = classVsModelList.values().stream()
                    .map(this::combineVersion4SpecifyModel)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

            cascadeResult.setChangedCascadeModelList(newList);
        });
    }

    /**
     * 合并版本 针对指定模型
     */
    private List<CascadeModel> combineVersion4SpecifyModel(List<CascadeModel> changedCascadeModelList) {
        // Zero or one model needs no merging, and the same list is returned.
        if (changedCascadeModelList.size() <= 1) {
            return changedCascadeModelList;
        }
        // 按起始时间排序
        changedCascadeModelList.sort(CascadeModel.getDateRangeComparator());
        List<CascadeModel> newList = new ArrayList<>();
        newList.add(changedCascadeModelList.get(0));
        for (int i = 1; i < changedCascadeModelList.size(); i++) {
            // 取上一个版本
            CascadeModel before = newList.get(newList.size() - 1);
            CascadeModel after = changedCascadeModelList.get(i);
            // Only the last kept model is compared, so merging chains. With the same vid, Mar
            // 1–Mar 31, Apr 1–Apr 30 and May 1–May 31 collapse into one model when each pair
            // abuts, while a gap or a different vid starts a new entry.
            if (before.canCombine(after)) {
                // 相互紧挨在一起
                before.setEffectRange(before.getEffectRange().union(after.getEffectRange()));
            } else {
                newList.add(after);
            }
        }
        return newList;
    }

    /**
     * Work item of traverse: the parent's time-sliced data, the parent's children and the window
     * they are matched in.
     */
    private static class SearchNode {
        private CascadeBo timedParentData; // 父节点数据
        private List<DateRangeNode<CascadeBo>> childList; // 孩子节点
        private LocalDateRange searchDateRange; // 上下文日期查询条件

        public SearchNode(CascadeBo timedParentData, List<DateRangeNode<CascadeBo>> childList, LocalDateRange searchDateRange) {
            this.timedParentData = timedParentData; // 父节点
            this.childList = childList;
            this.searchDateRange = searchDateRange;
        }
    }

}
