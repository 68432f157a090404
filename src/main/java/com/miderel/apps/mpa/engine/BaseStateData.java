/*
 * Gives state data a field-by-field copy through Object.clone, rethrown unchecked if cloning is
 * refused. toString has the form Enclosing.Data, with an empty prefix for a top-level class.
 */
package com.miderel.apps.mpa.engine;

abstract class BaseStateData implements EngineStateData {

    private static final long serialVersionUID = 1L;

    @Override
    protected EngineStateData clone() {
        try {
            return (EngineStateData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        Class<?> parentClass = getClass().getEnclosingClass();
        String parentName = parentClass == null ? "" : parentClass.getSimpleName();
        return parentName + "." + getClass().getSimpleName();
    }
}
