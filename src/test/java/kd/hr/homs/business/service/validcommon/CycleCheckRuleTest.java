/*
 * Exercises the static helpers in OrgBatchBillCheckHelper directly, with hand-built edge beans and
 * no stored data. Each edge is an org, its parent and a day span, and byOrg groups edges by org id
 * into the map the cycle search walks. The boolean argument decides whether spans must overlap for
 * two edges to chain. For structure edges, the project id must also match.
 */
package kd.hr.homs.business.service.validcommon;

import static kd.hr.homs.test.TestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;

/**
 * The rules the affiliation and structure checks rest on: a cycle search that follows only edges whose
 * validity overlaps, and the overlap of two closed day spans.
 */
class CycleCheckRuleTest {

    @Test
    void cycleIsFoundOnlyAlongEdgesWhoseSpansOverlap() {
        CycleOrgBean aToB = edge(1L, 2L, "2020-01-01", "2020-12-31");
        // B→A lies in 2021 and A→B in 2020, so with the flag true the spans never overlap and no
        // cycle is found.
        assertNull(OrgBatchBillCheckHelper.containsCycle(aToB, byOrg(edge(2L, 1L, "2021-01-01", "2021-12-31")), true));
        // The same pair with the flag false gives a path, so the date comparison depends on that
        // argument.
        assertNotNull(OrgBatchBillCheckHelper.containsCycle(aToB, byOrg(edge(2L, 1L, "2021-01-01", "2021-12-31")), false));
        // An org that is its own parent is a cycle by itself, even with an empty map, and the path
        // holds one edge.
        assertEquals(1, OrgBatchBillCheckHelper.containsCycle(edge(1L, 1L, "2020-01-01", "2020-12-31"), byOrg(), true).size());

        // A→B→C→A: the path comes back with the edge before the closing one on top
        CycleOrgBean bToC = edge(2L, 3L, "2020-01-01", "2020-12-31");
        // C→A starts in June and still overlaps A→B and B→C, which run all of 2020, so the loop
        // closes.
        CycleOrgBean cToA = edge(3L, 1L, "2020-06-01", "2020-12-31");
        Deque<CycleOrgBean> path = OrgBatchBillCheckHelper.containsCycle(aToB, byOrg(bToC, cToA), true);
        // The closing edge cToA is not in the path; only the edges walked before it are.
        assertEquals(Arrays.asList(bToC, aToB), Arrays.asList(path.toArray()));

        // Structure edges share the same open span, so only the project id (10 or 20) decides the
        // outcome.
        StructCycleOrgBean structAToB = structEdge(1L, 2L, 10L);
        Map<Long, List<StructCycleOrgBean>> otherProject = Arrays.asList(structEdge(2L, 1L, 20L)).stream()
            .collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId));
        // B→A belongs to project 20 while A→B belongs to project 10, so they do not form a loop.
        assertNull(OrgBatchBillCheckHelper.containsStructCycle(structAToB, otherProject, true));
        Map<Long, List<StructCycleOrgBean>> sameProject = Arrays.asList(structEdge(2L, 1L, 10L)).stream()
            .collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId));
        assertNotNull(OrgBatchBillCheckHelper.containsStructCycle(structAToB, sameProject, true));
    }

    @Test
    void spansOverlapWhenTheyShareADay() {
        CycleOrgBean span = edge(1L, 2L, "2020-01-10", "2020-01-20");
        // Both ends count: a span starting on 2020-01-20 shares that last day with the base span.
        assertTrue(OrgBatchBillCheckHelper.isTimeOverlap(true, span, edge(2L, 3L, "2020-01-20", "2020-02-20")));
        assertTrue(OrgBatchBillCheckHelper.isTimeOverlap(true, span, edge(2L, 3L, "2019-12-01", "2020-01-10")));
        // A span wholly inside the base span also overlaps.
        assertTrue(OrgBatchBillCheckHelper.isTimeOverlap(true, span, edge(2L, 3L, "2020-01-12", "2020-01-15")));
        // Starting one day after the base span ends, on the 21st, leaves no shared day.
        assertFalse(OrgBatchBillCheckHelper.isTimeOverlap(true, span, edge(2L, 3L, "2020-01-21", "2020-02-20")));
        assertFalse(OrgBatchBillCheckHelper.isTimeOverlap(true, span, edge(2L, 3L, "2019-12-01", "2020-01-09")));
    }

    private static CycleOrgBean edge(long org, long parent, String bsed, String bsled) {
        CycleOrgBean edge = new CycleOrgBean(org, parent);
        edge.setBsed(day(bsed));
        edge.setBsled(day(bsled));
        return edge;
    }

    /**
     * The fourth constructor argument is passed as null, and the span is fixed from 2020 to 2999.
     */
    private static StructCycleOrgBean structEdge(long org, long parent, long project) {
        StructCycleOrgBean edge = new StructCycleOrgBean(org, parent, project, null);
        edge.setBsed(day("2020-01-01"));
        edge.setBsled(day("2999-12-31"));
        return edge;
    }

    private static Map<Long, List<CycleOrgBean>> byOrg(CycleOrgBean... edges) {
        return Arrays.stream(edges).collect(Collectors.groupingBy(CycleOrgBean::getOrgId));
    }
}
