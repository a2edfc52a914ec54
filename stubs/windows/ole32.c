/*
 * Stand-in for the Windows shell's COM library (ole32.dll) so WindowsFolders runs on Linux.
 * Built by gcc as a shared object named ole32.dll and found through LD_LIBRARY_PATH.
 * Only the functions WindowsFolders calls are here.
 */
#include <stdint.h>
#include <stdlib.h>

#define S_OK 0
#define S_FALSE 1

/* Each thread counts its CoInitializeEx calls, balanced by CoUninitialize. */
static __thread int init_count;

int32_t CoInitializeEx(void *reserved, uint32_t coinit) {
   (void) reserved;
   (void) coinit;
   return init_count++ == 0 ? S_OK : S_FALSE;
}

void CoUninitialize(void) {
   if (init_count > 0) init_count--;
}

/* The shell hands out its memory (a PIDL) with malloc. */
void CoTaskMemFree(void *p) {
   free(p);
}
