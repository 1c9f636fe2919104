// Stand-in for the host platform: code rules; a number is the rule's prefix plus the next value of its counter, kept in bos_coderule.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    private static final HRBaseServiceHelper RULE_HELPER = new HRBaseServiceHelper("bos_coderule");

    /** one new number per row, in order; empty when the entity has no code rule */
    public static synchronized List<String> getNumbers(String entityNumber, List<DynamicObject> rows) {
        List<String> numbers = new ArrayList<>(rows.size());
        DynamicObject rule = RULE_HELPER.queryOne("prefix,seriallength,currentserial", new QFilter("entitynumber", "=", entityNumber));
        if (rule == null) {
            return numbers;
        }
        long serial = rule.getLong("currentserial");
        for (int i = 0; i < rows.size(); i++) {
            serial++;
            numbers.add(rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("seriallength")) + "d", serial));
        }
        rule.set("currentserial", serial);
        RULE_HELPER.save(rule);
        return numbers;
    }
}
