/*
 * Holds a property key, a comparison code in 0 to 15 and a value for a media query, and validate
 * checks them before the constructor stores them. equals and hashCode make predicates with the
 * same three parts interchangeable in sets and maps. toString renders the property name, an
 * operator word for the known codes and the value.
 */
package com.altarel.IMP.medialibrary;

public final class MediaPropertyPredicate {

    private int comparison;

    private PropertyKey property;

    private Object value;

    public MediaPropertyPredicate(final Object aValue, final PropertyKey aProperty,
            final int aComparison) {

        // validate returns null when the arguments pass and a message otherwise, and the message
        // is thrown, so no predicate is ever built from rejected input.
        String errMsg = validate(aValue, aProperty, aComparison);

        if (errMsg != null) {

            throw new IllegalArgumentException(errMsg);

        }

        property = aProperty;

        comparison = aComparison;

        value = aValue;

    }

    public int getMatchType() {
        // getMatchType and getComparison return the same field, as do getPropertyKey and
        // getProperty.
        return comparison;
    }

    public PropertyKey getPropertyKey() {
        return property;
    }

    public int getComparison() {

        return comparison;

    }

    public PropertyKey getProperty() {

        return property;

    }

    public Object getValue() {

        return value;

    }

    @Override
    public boolean equals(Object obj) {

        boolean result = false;

        if (obj instanceof MediaPropertyPredicate) {

            MediaPropertyPredicate predicate = (MediaPropertyPredicate)obj;

            // The property is never null here, because validate rejects a null key.
            if (comparison == predicate.comparison && property.equals(predicate.property)) {

                // values match when both are null or either one equals the other

                if (value == null && predicate.value == null) {

                    result = true;

                }

                else if (value != null && value.equals(predicate.value)) {

                    result = true;

                }

                else if (predicate.value != null && predicate.value.equals(value)) {

                    result = true;

                }

            }

        }

        return result;

    }

    @Override
    public int hashCode() {

        // combine the value, property and comparison hashes in a bit map

        long hash = (value != null) ? value.hashCode() : 0;

        hash |= property.hashCode();

        // Comparison 5 contributes 40, ORed over the value and property hashes; equal predicates
        // yield equal hashes as long as their values hash alike.
        hash |= (comparison << 3);

        return (int)hash;

    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        if (property != null) {

            result.append(this.property.getName());

        }

        // Codes without a case here (1, 7 and 9 to 15) add no operator text, so the name runs
        // straight into the value.
        switch (comparison) {

        case 5:

            result.append(" in ");

            break;

        case 8:

            result.append(" in bits ");

            break;

        case 6:

            result.append(" not in ");

            break;

        case 4:

            result.append(" begins ");

            break;

        case 3:

            result.append(" contains ");

            break;

        case 2:

            result.append("!=");

            break;

        case 0:

            result.append("==");

            break;

        }

        result.append(value);

        return result.toString();

    }

    private String validate(final Object aValue, final PropertyKey aProperty, final int aComparison) {

        String retVal = null;

        if (aProperty == null || aProperty.toString() == "") {

            retVal = "A property needs to be selected so we can do an operation on it. ";

        }

        else if (aComparison < 0 || aComparison > 15) {

            retVal = "Invalid rande in the comperations, consult MediaPropertyPredicate COMPARISON constants ";

        }

        // the IN comparison needs an iterable value

        else if (aComparison == 5) {

            // Only the cast is checked, so a null value passes, because casting null never throws.
            try {

                Iterable<?> maybeIteratable = (Iterable<?>)aValue;

            }

            catch (ClassCastException e) {

                retVal = "Value must be itterable in case of the IN statement ";

            }

        }

        return retVal;

    }

}
