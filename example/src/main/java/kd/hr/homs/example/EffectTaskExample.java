/*
 * The start: plays the host's part. It seeds the stand-in database from example/data/seed.json
 * (a company with two departments, the orgFutureEffectEnable setting and one approved batch bill
 * due today that adds a department and renames another; ${today} and ${yesterday} stand for those
 * days), runs the scheduled effect task as the scheduler would, and prints every organisation's
 * versions.
 */
package kd.hr.homs.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.task.EffectAdminOrgTask;

public class EffectTaskExample {

    /**
     * Helper for the admin org master entity; main uses it both for each org's current-version row
     * and for that org's dated versions.
     */
    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The order of steps matters: the task reads the rows seed writes, and the listing reads what
     * the task wrote. An argument may name a different seed file.
     */
    public static void main(String[] args) throws IOException {
        seed(Paths.get(args.length > 0 ? args[0] : "example/data/seed.json"));

        // Calls the task as a scheduled run would, with the thread's request context and an empty
        // parameter map.
        new EffectAdminOrgTask().execute(RequestContext.get(), new HashMap<>());

        // The current-version rows give one header line per org, ordered by number.
        DynamicObject[] orgs = ADMIN_ORG_HELPER.query("boid,number,name", new QFilter[]{new QFilter("iscurrentversion", "=", "1")}, "number asc");
        for (DynamicObject org : orgs) {
            System.out.printf("%s %s%n", org.getString("number"), org.getString("name"));
            // An org's dated versions are its non-current rows with the same boid. This query has
            // no order, so the next line sorts them.
            DynamicObject[] versions = ADMIN_ORG_HELPER.query("name,parentorg,bsed,bsled,datastatus", new QFilter[]{
                    new QFilter("boid", "=", org.getLong("boid")), new QFilter("iscurrentversion", "=", "0")});
            // Sorting by start date prints each chain oldest first.
            Arrays.sort(versions, Comparator.comparing(version -> version.getDate("bsed")));
            for (DynamicObject version : versions) {
                // A version without a parent org prints "-" in place of the parent's name.
                DynamicObject parent = version.getDynamicObject("parentorg");
                System.out.printf("    %s, parent %s, %s .. %s, datastatus %s%n", version.getString("name"),
                        parent == null ? "-" : parent.getString("name"), FORMAT.format(version.getDate("bsed")),
                        FORMAT.format(version.getDate("bsled")), version.getString("datastatus"));
            }
        }
    }

    /**
     * 按数据文件写入替身数据库：实体编码 - 行；${today}、${yesterday} 换成当天、前一天
     */
    public static void seed(Path file) throws IOException {
        // Today is taken in the platform's system time zone, not the JVM default.
        LocalDate today = LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId());
        // The placeholders are replaced in the raw text before parsing, so they can stand in any
        // value. LocalDate.toString gives yyyy-MM-dd, and ${yesterday} becomes the day before
        // today in that form.
        String data = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("${today}", today.toString())
                .replace("${yesterday}", today.minusDays(1).toString());
        // The top-level object maps each entity number to an array of rows.
        JSONObject entities = JSON.parseObject(data);
        for (String entity : entities.keySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            for (Object item : entities.getJSONArray(entity)) {
                // Each row starts as an empty object of its entity, and every JSON key is set as
                // the property of the same name with its parsed value. A key must therefore name a
                // property of that entity.
                DynamicObject row = helper.generateEmptyDynamicObject();
                ((JSONObject) item).forEach(row::set);
                // Rows are saved one at a time, in array order.
                helper.save(row);
            }
        }
    }
}
