/*
 * Groups constants for goods info; the nested enum gives the material source type its stored code
 * 1 through getCode.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 商品信息（bdm_goods_info）常量
 */
public class GoodsInfoConstant {

    /**
     * 商品行（bdm_goods_info_item）来源类型：物料
     */
    public enum SourceTypeEnum {

        MATERIAL("1");

        private final String code;

        SourceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
