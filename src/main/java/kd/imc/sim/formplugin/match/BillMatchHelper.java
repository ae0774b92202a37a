package kd.imc.sim.formplugin.match;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 开票申请单的匹配：抬头地址银行等
 */
public class BillMatchHelper {

    /**
     * 按购方地址电话或开户行及账号取抬头分录（items）中相同的一行，没有时取默认行，写回购方地址、银行、电话、邮箱；都没有时不变
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection titleItems) {
        String addr = bill.getString("buyeraddr");
        String bank = bill.getString("buyerbank");
        DynamicObject matched = null;
        for (DynamicObject item : titleItems) {
            if (StringUtils.isNotBlank(addr) && addr.equals(item.getString("addr"))
                || StringUtils.isNotBlank(bank) && bank.equals(item.getString("bank"))) {
                matched = item;
                break;
            }
            if (matched == null && item.getBoolean("isdefault")) {
                matched = item;
            }
        }
        if (matched == null) {
            return;
        }
        bill.set("buyeraddr", matched.getString("addr"));
        bill.set("buyerbank", matched.getString("bank"));
        bill.set("buyerphone", matched.getString("phone"));
        bill.set("buyeremail", matched.getString("email"));
    }
}
