/*
 * Mutable request bean for collecting customs declarations. Every field starts as null and is
 * stored without checks, so a date or source that is never set stays null.
 */
package kd.imc.sim.common.dto.bgd.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报关单采集请求：组织、出口日期区间与采集来源
 */
public class BgdCollectDTO {

    private DynamicObject org;
    private Date start;
    private Date end;
    private String bgdSource;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getBgdSource() {
        return bgdSource;
    }
}
