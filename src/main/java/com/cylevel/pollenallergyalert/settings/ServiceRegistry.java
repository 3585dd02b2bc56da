/*
 * Process-wide map of objects, created lazily on the first getInstance call, with each entry keyed
 * by a class name plus a key.
 */
package com.cylevel.pollenallergyalert.settings;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {
  private static ServiceRegistry INSTANCE;
  private Map<String, Object> values = new HashMap<>();

  private ServiceRegistry() {
  }

  public static ServiceRegistry getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new ServiceRegistry();
    }
    return INSTANCE;
  }

  private String keyFor(Class<?> clazz, String key) {
    // For example, class a.B with key k gives a.B.k.
    return clazz.getName() + "." + key;
  }

  public void register(Class<?> clazz, String key, Object value) {
    key = keyFor(clazz, key);
    values.put(key, value);
  }

  public Object lookup(Class<?> clazz, String key, Object missing) {
    key = keyFor(clazz, key);
    // Checking containsKey lets a registered null come back as null rather than as the missing
    // value.
    if (values.containsKey(key)) {
      return values.get(key);
    }
    return missing;
  }

}
