package com.obdetro.debugbutton.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The debug config of one project, as its config file gives it:
 * {@code {"defaultBuildType": name, "buildTypes": {name: constants}, "items": {name: [choices]}}}.
 */
public class ConfigModel {

    /**
     * The constants of each build type, by build type name; JavaScript gets those of the chosen one.
     */
    public final Map<String, Object> mBuildTypeNameAndValues;

    /**
     * The build type used until the developer chooses another.
     */
    public final String mDefaultBuildTypeName;

    /**
     * The switchable items and their choices; the first choice is the default.
     */
    public final Map<String, List<String>> mItems;

    @SuppressWarnings("unchecked")
    public ConfigModel(Map<String, Object> config) {
        Map<String, Object> buildTypes = (Map<String, Object>) config.get("buildTypes");
        mBuildTypeNameAndValues = buildTypes != null ? buildTypes : Collections.<String, Object>emptyMap();
        Object defaultName = config.get("defaultBuildType");
        mDefaultBuildTypeName = defaultName != null ? defaultName.toString()
                : mBuildTypeNameAndValues.isEmpty() ? null : mBuildTypeNameAndValues.keySet().iterator().next();
        mItems = new LinkedHashMap<>();
        Map<String, Object> items = (Map<String, Object>) config.get("items");
        if (items != null) {
            for (Map.Entry<String, Object> item : items.entrySet()) {
                List<String> choices = new ArrayList<>();
                for (Object choice : (List<Object>) item.getValue()) {
                    choices.add(String.valueOf(choice));
                }
                if (!choices.isEmpty()) {
                    mItems.put(item.getKey(), choices);
                }
            }
        }
    }

    /**
     * The build type name after {@code name}, in file order, wrapping round.
     */
    public String nextBuildTypeName(String name) {
        return next(new ArrayList<>(mBuildTypeNameAndValues.keySet()), name);
    }

    /**
     * The choice of {@code item} after {@code value}, wrapping round.
     */
    public String nextChoice(String item, String value) {
        return next(mItems.get(item), value);
    }

    private static String next(List<String> list, String value) {
        return list.get((list.indexOf(value) + 1) % list.size());
    }
}
