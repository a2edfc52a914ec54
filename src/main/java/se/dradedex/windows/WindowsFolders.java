/*
 * Resolves Windows shell folder paths and opens Explorer on a file by calling Shell32 and Ole32
 * through the foreign function API. The nested Api holder links every native function once, on
 * first use, and the public methods invoke those handles with short-lived confined arenas for
 * their buffers. getPath fills a fixed UTF-16 buffer and converts it to a String.
 * browseFileDirectory initializes COM on the calling thread, parses the path into a shell item ID
 * list, hands it to Explorer, frees the list and balances COM initialization when required.
 */
package se.dradedex.windows;

import java.io.File;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;

/**
 * Windows shell folder paths for Shell32's {@code CSIDL_*} values, backed
 * directly by Shell32 through the foreign function and memory API.
 */
public final class WindowsFolders {
   public static final int CSIDL_DESKTOP = 0x0000;
   public static final int CSIDL_MYPICTURES = 0x0027;
   public static final int CSIDL_MYMUSIC = 0x000d;

   /**
    * Capacity in UTF-16 chars, not bytes, so the buffer in getPath is 520 bytes.
    */
   private static final int MAX_PATH = 260;
   private static final int SHGFP_TYPE_CURRENT = 0;
   private static final int S_OK = 0;
   private static final int S_FALSE = 1;
   /**
    * As a Java int this literal is negative, like every failing HRESULT, which is why the later
    * checks test hr < 0.
    */
   private static final int RPC_E_CHANGED_MODE = 0x80010106;
   private static final int COINIT_APARTMENTTHREADED = 0x2;
   private static final int COINIT_DISABLE_OLE1DDE = 0x4;

   private WindowsFolders() {
   }

   /**
    * Holder class, so the libraries are looked up only when a handle is first used; a missing
    * symbol fails its static initializer, and that error reaches callers through their catch of
    * Throwable.
    */
   private static final class Api {
      static final MethodHandle SHGetFolderPathW;
      static final MethodHandle SHParseDisplayName;
      static final MethodHandle SHOpenFolderAndSelectItems;
      static final MethodHandle CoInitializeEx;
      static final MethodHandle CoUninitialize;
      static final MethodHandle CoTaskMemFree;

      static {
         Linker linker = Linker.nativeLinker();
         // The global arena keeps both libraries loaded for the life of the JVM, so the handles
         // never outlive their symbols.
         SymbolLookup shell32 = SymbolLookup.libraryLookup("shell32.dll", Arena.global());
         SymbolLookup ole32 = SymbolLookup.libraryLookup("ole32.dll", Arena.global());
         SHGetFolderPathW = find(linker, shell32, "SHGetFolderPathW", FunctionDescriptor.of(
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS,
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS,
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS));
         SHParseDisplayName = find(linker, shell32, "SHParseDisplayName", FunctionDescriptor.of(
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS,
               ValueLayout.ADDRESS,
               ValueLayout.ADDRESS,
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS));
         SHOpenFolderAndSelectItems = find(linker, shell32, "SHOpenFolderAndSelectItems", FunctionDescriptor.of(
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS,
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS,
               ValueLayout.JAVA_INT));
         CoInitializeEx = find(linker, ole32, "CoInitializeEx", FunctionDescriptor.of(
               ValueLayout.JAVA_INT,
               ValueLayout.ADDRESS,
               ValueLayout.JAVA_INT));
         CoUninitialize = find(linker, ole32, "CoUninitialize", FunctionDescriptor.ofVoid());
         CoTaskMemFree = find(linker, ole32, "CoTaskMemFree", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
      }

      /**
       * Throws UnsatisfiedLinkError, naming the symbol, when the library does not export it.
       */
      private static MethodHandle find(Linker linker, SymbolLookup lib, String name, FunctionDescriptor descriptor) {
         return lib.find(name)
               .map(symbol -> linker.downcallHandle(symbol, descriptor))
               .orElseThrow(() -> new UnsatisfiedLinkError(name + " unavailable"));
      }
   }

