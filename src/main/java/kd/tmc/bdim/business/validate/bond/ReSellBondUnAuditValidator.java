/*
 * Blocks unauditing a resold bond bill when a related bond bill records an operation after this
 * bill's business date. For each bill whose resellbond flag is set, BondHelper fetches the related
 * bond bills with their last repay, exercise, interest-payment and settlement dates. If any of
 * these dates is after the business date, an error naming the bill number is added. As a result,
 * related bills must be unaudited latest first.
 */
package kd.tmc.bdim.business.validate.bond;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bdim.common.helper.BondHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 转售债券反审核校验器
 */
public class ReSellBondUnAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("bizdate");
		selector.add("billno");
		selector.add("initbondnof7");
		selector.add("resellbond");
		selector.add("lastpowerdate");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) {
		// 单据必须为转售债券，否则跳过
		List<ExtendedDataEntity> extendedDataEntitys = Arrays.stream(dataEntity).filter(o -> o.getDataEntity().getBoolean("resellbond")).collect(Collectors.toList());
		if(EmptyUtil.isEmpty(extendedDataEntitys)){
			return;
		}
		for(ExtendedDataEntity extendedDataEntity:extendedDataEntitys){
			DynamicObject resellBill = extendedDataEntity.getDataEntity();
			// 需要确保此转售单据审核后不再有其他操作：1、同一债券有后续行权操作；2、同一债券最后还款/付息日期晚于当前单据；3同一债券最后结息日期晚于当前单据。
			Date bizDate = resellBill.getDate("bizdate");
			String billNo = resellBill.getString("billno");
			// 获取该转售单据相关的原债权单据
			DynamicObjectCollection bondBills = BondHelper.getAllBondBillsByResellBills(Collections.singletonList(resellBill),
					"id,lastrepaydate,lastpowerdate,lastpayinstdate,endinstdate", false, null);
			// The comparison is strict: a date equal to the business date does not block, and
			// missing dates are ignored. Example: with the business date on day 10, a last
			// interest payment on day 11 blocks, while one on day 10 does not.
			boolean isExisAfterOp = bondBills.stream().anyMatch(o ->
					(EmptyUtil.isNoEmpty(o.getDate("lastpowerdate")) && o.getDate("lastpowerdate").after(bizDate))  // 存在晚于该单据的其他行权操作
							|| (EmptyUtil.isNoEmpty(o.getDate("lastrepaydate")) && o.getDate("lastrepaydate").after(bizDate))
							|| (EmptyUtil.isNoEmpty(o.getDate("lastpayinstdate")) && o.getDate("lastpayinstdate").after(bizDate))
							|| (EmptyUtil.isNoEmpty(o.getDate("endinstdate")) && o.getDate("endinstdate").after(bizDate)));
			if(isExisAfterOp){
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据%s所关联的原债权发行及转售发行单据，存在转售日期之后的其他行权或还款付息操作，必须按倒序顺序依次反审核。", "ReSellBondUnAuditValidator_01", "tmc-bdim-business", billNo));
			}
		}
	}

}
