package com.dormeria.djladadipumpit;

/**
 * A track of a player's playlist: its title, description and file (a local path or a URL).
 */
public class AudioItem {

   public final String title;
   public final String description;
   public final String file;

   public AudioItem(String title, String description, String file) {
      this.title = title;
      this.description = description;
      this.file = file;
   }
}
