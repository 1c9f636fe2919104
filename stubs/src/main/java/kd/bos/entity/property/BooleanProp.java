// Stand-in for the host platform: a check-box field, stored '1'/'0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, "bool");
    }
}