   /**
    * @param csidl Shell folder identifier such as {@code CSIDL_MYPICTURES}
    * @return Path returned by Shell32
    * @throws IllegalStateException Shell32 could not resolve or downcall the requested folder
    */
   public static String getPath(int csidl) {
      final int hr;
      // The confined arena frees the path buffer on every exit, including the early return.
      try (Arena arena = Arena.ofConfined()) {
         MemorySegment pathBuffer = arena.allocate(ValueLayout.JAVA_CHAR, MAX_PATH);
         // invokeExact requires the cast and argument types to match the descriptor exactly; an
         // int constant where ADDRESS is expected would fail at call time.
         hr = (int) Api.SHGetFolderPathW.invokeExact(
               MemorySegment.NULL,
               csidl,
               MemorySegment.NULL,
               SHGFP_TYPE_CURRENT,
               pathBuffer);
         if (hr == S_OK) {
            // getString stops at the first NUL char that Shell32 writes after the path.
            return pathBuffer.getString(0, StandardCharsets.UTF_16LE);
         }
      } catch (Throwable throwable) {
         throw new IllegalStateException("SHGetFolderPathW downcall failed", throwable);
      }

      // Reached for any nonzero result, including S_FALSE; for example 0x80010106 is printed as
      // 80010106 because %08x shows the int's bits.
      throw new IllegalStateException(String.format(
            "Failed to resolve folder CSIDL 0x%04x, HRESULT 0x%08x", csidl, hr));
   }

   public static String getDesktopPath() {
      return getPath(CSIDL_DESKTOP);
   }

   public static String getMyPicturesPath() {
      return getPath(CSIDL_MYPICTURES);
   }

   public static String getMyMusicPath() {
      return getPath(CSIDL_MYMUSIC);
   }

   /**
    * Open Windows Explorer at the selected file's containing folder.
    *
    * @param file File whose parent directory should be opened
    * @throws IOException COM or Shell32 failed to open the location
    */
   public static void browseFileDirectory(File file) throws IOException {
      // Resolving the canonical path first means an IOException here is thrown before COM is
      // touched.
      String path = file.getCanonicalPath();

      boolean uninitialize = false;
      try {
         int hr = (int) Api.CoInitializeEx.invokeExact(
               MemorySegment.NULL,
               COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE);
         // S_FALSE also counts a new initialization, so both results need a matching
         // CoUninitialize.
         if (hr == S_OK || hr == S_FALSE) {
            uninitialize = true;
         } else if (hr != RPC_E_CHANGED_MODE) {
            // RPC_E_CHANGED_MODE: COM is already initialized differently on this thread, so continue without uninitializing
            throw hresultException("CoInitializeEx", hr, path);
         }

         // The ID list is allocated by Shell32 rather than the arena, so it stays valid after the
         // arena closes and must be released with CoTaskMemFree.
         MemorySegment pidl;
         try (Arena arena = Arena.ofConfined()) {
            MemorySegment ppidl = arena.allocate(ValueLayout.ADDRESS);
            hr = (int) Api.SHParseDisplayName.invokeExact(
                  arena.allocateFrom(path, StandardCharsets.UTF_16LE),
                  MemorySegment.NULL,
                  ppidl,
                  0,
                  MemorySegment.NULL);
            if (hr < 0) {
               throw hresultException("SHParseDisplayName", hr, path);
            }
            // Read the out-pointer before the arena that holds it is closed.
            pidl = ppidl.get(ValueLayout.ADDRESS, 0);
         }

         try {
            hr = (int) Api.SHOpenFolderAndSelectItems.invokeExact(pidl, 0, MemorySegment.NULL, 0);
            if (hr < 0) {
               throw hresultException("SHOpenFolderAndSelectItems", hr, path);
            }
         } finally {
            // Freed even when opening fails, and before COM is uninitialized in the outer finally.
            Api.CoTaskMemFree.invokeExact(pidl);
         }
      } catch (IOException e) {
         // Rethrown as is, so HRESULT messages are not wrapped a second time.
         throw e;
      } catch (Throwable throwable) {
         throw new IOException("Failed to browse to " + path, throwable);
      } finally {
         if (uninitialize) {
            try {
               // Errors are swallowed so they cannot replace an exception already propagating.
               Api.CoUninitialize.invokeExact();
            } catch (Throwable ignored) {
            }
         }
      }
   }

   private static IOException hresultException(String function, int hr, String path) {
      return new IOException(String.format("%s failed with HRESULT 0x%08x for %s", function, hr, path));
   }
}
