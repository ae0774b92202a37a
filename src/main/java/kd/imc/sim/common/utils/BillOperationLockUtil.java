/*
 * Guards original bills against being worked on at the same time. For each organisation and bill
 * number it stores the id of the holding user in a shared cache with a one-hour expiry. Acquiring
 * is all-or-nothing, and release removes only entries the current user holds. Callers acquire
 * before working on the bills and release afterwards with the same organisation and numbers.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 原始单据操作锁：按组织与单据编号加锁，防止多人同时开票或红冲同一单据
 */
public class BillOperationLockUtil {

    /** 锁最长保留一小时，异常未释放时自动失效 */
    private static final int LOCK_SECONDS = 3600;

    /**
     * 给全部单据加锁，有单据被他人锁定时不加锁并报错
     *
     * @param reentrant 当前用户已持有的锁可再次获得
     */
    public static synchronized void getBillsLock(List<String> billNos, boolean reentrant, Long orgId) {
        String userId = RequestContext.get().getUserId();
        // Collects every bill held by someone else, so one error names all of them.
        List<String> locked = new ArrayList<>(1);
        for (String billNo : billNos) {
            String holder = CacheHelper.get(key(String.valueOf(orgId), billNo));
            // A held bill blocks unless reentrant is set and the holder is the current user.
            if (holder != null && !(reentrant && holder.equals(userId))) {
                locked.add(billNo);
            }
        }
        if (!locked.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s正在被操作，请稍后重试。",
                    "BillOperationLockUtil_0", "imc-sim-service"), String.join(",", locked)));
        }
        // The locks are written only after the whole list passes, so a failure leaves no partial
        // locks; acquiring again refreshes the expiry.
        billNos.forEach(billNo -> CacheHelper.put(key(String.valueOf(orgId), billNo), userId, LOCK_SECONDS));
    }

    /** 释放当前用户持有的单据锁 */
    public static void unOperationLook(String orgId, List<String> billNos) {
        String userId = RequestContext.get().getUserId();
        // Entries held by other users, or already expired, are left as they are.
        billNos.stream().filter(billNo -> userId.equals(CacheHelper.get(key(orgId, billNo))))
                .forEach(billNo -> CacheHelper.remove(key(orgId, billNo)));
    }

    private static String key(String orgId, String billNo) {
        // Both lock methods build keys here. Acquire turns the Long org id into text with
        // String.valueOf, so release must pass the same text to hit the same key.
        return "billOperationLock_" + orgId + "_" + billNo;
    }
}
