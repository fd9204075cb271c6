/*
 * Holds the localized message texts for this module, each pairing a default Chinese text with its
 * resource ID under the tmc-bdim-business system type. Callers pick a constant and call
 * loadKDString, with arguments when the text has placeholders.
 */
package kd.tmc.bdim.business.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * kd.tmc.bdim 本地化资源文件
 */
public enum  BdimBusinessResourceEnum {

	/**
	 * This text has one %s, so it should be read through loadKDString(Object...) with the status
	 * text.
	 */
	CostShareUnAuditValidator_0(new LangBridge("单据状态为%s，不允许反审核。","CostShareUnAuditValidator_0")),
    CostShareUnAuditValidator_1(new LangBridge("债券成本摊销单的后续期间的摊销数据已生成凭证，不允许反审核。","CostShareUnAuditValidator_1")),
    CostShareUnAuditValidator_2(new LangBridge("存在重新摊销的债券成本摊销单，不允许反审核。","CostShareUnAuditValidator_2")),
    BondSpecialTermsValidate_0(new LangBridge("回售起始日应晚于或等于起息日。","BondSpecialTermsValidate_0")),
    BondSpecialTermsValidate_1(new LangBridge("回售起始日应早于或等于到期日。","BondSpecialTermsValidate_1")),
    BondSpecialTermsValidate_2(new LangBridge("赎回起始日应晚于或等于起息日。","BondSpecialTermsValidate_2")),
    BondSpecialTermsValidate_3(new LangBridge("赎回起始日应早于或等于到期日。","BondSpecialTermsValidate_3")),
    BondSpecialTermsValidate_4(new LangBridge("累进利率记录的生效日期应早于或等于到期日。","BondSpecialTermsValidate_4")),
    BondSpecialTermsValidate_5(new LangBridge("累进利率记录的生效日期应晚于或等于起息日。","BondSpecialTermsValidate_5")),
    BondSpecialTermsValidate_6(new LangBridge("累进利率记录的生效日期不能重复。","BondSpecialTermsValidate_6")),
    /**
     * This text uses %1$s, so the first argument passed to loadKDString(Object...), the initial
     * bond's number, is placed there.
     */
    BondSpecialTermsValidate_7(new LangBridge("回售起始日应晚于或等于债券发行“%1$s”初始的起息日。","BondSpecialTermsValidate_7")),
    BondSpecialTermsValidate_8(new LangBridge("赎回起始日应晚于或等于债券发行“%1$s”初始的起息日。","BondSpecialTermsValidate_8")),
    ;

    private LangBridge bridge;

    BdimBusinessResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Formats the loaded text with String.format. For example, CostShareUnAuditValidator_0 with
     * one status string fills its single %s.
     */
    public String loadKDString(Object... args) {
        return String.format(bridge.loadKDString(), args);
    }

    private static class LangBridge extends MultiLangEnumBridge {
        /**
         * Every constant is registered under this one system type, so changing it changes the
         * lookup for all messages.
         */
        private static final String SYSTEMTYPE = "tmc-bdim-business";

        private LangBridge(String description, String resourceID) {
            super(description, resourceID, SYSTEMTYPE);
        }
    }

}
