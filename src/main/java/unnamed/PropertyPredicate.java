/*
 * Describes one condition as a property key, a comparison code and a value, checked when the
 * predicate is built. The constructor throws IllegalArgumentException with the validator's
 * message. The stored fields then support equality, hashing and a readable form such as TITLE==x.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

public class PropertyPredicate
{

    private int comparison;
    private PropertyKey property;
    private Object value;

    public PropertyPredicate(Object value, PropertyKey property, int comparison)
    {
        String error = validateArguments(value, property, comparison);
        if (error != null)
        {
            throw new IllegalArgumentException(error);
        } else
        {
            this.property = property;
            this.comparison = comparison;
            this.value = value;
            return;
        }
    }

    /**
     * Needs a non-null property and a comparison code from 0 through 10. For code 4 alone, the
     * value must cast to Iterable; null casts without error, so a null value passes.
     */
    private String validateArguments(Object value, PropertyKey property, int comparison)
    {
        if (property != null && "" != property.toString())
        {
            if (comparison < 0 || comparison > 10)
            {
                return "Invalid rande in the comperations, consult MediaPropertyPredicate COMPARISON constants ";
            }
            if (comparison == 4)
            {
                try
                {
                    value = (Iterable)value;
                }
                catch (ClassCastException classcastexception)
                {
                    return "Value must be itterable in case of the IN statement ";
                }
            }
        } else
        {
            return "A property needs to be selected so we can do an operation on it. ";
        }
        return null;
    }

    public Object getValue()
    {
        return value;
    }

    public PropertyKey getProperty()
    {
        return property;
    }

    public int getComparison()
    {
        return comparison;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PropertyPredicate)
        {
            // property is never null here, because construction rejects a null property.
            if (comparison == ((PropertyPredicate) (obj)).comparison && property.equals(((PropertyPredicate) (obj)).property))
            {
                if (value == null && ((PropertyPredicate) (obj)).value == null)
                {
                    return true;
                }
                // The values match when both are null or when either value's equals accepts the
                // other.
                if (value != null && value.equals(((PropertyPredicate) (obj)).value) || ((PropertyPredicate) (obj)).value != null && ((PropertyPredicate) (obj)).value.equals(value))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int i;
        if (value != null)
        {
            i = value.hashCode();
        } else
        {
            i = 0;
        }
        // ORs the property hash, the value hash and the code shifted left by 3; for example, code
        // 2 contributes 16.
        return property.hashCode() | i | comparison << 3;
    }

    @Override
    public String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        if (property != null)
        {
            stringbuilder.append(property.getName());
        }
        // Codes 7 to 10 pass validation but add no operator, so only the property name and the
        // value are printed.
        switch (comparison)
        {
        case 0:
            stringbuilder.append("==");
            break;
        case 1:
            stringbuilder.append("!=");
            break;
        case 2:
            stringbuilder.append(" contains ");
            break;
        case 3:
            stringbuilder.append(" begins ");
            break;
        case 4:
            stringbuilder.append(" in ");
            break;
        case 5:
            stringbuilder.append(" not in ");
            break;
        case 6:
            stringbuilder.append(" in bits ");
            break;
        default:
            break;
        }
        return stringbuilder.append(value).toString();
    }
}
