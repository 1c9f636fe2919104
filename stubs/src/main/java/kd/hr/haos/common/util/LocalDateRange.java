// Stand-in for the host platform: an immutable closed range of days, each bound keeping an optional time of day.
package kd.hr.haos.common.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;

public final class LocalDateRange {

    /** unbounded range */
    public static final LocalDateRange ALL = new LocalDateRange(LocalDate.MIN, null, LocalDate.MAX, null);

    private final LocalDate start;

    private final LocalTime startTime;

    /** inclusive end; start - 1 day for an empty range */
    private final LocalDate endInclusive;

    private final LocalTime endTime;

    private LocalDateRange(LocalDate start, LocalTime startTime, LocalDate endInclusive, LocalTime endTime) {
        this.start = start;
        this.startTime = startTime;
        this.endInclusive = endInclusive;
        this.endTime = endTime;
    }

    /**
     * Days of the two dates in the system zone, both included; a null end is the open end (2999-12-31).
     */
    public static LocalDateRange ofClosed(Date startInclusive, Date endInclusive) {
        Date end = endInclusive == null ? HisEffDateCommonService.getInstance().getDate2999(null) : endInclusive;
        ZonedDateTime startZoned = ZonedDateTime.ofInstant(startInclusive.toInstant(), zone());
        ZonedDateTime endZoned = ZonedDateTime.ofInstant(end.toInstant(), zone());
        LocalDate startDay = startZoned.toLocalDate();
        LocalDate endDay = endZoned.toLocalDate();
        if (endDay.isBefore(startDay.minusDays(1))) {
            throw new DateTimeException("end date must not be before start date: " + startDay + " - " + endDay);
        }
        return new LocalDateRange(startDay, timeOf(startZoned), endDay, timeOf(endZoned));
    }

    private static ZoneId zone() {
        return KDDateUtils.getSysTimeZone().toZoneId();
    }

    private static LocalTime timeOf(ZonedDateTime dateTime) {
        LocalTime time = dateTime.toLocalTime();
        return LocalTime.MIDNIGHT.equals(time) ? null : time;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEndInclusive() {
        return endInclusive;
    }

    /** time of the start bound; null means midnight */
    public LocalTime getStartTime() {
        return startTime;
    }

    /** time of the end bound; null means midnight */
    public LocalTime getEndTime() {
        return endTime;
    }

    /** share at least one day (or equal) */
    public boolean overlaps(LocalDateRange other) {
        return equals(other) || (!start.isAfter(other.endInclusive) && !other.start.isAfter(endInclusive));
    }

    /** touch without gap or overlap */
    public boolean abuts(LocalDateRange other) {
        return isDayAfter(other.start, endInclusive) ^ isDayAfter(start, other.endInclusive);
    }

    private static boolean isDayAfter(LocalDate day, LocalDate before) {
        return !before.equals(LocalDate.MAX) && day.equals(before.plusDays(1));
    }

    private boolean isConnected(LocalDateRange other) {
        return overlaps(other) || abuts(other);
    }

    public LocalDateRange intersection(LocalDateRange other) {
        if (!isConnected(other)) {
            throw new DateTimeException("ranges do not connect: " + this + " and " + other);
        }
        LocalDateRange startFrom = other.start.isAfter(start) ? other : this;
        LocalDateRange endFrom = other.endInclusive.isBefore(endInclusive) ? other : this;
        return new LocalDateRange(startFrom.start, startFrom.startTime, endFrom.endInclusive, endFrom.endTime);
    }

    public LocalDateRange union(LocalDateRange other) {
        if (!isConnected(other)) {
            throw new DateTimeException("ranges do not connect: " + this + " and " + other);
        }
        return span(other);
    }

    /** smallest range covering both */
    public LocalDateRange span(LocalDateRange other) {
        LocalDateRange startFrom = other.start.isBefore(start) ? other : this;
        LocalDateRange endFrom = other.endInclusive.isAfter(endInclusive) ? other : this;
        return new LocalDateRange(startFrom.start, startFrom.startTime, endFrom.endInclusive, endFrom.endTime);
    }

    /**
     * The parts of this range that none of the others cover, in ascending order; cut bounds carry no time.
     */
    public List<LocalDateRange> subtract(List<LocalDateRange> others) {
        List<LocalDateRange> sorted = others.stream()
                .filter(this::overlaps)
                .sorted(Comparator.comparing(LocalDateRange::getStart))
                .collect(Collectors.toList());
        List<LocalDateRange> result = new ArrayList<>();
        LocalDate cursor = start;
        LocalTime cursorTime = startTime;
        for (LocalDateRange other : sorted) {
            if (other.start.isAfter(cursor)) {
                result.add(new LocalDateRange(cursor, cursorTime, other.start.minusDays(1), null));
            }
            if (!other.endInclusive.isBefore(cursor)) {
                if (!other.endInclusive.isBefore(endInclusive)) {
                    return result;
                }
                cursor = other.endInclusive.plusDays(1);
                cursorTime = null;
            }
        }
        result.add(new LocalDateRange(cursor, cursorTime, endInclusive, endTime));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalDateRange)) {
            return false;
        }
        LocalDateRange that = (LocalDateRange) o;
        return start.equals(that.start) && endInclusive.equals(that.endInclusive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, endInclusive);
    }

    @Override
    public String toString() {
        return start + "~" + endInclusive;
    }
}
