import java.io.File;
import java.io.IOException;

import se.dradedex.windows.WindowsFolders;

/**
 * Prints the Desktop, Pictures and Music folders, then opens Explorer at the folder of the file
 * named on the command line, with the file selected.
 */
public class WindowsFoldersExample {
   public static void main(String[] args) throws IOException {
      if (args.length != 1) {
         System.err.println("usage: java WindowsFoldersExample.java <file>");
         System.exit(2);
      }
      System.out.println("Desktop:  " + WindowsFolders.getDesktopPath());
      System.out.println("Pictures: " + WindowsFolders.getMyPicturesPath());
      System.out.println("Music:    " + WindowsFolders.getMyMusicPath());
      WindowsFolders.browseFileDirectory(new File(args[0]));
   }
}
