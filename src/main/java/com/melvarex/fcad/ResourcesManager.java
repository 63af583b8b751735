package com.melvarex.fcad;

import java.lang.reflect.Field;

/**
 * Finds a resource id by its name in the R class of the given package, so that this package does
 * not depend on the application's R.
 */
public class ResourcesManager {

    /**
     * @return the id, or 0 when the package has no such resource.
     */
    public static int getResourseIdByName(String packageName, String className, String name) {
        try {
            Class<?> resourceClass = Class.forName(packageName + ".R$" + className);
            Field field = resourceClass.getField(name);
            return field.getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
