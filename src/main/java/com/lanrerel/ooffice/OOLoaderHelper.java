package com.lanrerel.ooffice;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

/**
 * A helper class for loading openoffice.org libraries
 * 
 */
public class OOLoaderHelper {

  private String[] requiredLibraryNames = {
    "juh.jar", "jurt.jar", "ridl.jar", "unoil.jar", "officebean.jar"
  };

  /**
   * @return the required library names
   */
  public String[] getRequiredLibraryNames() {
    // The list is cloned so callers cannot alter the names this helper searches for.
    return requiredLibraryNames.clone();
  }

  /**
   * Find Openoffice libraries in the specified base directory
   *
   * @param baseDir the base directory to start an exhaustive search at
   * @return the libraries that were found, which may be fewer than required
   */
  public File[] findRequiredLibraries(File baseDir) {
    HashMap<String, File> map = new HashMap<String, File>();
    FileFilter filter = new FileFilter() {

      @Override
      public boolean accept(File f) {
        if (!f.isFile()) {
          return false;
        }

        String name = f.getName().toLowerCase();
        for (String str : requiredLibraryNames) {
          // The names in the list are all lower case and file names are lower-cased first, so
          // matching ignores case.
          if (str.equals(name)) {
            return true;
          }
        }

        return false;
      }
    };

    File[] files = baseDir.listFiles(filter);
    if (files == null) {
      return new File[0];
    }
    for (File file : files) {
      map.put(file.getName().toLowerCase(), file);
    }

    // Subdirectories are only searched when the base directory lacks some libraries.
    if (map.size() >= requiredLibraryNames.length) {
      return map.values().toArray(new File[map.size()]);
    }

    FileFilter dirFilter = new FileFilter() {

      @Override
      public boolean accept(File f) {
        return f.isDirectory();
      }
    };

    File[] dirs = baseDir.listFiles(dirFilter);
    if (dirs == null) {
      dirs = new File[0];
    }

    // stop searching further subdirectories once all libraries are found
    search:
    for (File dir : dirs) {
      for (File file : findRequiredLibraries(dir)) {
        String name = file.getName().toLowerCase();
        // The first copy found wins: base directory first, then subdirectories in listing order.
        // Deeper duplicates never replace it.
        if (!map.containsKey(name)) {
          map.put(name, file);
        }

        if (map.size() >= requiredLibraryNames.length) {
          break search;
        }
      }
    }

    // The order of the result is unspecified because it comes from a HashMap.
    return map.values().toArray(new File[map.size()]);
  }
}
