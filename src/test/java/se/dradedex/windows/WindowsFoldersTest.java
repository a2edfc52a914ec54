/*
 * Tests WindowsFolders in a fixed environment. Folder lookups must resolve against HOME, with
 * Pictures and Music taken from the XDG config the build supplies. Failures must surface as
 * exceptions whose messages carry the code in hex.
 */
package se.dradedex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsFoldersTest {
   @TempDir
   Path dir;

   @Test
   void foldersAreTheUsersFolders() {
      // The build points XDG_CONFIG_HOME at src/test/xdg, which moves Pictures and Music.
      String home = System.getenv("HOME");
      assertEquals(Path.of(home, "Desktop").toString(), WindowsFolders.getDesktopPath());
      assertEquals(Path.of(home, "Bilder").toString(), WindowsFolders.getMyPicturesPath());
      assertEquals("/srv/music", WindowsFolders.getMyMusicPath());
   }

   @Test
   void unknownFolderFails() {
      // An unrecognised folder id must raise IllegalStateException naming both the id and the
      // HRESULT returned.
      IllegalStateException e = assertThrows(IllegalStateException.class, () -> WindowsFolders.getPath(0x7777));
      assertTrue(e.getMessage().contains("CSIDL 0x7777, HRESULT 0x80070057"), e.getMessage());
   }

   @Test
   void missingFileFails() throws IOException {
      // Resolved inside an empty temporary directory and never created, so the lookup has to fail.
      File missing = dir.resolve("missing.jpg").toFile();
      IOException e = assertThrows(IOException.class, () -> WindowsFolders.browseFileDirectory(missing));
      assertEquals("SHParseDisplayName failed with HRESULT 0x80070002 for " + missing.getCanonicalPath(), e.getMessage());
   }
}
