/*
 * Stand-in for the Windows shell (shell32.dll) so WindowsFolders runs on Linux.
 * Built by gcc as a shared object named shell32.dll and found through LD_LIBRARY_PATH.
 * Only the functions WindowsFolders calls are here. Paths are UTF-16LE as on Windows;
 * a PIDL is the item's path as a malloc'd UTF-8 string, freed by CoTaskMemFree.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_PATH 260
#define S_OK 0
#define E_FAIL ((int32_t) 0x80004005)
#define E_INVALIDARG ((int32_t) 0x80070057)
#define E_OUTOFMEMORY ((int32_t) 0x8007000E)
#define HRESULT_FILE_NOT_FOUND ((int32_t) 0x80070002)

#define CSIDL_DESKTOP 0x0000
#define CSIDL_MYMUSIC 0x000d
#define CSIDL_MYPICTURES 0x0027

/* UTF-8 to UTF-16LE with a terminating zero; returns 0 when it does not fit in max units. */
static int utf8_to_utf16(const char *in, uint16_t *out, size_t max) {
   const unsigned char *s = (const unsigned char *) in;
   size_t n = 0;
   while (*s) {
      uint32_t c;
      int more;
      if (*s < 0x80) { c = *s; more = 0; }
      else if ((*s & 0xe0) == 0xc0) { c = *s & 0x1f; more = 1; }
      else if ((*s & 0xf0) == 0xe0) { c = *s & 0x0f; more = 2; }
      else { c = *s & 0x07; more = 3; }
      s++;
      while (more-- > 0 && (*s & 0xc0) == 0x80) {
         c = (c << 6) | (*s++ & 0x3f);
      }
      if (c >= 0x10000) {
         if (n + 2 >= max) return 0;
         c -= 0x10000;
         out[n++] = (uint16_t) (0xd800 | (c >> 10));
         out[n++] = (uint16_t) (0xdc00 | (c & 0x3ff));
      } else {
         if (n + 1 >= max) return 0;
         out[n++] = (uint16_t) c;
      }
   }
   out[n] = 0;
   return 1;
}

/* Zero-terminated UTF-16LE to a malloc'd UTF-8 string. */
static char *utf16_to_utf8(const uint16_t *in) {
   size_t len = 0;
   while (in[len]) len++;
   char *out = malloc(len * 3 + 1);
   char *p = out;
   if (out == NULL) return NULL;
   for (size_t i = 0; i < len; i++) {
      uint32_t c = in[i];
      if (c >= 0xd800 && c < 0xdc00 && in[i + 1] >= 0xdc00 && in[i + 1] < 0xe000) {
         c = 0x10000 + ((c - 0xd800) << 10) + (in[++i] - 0xdc00);
      }
      if (c < 0x80) {
         *p++ = (char) c;
      } else if (c < 0x800) {
         *p++ = (char) (0xc0 | (c >> 6));
         *p++ = (char) (0x80 | (c & 0x3f));
      } else if (c < 0x10000) {
         *p++ = (char) (0xe0 | (c >> 12));
         *p++ = (char) (0x80 | ((c >> 6) & 0x3f));
         *p++ = (char) (0x80 | (c & 0x3f));
      } else {
         *p++ = (char) (0xf0 | (c >> 18));
         *p++ = (char) (0x80 | ((c >> 12) & 0x3f));
         *p++ = (char) (0x80 | ((c >> 6) & 0x3f));
         *p++ = (char) (0x80 | (c & 0x3f));
      }
   }
   *p = 0;
   return out;
}

/* The folder set as KEY="$HOME/..." or KEY="/..." in the XDG user-dirs.dirs; returns 0 when it has none. */
static int xdg_dir(const char *home, const char *key, char *out, size_t size) {
   char file[MAX_PATH * 4], line[MAX_PATH * 4];
   const char *config = getenv("XDG_CONFIG_HOME");
   size_t keylen = strlen(key);
   int found = 0;
   FILE *f;
   if (config != NULL && *config == '/') snprintf(file, sizeof file, "%s/user-dirs.dirs", config);
   else snprintf(file, sizeof file, "%s/.config/user-dirs.dirs", home);
   f = fopen(file, "r");
   if (f == NULL) return 0;
   while (!found && fgets(line, sizeof line, f) != NULL) {
      char *value = line + keylen + 2;
      char *end;
      if (strncmp(line, key, keylen) != 0 || strncmp(line + keylen, "=\"", 2) != 0) continue;
      end = strchr(value, '"');
      if (end == NULL) continue;
      *end = 0;
      if (strncmp(value, "$HOME", 5) == 0 && (value[5] == '/' || value[5] == 0)) {
         found = snprintf(out, size, "%s%s", home, value + 5) < (int) size;
      } else if (*value == '/') {
         found = snprintf(out, size, "%s", value) < (int) size;
      }
   }
   fclose(f);
   return found;
}

/* The shell folders are the user's XDG folders, or else Desktop, Pictures and Music under $HOME. */
int32_t SHGetFolderPathW(void *hwnd, int32_t csidl, void *token, int32_t flags, uint16_t *path) {
   const char *name;
   const char *key;
   const char *home = getenv("HOME");
   char buf[MAX_PATH * 4];
   (void) hwnd;
   (void) token;
   (void) flags;
   switch (csidl) {
   case CSIDL_DESKTOP: name = "Desktop"; key = "XDG_DESKTOP_DIR"; break;
   case CSIDL_MYPICTURES: name = "Pictures"; key = "XDG_PICTURES_DIR"; break;
   case CSIDL_MYMUSIC: name = "Music"; key = "XDG_MUSIC_DIR"; break;
   default: return E_INVALIDARG;
   }
   if (path == NULL) return E_INVALIDARG;
   if (home == NULL || *home == 0) return E_FAIL;
   if (!xdg_dir(home, key, buf, sizeof buf)
         && snprintf(buf, sizeof buf, "%s/%s", home, name) >= (int) sizeof buf) return E_FAIL;
   return utf8_to_utf16(buf, path, MAX_PATH) ? S_OK : E_FAIL;
}

/* Gives a PIDL for an existing path; a missing one fails as ERROR_FILE_NOT_FOUND. */
int32_t SHParseDisplayName(const uint16_t *name, void *bindCtx, char **pidl, uint32_t sfgaoIn, uint32_t *sfgaoOut) {
   struct stat st;
   char *path;
   (void) bindCtx;
   (void) sfgaoIn;
   if (pidl == NULL) return E_INVALIDARG;
   *pidl = NULL;
   if (sfgaoOut != NULL) *sfgaoOut = 0;
   if (name == NULL) return E_INVALIDARG;
   path = utf16_to_utf8(name);
   if (path == NULL) return E_OUTOFMEMORY;
   if (stat(path, &st) != 0) {
      free(path);
      return HRESULT_FILE_NOT_FOUND;
   }
   *pidl = path;
   return S_OK;
}

/* Explorer is a host program: report the folder it would open and the item it would select. */
int32_t SHOpenFolderAndSelectItems(const char *pidl, uint32_t count, const void *items, uint32_t flags) {
   const char *slash;
   (void) items;
   (void) flags;
   if (pidl == NULL || count != 0) return E_INVALIDARG;
   slash = strrchr(pidl, '/');
   if (slash == NULL || slash == pidl) {
      fprintf(stderr, "Explorer: open / and select %s\n", pidl);
   } else {
      fprintf(stderr, "Explorer: open %.*s and select %s\n", (int) (slash - pidl), pidl, pidl);
   }
   fflush(stderr);
   return S_OK;
}
