package kd.imc.sim.declarationbill.service.impl;

import kd.imc.sim.declarationbill.service.BgdCollectService;

/**
 * 采集来源 xunuo 的报关单采集服务
 */
public class XuNoiBgdCollectServiceImpl implements BgdCollectService {
}
