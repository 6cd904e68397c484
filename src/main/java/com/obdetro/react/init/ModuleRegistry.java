/*
 * Keeps a bundle name and a list of module names for each ActivityStack entry id, and flattens
 * them into ModuleInfo records covering every activity on the stack. The setters find the stack id
 * from an Activity or take it directly, create the config on first use, and on each write drop
 * configs whose ids are no longer on the stack.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.util.SparseArray;

import com.evsafen.sdk.utils.ActivityStack;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistry {

  private final static ModuleRegistry INSTANCE = new ModuleRegistry();
  /**
   * Keyed by ActivityStack entry id, and holds only ids that were on the stack at the most recent
   * write.
   */
  private SparseArray<ModuleConfig> entries = new SparseArray<>();

  private ModuleRegistry() {
  }

  public static ModuleRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Does nothing when the activity has no entry on the stack, so no config is created for it.
   */
  public void setModuleName(Activity activity, String name) {
    ActivityStack.Entry entry = ActivityStack.getEntry(activity);
    if (entry != null) {
      setModuleNameFor(entry.id, name);
    }
  }

  public void setModuleNameFor(int viewControllerId, String name) {
    ModuleConfig config = getOrCreateEntry(viewControllerId);
    config.name = name;
  }

  public void setModuleList(Activity activity, List<String> list) {
    ActivityStack.Entry entry = ActivityStack.getEntry(activity);
    if (entry != null) {
      setModuleListFor(entry.id, list);
    }
  }

  public void setModuleListFor(int viewControllerId, List<String> list) {
    ModuleConfig config = getOrCreateEntry(viewControllerId);
    config.modules = list;
  }

  /**
   * Gives at least one record per stack entry, in stack order: "native" with the activity class
   * name when no name was set, the name with the class name when the list is null or empty,
   * otherwise one record per module. For example, name "biz" with ["A","B"] on id 7 gives
   * ("biz","A",7) and ("biz","B",7).
   */
  public List<ModuleInfo> listModules() {
    List<ModuleInfo> ret = new ArrayList<>();
    for (ActivityStack.Entry entry : ActivityStack.getEntries()) {
      ModuleConfig config = entries.get(entry.id);
      if (config == null || config.name == null) {
        ret.add(new ModuleInfo("native", entry.activityClass.getName(), entry.id));
        continue;
      }
      if (config.modules == null || config.modules.size() == 0) {
        ret.add(new ModuleInfo(config.name, entry.activityClass.getName(), entry.id));
        continue;
      }
      for (String module : config.modules) {
        ret.add(new ModuleInfo(config.name, module, entry.id));
      }
    }
    return ret;
  }

  /**
   * Check is linear in the stack size for each stored key, which is fine for the few entries the
   * stack holds.
   */
  private void removeStaleEntries() {
    List<ActivityStack.Entry> floors = ActivityStack.getEntries();
    //倒序遍历,删除后不会跳过下一项
    for (int i = entries.size() - 1; i >= 0; --i) {
      int key = entries.keyAt(i);
      boolean found = false;
      for (ActivityStack.Entry entry : floors) {
        if (entry.id == key) {
          found = true;
          break;
        }
      }
      if (!found) {
        entries.remove(key);
      }
    }
  }

  /**
   * The sweep runs after the insert, so a config for an id that is not on the stack is removed at
   * once, and values later written to the returned object are not kept in the map.
   */
  private ModuleConfig getOrCreateEntry(int id) {
    ModuleConfig entry = entries.get(id);
    if (entry == null) {
      entry = new ModuleConfig();
      entries.put(id, entry);
    }
    removeStaleEntries();
    return entry;
  }

  private class ModuleConfig {
    public String name;
    public List<String> modules;
  }

  public static class ModuleInfo {
    public final String bundleName;
    public final String moduleName;
    public final int id;

    public ModuleInfo(String bundleName, String moduleName, int id) {
      this.bundleName = bundleName;
      this.moduleName = moduleName;
      this.id = id;
    }
  }
}
