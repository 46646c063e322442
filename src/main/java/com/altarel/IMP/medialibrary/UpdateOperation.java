/*
 * Holds one update to a record property: the value, the property key and the kind of operation.
 * The constructor checks the arguments before storing them, and toString renders the operation as
 * text.
 */
package com.altarel.IMP.medialibrary;

public class UpdateOperation {

    private PropertyKey property = null;

    private Object value = null;

    private OperationType type = null;

    public UpdateOperation(Object value, PropertyKey property, OperationType operation) {

        String errorMsg = null;
        if ((null == property || "" == property.toString()) && type != OperationType.CLEAR) {
            errorMsg = "A property needs to be selected so we can do an operation on it. ";
        }

        // Bit operations need an Integer value, so a Long or a String is rejected with
        // IllegalArgumentException.
        if ((operation == OperationType.BIT_SET || operation == OperationType.BIT_CLEAR) && !(value instanceof Integer)) {
            errorMsg = "Value must be Integer in case of the AND or OR operation ";
        }
        // Only one message is thrown; when both checks fail, the bit-operation message replaces
        // the first one.
        if (errorMsg != null) {
            throw new IllegalArgumentException(errorMsg);
        } else {
            this.value = value;
            this.property = property;
            this.type = operation;
        }
    }

    /**
     * Enumerates the different set of operations that are allowed .
     */
    public static enum OperationType {
        SET, BIT_SET, BIT_CLEAR, CLEAR;
    }

    /**
     * @return the type
     */
    public OperationType getType() {
        return type;
    }

    /**
     * @return the property
     */
    public PropertyKey getProperty() {
        return property;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Prints String representation of the operation.
     */
    @Override
    public String toString() {
        StringBuilder temp = new StringBuilder();
        if (type == OperationType.SET) {
            temp.append(" SET ").append(property).append(" = ").append(value);
        } else if (type == OperationType.CLEAR) {
            temp.append(" SET ").append(property).append(" = NULL");
        } else {
            // Shown as a bit operation: BIT_SET with value 4 on key k prints "k = k BIT_SET 4".
            temp.append(property).append(" = ").append(property).append(" ").append(type).append(" ").append(value);
        }
        return temp.toString();
    }
}
