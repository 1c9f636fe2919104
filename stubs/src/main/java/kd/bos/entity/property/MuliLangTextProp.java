// Stand-in for the host platform: a multi-language text field; its values are OrmLocaleValue.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name, int maxLenth) {
        super(name, "mltext", maxLenth);
    }
}
