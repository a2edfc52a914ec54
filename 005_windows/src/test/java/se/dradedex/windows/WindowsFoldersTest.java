package se.dradedex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsFoldersTest {
   @TempDir
   Path dir;

   @Test
   void myPicturesIsPicturesUnderHome() {
      assertEquals(Path.of(System.getenv("HOME"), "Pictures").toString(), WindowsFolders.getMyPicturesPath());
   }

   @Test
   void unknownFolderFails() {
      IllegalStateException e = assertThrows(IllegalStateException.class, () -> WindowsFolders.getPath(0x7777));
      assertTrue(e.getMessage().contains("HRESULT 0x80070057"), e.getMessage());
   }

   @Test
   void browsesExistingFile() throws IOException {
      File photo = Files.createFile(dir.resolve("photo.jpg")).toFile();
      WindowsFolders.browseFileDirectory(photo);
   }

   @Test
   void missingFileFails() {
      IOException e = assertThrows(IOException.class,
            () -> WindowsFolders.browseFileDirectory(dir.resolve("missing.jpg").toFile()));
      assertTrue(e.getMessage().contains("HRESULT 0x80070002"), e.getMessage());
   }
}
