/*
 * Plain settings bean with getters and setters. issueConfig and numSource hold their coded choices
 * as the strings "1" or "2", not as numbers, so comparisons must use string values.
 */
package kd.imc.sim.common.dto.bgd.config;

/**
 * 报关单开票配置：开票方式、开票数量来源与取汇率的组织
 */
public class BgdConfig {

    /** 开票方式：1 按离岸价（C&F/CIF 扣除运保杂费），2 按成交价 */
    private String issueConfig;
    /** 开票数量来源：1 成交数量，2 法定数量 */
    private String numSource;
    private Long orgId;

    public String getIssueConfig() {
        return issueConfig;
    }

    public void setIssueConfig(String issueConfig) {
        this.issueConfig = issueConfig;
    }

    public String getNumSource() {
        return numSource;
    }

    public void setNumSource(String numSource) {
        this.numSource = numSource;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
