package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.User;

import java.util.ArrayList;

/**
 * Holds an ordered list of field groups, an enabled flag and an external identity type.
 */
public class AccountInfoConfiguration {

    private ArrayList<TypeGroup> groups;
    private boolean enabled;
    private User.ExternaIdentityType identityType;

    public AccountInfoConfiguration() {
        // New configurations use Kddi until setIdentityType is called.
        this.identityType = User.ExternaIdentityType.Kddi;
        groups = new ArrayList<>(3);
    }

    public void setIdentityType(User.ExternaIdentityType type) {
        this.identityType = type;
    }

    public User.ExternaIdentityType getIdentityType() {
        return this.identityType;
    }

    public ArrayList<TypeGroup> getGroups() {
        return groups;
    }

    public boolean getEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static enum Type {
        FULL_NAME(0),
        USER_NAME(1),
        SCREEN_NAME(2),
        EMAIL(3),
        EXT_ALIAS(4),
        CARRIER_USERNAME_PLACEHOLDER(5),
        MDN(6);

        private int mValue;

        private Type(int value) {
            this.mValue = value;
        }
    }

    /**
     * An ordered list of fields shown together. The type passed to the constructor is always
     * first.
     */
    public static class TypeGroup {

        private ArrayList<Type> types;

        public TypeGroup(Type type) {
            types = new ArrayList<Type>(3);
            types.add(type);
        }

        public void addType(Type type) {
            types.add(type);
        }

        public ArrayList<Type> getTypes() {
            return types;
        }
    }

    /**
     * Adds an account info field to this configuration
     *
     * @param type the field, must not be null.
     */

    public void addGroup(Type type) {
        addGroup(type, null, null);
    }

    /**
     * Adds one or more account details to this configuration
     *
     * @param type  the first field, must not be null.
     * @param type2 the second field.
     */

    public void addGroup(Type type, Type type2) {
        addGroup(type, type2, null);
    }

    /**
     * Adds one or more account details to this configuration
     *
     * @param type  the first field, must not be null.
     * @param type2 the second field.
     * @param type3 the third field.
     */
    public void addGroup(Type type, Type type2, Type type3) {

        TypeGroup group = new TypeGroup(type);

        // Null second or third fields are skipped, so a group holds one to three types in argument
        // order.
        if (type2 != null) {
            group.addType(type2);
        }

        if (type3 != null) {
            group.addType(type3);
        }

        // Every call appends a new group. Identical groups are not merged.
        groups.add(group);
    }
}
