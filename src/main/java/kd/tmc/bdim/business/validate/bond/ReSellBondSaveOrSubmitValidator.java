/*
 * Checks resold bond bills on save or submit and ignores any bill whose resellbond flag is off.
 * The original bond bills linked to all remaining bills are fetched once through BondHelper and
 * indexed by id. Each bill then goes through three checks in order: the original-number field is
 * set, its business date fits the original bond's operation dates, and its amounts fit the
 * available amount. The first failing check adds one error and skips the rest for that bill, so a
 * bill reports at most one message.
 */
package kd.tmc.bdim.business.validate.bond;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bdim.common.helper.BondHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 转售债券（保存/（提交））校验器
 */
public class ReSellBondSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds the fields that validate and its helper checks read from each bill.
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("resellbond");
		selector.add("initbondnof7");
		selector.add("loancontractbill");
		selector.add("bizdate");
		selector.add("drawamount");
		selector.add("notdrawamount");
		selector.add("closeamt");
		selector.add("lastpowerdate");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) {
		// 单据必须为转售债券，否则跳过
		List<ExtendedDataEntity> extendedDataEntitys = Arrays.stream(dataEntitys).filter(o -> o.getDataEntity().getBoolean("resellbond")).collect(Collectors.toList());
		if(EmptyUtil.isEmpty(extendedDataEntitys)){
			return;
		}
		// 原发行债券考虑多次转售，这里考虑最极端情况，获取所有债权发行单
		DynamicObjectCollection bondBillsByResells = BondHelper.getAllBondBillsByResellBills(
				extendedDataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()),
				"id,billno,lastrepaydate,lastpowerdate,lastpayinstdate,endinstdate",false,null);
		// If the fetched rows contain the same id twice, the merge function keeps the first, so
		// toMap does not throw on duplicates.
		Map<Long, DynamicObject> idBondBillMap = bondBillsByResells.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
		for(ExtendedDataEntity extendedDataEntity:extendedDataEntitys){
			DynamicObject resellBill = extendedDataEntity.getDataEntity();
			// Order matters: bizdateValidate reads initbondnof7_id, so the check that the original
			// number is non-empty runs first.
			if(!bizInfoValidate(extendedDataEntity, resellBill)){
				continue;
			}
			if(!bizdateValidate(idBondBillMap, extendedDataEntity, resellBill)){
				continue;
			}
			if(!amtInfoValidate(extendedDataEntity, resellBill)){
				continue;
			}
		}
	}

	// 金额信息校验：发行/转售金额与注销金额之和不得超过本次可发行/转售金额
	private boolean amtInfoValidate(ExtendedDataEntity extendedDataEntity, DynamicObject resellBill) {
		// Example: a drawamount of 60 plus a closeamt of 50 gives 110, which is above a
		// notdrawamount of 100, so the bill fails. A sum of exactly 100 passes.
		if(resellBill.getBigDecimal("drawamount").add(resellBill.getBigDecimal("closeamt"))
				.compareTo(resellBill.getBigDecimal("notdrawamount")) > 0) {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("发行/转售金额和注销金额之和应小于或等于“本次可发行/转售金额”，请确认。", "ReSellBondSaveOrSubmitValidator_01", "tmc-bdim-business"));
			return false;
		}
		return true;
	}

	// 业务信息校验：原发行编号不为空
	private boolean bizInfoValidate(ExtendedDataEntity extendedDataEntity, DynamicObject resellBill) {
		if(EmptyUtil.isEmpty(resellBill.get("initbondnof7"))){
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("转售发行为“是”时，单据的“原发行编号”不能为空。", "ReSellBondSaveOrSubmitValidator_02", "tmc-bdim-business"));
			return false;
		}
		return true;
	}

	// 关联单据的特定日期的校验
	private boolean bizdateValidate(Map<Long, DynamicObject> idBondBillMap, ExtendedDataEntity extendedDataEntity, DynamicObject resellBill){
		// 转售单据的业务日期
		Date bizDate = resellBill.getDate("bizdate");
		// A bill whose original bond is not among the fetched rows passes this check with no
		// error.
		DynamicObject bondBill = idBondBillMap.get(resellBill.getLong("initbondnof7_id"));
		if(EmptyUtil.isNoEmpty(bondBill)) {
			String billno = bondBill.getString("billno");
			//	需要2类校验
			//	第一类是不允许早于债权的操作，业务日期不能小于债权的几种操作日期:"上次行权/还款日期"、"同一债券最新还款/行权日期"
			Date lastrepaydate = bondBill.getDate("lastrepaydate");
			Date lastPowerdate = bondBill.getDate("lastpowerdate");
			// The first group allows equality, so a business date on the last repay or exercise
			// date passes. The repay date is tested before the exercise date, and only the first
			// failure is reported.
			if(EmptyUtil.isNoEmpty(lastrepaydate) && bizDate.compareTo(lastrepaydate) < 0) {
				this.addErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("“发行/转售日期”应晚于或等于债券发行编号（%1$s）的“上次行权/还款日期”：%2$s，请确认。", "ReSellBondSaveOrSubmitValidator_03", "tmc-bdim-business"),
								billno, DateUtils.formatString(lastrepaydate,"yyyy-MM-dd")));
				return false;
			} else if(EmptyUtil.isNoEmpty(lastPowerdate) && bizDate.compareTo(lastPowerdate) < 0) {
				this.addErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("“发行/转售日期”应晚于或等于债券发行编号（%1$s）的“同一债券最新还款/行权日期”：%2$s，请确认。", "ReSellBondSaveOrSubmitValidator_07", "tmc-bdim-business"),
								billno, DateUtils.formatString(lastPowerdate, "yyyy-MM-dd")));
				return false;
			}

			//	第二类是要求晚于债权的操作，业务日期不能小于等于债权的几种操作日期:"上次付息日"、"上次结息日"
			Date lastpayinstdate = bondBill.getDate("lastpayinstdate");
			Date endinstdate = bondBill.getDate("endinstdate");
			// The second group needs a strictly later date. A business date equal to the last
			// interest payment or settlement date fails, because compareTo returns 0 and the test
			// is <= 0.
			if(EmptyUtil.isNoEmpty(lastpayinstdate) && bizDate.compareTo(lastpayinstdate) <= 0) {
				this.addErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("“发行/转售日期”应晚于债券发行编号（%1$s）的“上次付息日”：%2$s，请确认。", "ReSellBondSaveOrSubmitValidator_04", "tmc-bdim-business"),
								billno, DateUtils.formatString(lastpayinstdate, "yyyy-MM-dd")));
				return false;
			} else if(EmptyUtil.isNoEmpty(endinstdate) && bizDate.compareTo(endinstdate) <= 0) {
				this.addErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("“发行/转售日期”应晚于债券发行编号（%1$s）的“上次结息日”：%2$s，请确认。", "ReSellBondSaveOrSubmitValidator_05", "tmc-bdim-business"),
								billno, DateUtils.formatString(endinstdate, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

}
