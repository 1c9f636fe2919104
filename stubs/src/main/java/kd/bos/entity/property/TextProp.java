// Stand-in for the host platform: a text field with a maximum length.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth;

    public TextProp(String name, String kind, int maxLenth) {
        super(name, kind);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
