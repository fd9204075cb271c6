/*
 * Checks resold bond bills on submit and audit, skipping bills whose resellbond flag is off. Each
 * remaining bill gets an error for pending downstream bills reported by BondHelper, for a start
 * date before the business date, and for any message from BondHelper's amount check. All three
 * checks run, so one bill can get up to three errors.
 */
package kd.tmc.bdim.business.validate.bond;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bdim.common.helper.BondHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 转售债券（提交/审核）校验器
 */
public class ReSellBondSubmitAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("resellbond");
		selector.add("initbondnof7");
		selector.add("loancontractbill");
		selector.add("bizdate");
		selector.add("startintdate");
		selector.add("drawamount");
		selector.add("closeamt");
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
			// 已经存在的在途下游交易单据校验
			String onWayInfo = BondHelper.checkOnWayDownBillByReSellBill(resellBill);
			if(EmptyUtil.isNoEmpty(onWayInfo)){
				this.addErrorMessage(extendedDataEntity, onWayInfo);
			}
			Date startIntDate = resellBill.getDate("startintdate");
			Date bizdate = resellBill.getDate("bizdate");
			// A start date equal to the business date passes; only a strictly earlier start date
			// fails.
			if(startIntDate.before(bizdate)){
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("“起息日期”需要晚于或等于“发行/转售日期”。", "ReSellBondSubmitValidator_01", "tmc-bdim-business"));
			}
			String lastAmtInfo = BondHelper.checkLastAmtValidateInfo(resellBill);
			if(EmptyUtil.isNoEmpty(lastAmtInfo)){
				this.addErrorMessage(extendedDataEntity, lastAmtInfo);
			}
		}
	}


}
