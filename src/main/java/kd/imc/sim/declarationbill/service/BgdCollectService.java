package kd.imc.sim.declarationbill.service;

/**
 * 报关单采集服务，按采集来源由 BgdServiceFactory 取得
 */
public interface BgdCollectService {
}
