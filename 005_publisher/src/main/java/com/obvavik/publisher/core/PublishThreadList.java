package com.obvavik.publisher.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Thread safe list of threads using a Map with a concurrent hash map implementation.
 */
public final class PublishThreadList {

  /**
   * Map of all threads running.
   * ID -> PublishThread
   */
  private final Map<String, PublishThread> threads = new ConcurrentHashMap<>();

  /**
   * The working folder root for each thread, based on the ID.
   */
  private final Map<String, String> workingfolders = new ConcurrentHashMap<>();

  /**
   * Map of keys to IDs
   * Key -> ID
   */
  private final Map<String, String> ids = new ConcurrentHashMap<>();

  /**
   * Adds a new thread to the list.
   * 
   * @param processID The ID of the process.
   * @param processKey The Key used to uniquely identify the process.
   * @param publishThread The thread to add.
   * @param workingFolder The working folder root.
   */
  public void add(String processID, String processKey, PublishThread publishThread, String workingFolder) {
    // A new registration replaces the key mapping, but the id of a previous thread for the same
    // key stays in threads and workingfolders.
    ids.put(processKey, processID);
    threads.put(processID, publishThread);
    workingfolders.put(processID, workingFolder);
  }

  /**
   * @return Returns a copy of the list of IDs.
   */
  public List<String> getIDs() {
    // Ids are listed through the key map, so an id whose key was remapped is not included.
    return new ArrayList<>(ids.values());
  }

  /**
   * Get the thread with the specified ID.
   * 
   * @param id The ID of the thread to get.
   * 
   * @return the thread or <code>null</code> if no match for that ID
   */
  public @Nullable PublishThread getWithID(@Nullable String id) {
    if (id != null)
      return threads.get(id);
    return null;
  }

  /**
   * Indicates whether the given working folder is used by a thread.
   *
   * @param folder the specified working folder
   *
   * @return <code>true</code> if a thread uses that working folder; <code>false</code> otherwise.
   */
  public boolean hasWorkingFolder(String folder) {
    return workingfolders.containsValue(folder);
  }

  /**
   * Find a thread matching the given key
   *
   * @param key the key that was used to uniquely identify a thread
   *
   * @return the thread or <code>null</code> if no match for that key
   */
  public @Nullable PublishThread getWithKey(String key) {
    // A key whose id has no thread returns null.
    return getWithID(ids.get(key));
  }

  /**
   * Removed the thread based on its key. Also removes it from the other lists.
   *
   * @param key The key
   * @return the thread that was removed from the list
   */
  public @Nullable PublishThread removeWithKey(String key) {
    String id = ids.remove(key);
    if (id != null) {
      workingfolders.remove(id);
      return threads.remove(id);
    }
    return null;
  }

  /**
   * Removed the thread based on its ID. Also removes it from the other lists.
   *
   * @param id the id
   *
   * @return the thread that was removed from the list
   */
  @SuppressWarnings("unused")
  public @Nullable PublishThread removeWithID(@Nullable String id) {
    // Searches all keys to find the one for this id; removal is the same if no key is found.
    if (id != null) {
      String key = null;
      for (Map.Entry<String, String> i : ids.entrySet()) {
        if (id.equals(i.getValue())) {
          key = i.getKey();
          break;
        }
      }
      if (key != null) {
        ids.remove(key);
      }
      workingfolders.remove(id);
      return threads.remove(id);
    }
    return null;
  }

  /**
   * @param key The specified key.
   * 
   * @return whether a thread exists for the given key.
   */
  public boolean hasKey(String key) {
    // The key counts only while its id still maps to a thread.
    return getWithID(ids.get(key)) != null;
  }

}
