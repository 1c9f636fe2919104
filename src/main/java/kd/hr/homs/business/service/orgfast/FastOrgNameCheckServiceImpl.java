/*
 * Checks each language value of an organization's name before the change is accepted. A name fails
 * if it duplicates an existing active sibling under the same parent as of the effective date,
 * duplicates a child name in an in-progress bill under that parent, or contains a configured
 * separator. Existing siblings and bill entries are fetched once, grouped by language, and then
 * looked up for each language value of the name. An entry with no parent organization returns no
 * messages.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 名称校验
 * 分别为 同级组织重名校验、在途单据重名校验、行政组织特殊分隔符校验
 */
public class FastOrgNameCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * patternUtil decides whether a name contains a forbidden separator, and nameSeparatorTipsUtil
     * supplies the separator list quoted in that message.
     */
    private PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {

        List<CalibratorBean> result = Lists.newArrayListWithCapacity(8);
        Long orgId = targetObject.getLong("adminorg.id");
        Long orgBoId = targetObject.getLong("adminorg.boid");
        DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
        if (parentOrg == null) {
            return result;
        }
        Long parentOrgId = parentOrg.getLong("id");
        Long parentBoId = parentOrg.getLong("boid");
        String parentOrgName = parentOrg.getString("name");
        Date effectDate = targetObject.getDate("effdt");
        // 根据父级的bo_id查询 当父级修改下级组织重名时需要的数据
        List<OrgBatchCheckDto> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgLocaleNames(Sets.newHashSet(parentBoId), effectDate, true);
        // Existing children of the parent, grouped by language; rows without a language are
        // dropped, and so is this organization's own boId, so its current name never counts as a
        // clash.
        Map<String, List<OrgBatchCheckDto>> adminGroupMap = adminOrgList.stream().filter(dto -> !Objects.isNull(dto.getLocaleId())).filter(dto -> !dto.getOrgBoId().equals(orgBoId)).collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));
        // 根据父级orgId查询 当父级修改下级组织重名时-单据的下级组织的数据
        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(Sets.newHashSet(parentOrgId));
        // Children of the parent found in bills, grouped the same way but filtered on orgId rather
        // than boId.
        Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream().filter(dto -> !Objects.isNull(dto.getLocaleId())).filter(dto -> !dto.getOrgId().equals(orgId)).collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));
        // 校验组织多语言名称
        ILocaleString orgNameLocale = targetObject.getLocaleString("name");
        // Each language is checked on its own, so one name can add messages for several languages.
        orgNameLocale.forEach((code, nameVal) -> {
            // The GLang entry and empty values are skipped.
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }
            // 与当前组织同级别的已存在组织重名
            List<OrgBatchCheckDto> adminDtoList = adminGroupMap.getOrDefault(code, new ArrayList<>(48));
            for (OrgBatchCheckDto dto : adminDtoList) {
                // Only existing organizations with data status "1" count as duplicates.
                if (HRStringUtils.equals(nameVal, dto.getName()) && "1".equals(dto.getDataStatus())) {
                    String checkDateStr = DateUtils.formatDate(effectDate);
                    result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_1",
                            ResManager.loadKDString("%1$s起，行政组织“%2$s”下已存在%3$s名称为“%4$s”的行政组织，请修改。",
                                    "FastOrgNameCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{checkDateStr, parentOrgName, MultiLangEnum.getName(code), nameVal}));
                    // Stops after the first clash, giving at most one existing-sibling message per
                    // language.
                    break;
                }
            }
            // 与在途单据中的下级组织重名
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code, new ArrayList<>(48));
            // Unlike the check on existing siblings, every matching bill entry adds a message, so
            // the same name in three bills yields three messages; rows without a bill number are
            // ignored.
            billDtoList.forEach(dto -> {
                if (HRStringUtils.isEmpty(dto.getBillNo())) {
                    return;
                }
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_2",
                            ResManager.loadKDString("在途单据（编号：%1$s）中“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。",
                                    "FastOrgNameCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                            new Object[]{dto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal}));

                }
            });
            // 校验分隔符
            if (patternUtil.validName4Config(nameVal)) {
                // This is reported when validName4Config returns true for the value, and it is
                // checked independently of the duplicate checks above.
                result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_3",
                                ResManager.loadKDString("行政组织“%1$s”名称不允许有特殊的分隔符（%2$s），请修改。",
                                        "FastOrgNameCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                                new Object[]{MultiLangEnum.getName(code), nameSeparatorTipsUtil.getAllSeparator()}));
            }
        });

        // The result may mix messages from every language and all three checks.
        return result;

    }


}
